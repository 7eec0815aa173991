package foodie.barcode;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.visionsmarts.VSBarcodeReader;

import java.io.IOException;

/**
 * The scanner's camera preview. Every preview frame goes to the barcode reader, and a code it
 * finds is reported to the scanner fragment (the fragment tagged "scanner", as for the overlay).
 */
public class ScannerLiveView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = ScannerLiveView.class.getSimpleName();

	private ScannerFragment mScanner;
	private Camera mCamera = null;
	private boolean mSurfaceReady = false;

	public ScannerLiveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScanner = (ScannerFragment) ((Activity) context).getFragmentManager().findFragmentByTag("scanner");
		getHolder().addCallback(this);
	}

	/**
	 * Opens the camera. The preview starts once the surface exists; a camera that cannot be opened
	 * is reported to the fragment.
	 */
	public void onResume() {
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			Log.e(TAG, "Camera cannot be opened", e);
			mCamera = null;
		}
		if (mCamera == null) {
			mScanner.onCameraIssue();
			return;
		}
		mCamera.setPreviewCallback(this);
		if (mSurfaceReady) {
			startPreview();
		}
	}

	/**
	 * Stops the preview and gives the camera back.
	 */
	public void onPause() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Camera preview cannot be shown", e);
			mScanner.onCameraIssue();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	/**
	 * Runs on the thread that opened the camera, the UI thread, so the fragment can update its
	 * views straight away.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		String barcode = VSBarcodeReader.decodeNextImage(data, size.width, size.height);
		if (barcode != null) {
			mScanner.notifyBarcodeFound(barcode);
		}
	}
}
