package com.visionsmarts;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;

public class VSBarcodeReaderTest {

	/**
	 * A phone held upright over a product: the landscape camera frame shows the code's bars lying
	 * across it, as the scanner's preview callback hands the frame on.
	 */
	@Test
	public void decodesEan13FromAPreviewFrame() {
		int width = 640, height = 480;
		BitMatrix code = new EAN13Writer().encode("2001234567893", BarcodeFormat.EAN_13, 360, 120);
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The code is drawn turned a quarter, centred, on white.
				int cx = y - (height - code.getWidth()) / 2;
				int cy = x - (width - code.getHeight()) / 2;
				boolean bar = cx >= 0 && cx < code.getWidth() && cy >= 0 && cy < code.getHeight() && code.get(cx, cy);
				frame[y * width + x] = (byte) (bar ? 0 : 255);
			}
		}

		VSBarcodeReader.VSinit();
		assertEquals("2001234567893", VSBarcodeReader.decodeNextImage(frame, width, height));
	}
}
