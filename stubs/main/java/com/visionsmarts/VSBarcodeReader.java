package com.visionsmarts;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Stand-in for VisionSmarts' VSBarcodeReader, a commercial native barcode decoder that this build
 * cannot get. It keeps the calls the scanner makes and decodes for real by handing each camera
 * frame on to ZXing (com.google.zxing:core).
 */
public class VSBarcodeReader {

	private static MultiFormatReader reader;

	/**
	 * Sets the decoder up for the retail product codes the scanner reads (EAN-13, which also
	 * covers UPC-A, and EAN-8).
	 */
	public static void VSinit() {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		reader = new MultiFormatReader();
		reader.setHints(hints);
	}

	/**
	 * Decodes one camera preview frame of width x height pixels (NV21, whose first width * height
	 * bytes are the luminance). The frame is tried as it is and then turned a quarter, since a code
	 * held level in portrait lies across the landscape sensor. Returns the code's digits, or null
	 * when the frame holds none.
	 */
	public static String decodeNextImage(byte[] frame, int width, int height) {
		String code = decode(frame, width, height);
		if (code == null) {
			code = decode(rotate(frame, width, height), height, width);
		}
		return code;
	}

	private static String decode(byte[] luminance, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (NotFoundException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	/**
	 * The luminance plane turned a quarter clockwise: pixel (x, y) moves to (height - 1 - y, x).
	 */
	private static byte[] rotate(byte[] luminance, int width, int height) {
		byte[] turned = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				turned[x * height + (height - 1 - y)] = luminance[y * width + x];
			}
		}
		return turned;
	}
}
