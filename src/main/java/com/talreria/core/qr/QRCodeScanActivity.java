package com.talreria.core.qr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;
import com.talreria.core.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans a QR code with the camera. Preview frames are decoded one at a time off the UI thread;
 * the first code found is returned with RESULT_OK as "SCAN_RESULT" (the text),
 * "SCAN_RESULT_FORMAT" (the name of the parsed result type, e.g. "URI" or "TEXT", which is
 * what ViewQRItem compares) and the "CONTENT_HEADER" the caller passed in.
 */
public class QRCodeScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "QRCodeScanActivity";
	private static final int CAMERA_PERMISSION_REQUEST = 1;
	private static final String NO_CAMERA_TEXT = "Camera not available";

	/**
	 * Used only by decodeFrame and reset after every attempt, so each frame starts from a clean
	 * reader.
	 */
	private final QRCodeReader reader = new QRCodeReader();
	private ExecutorService decoder;
	private Camera camera;
	private SurfaceHolder holder;
	private boolean hasSurface;
	private int previewWidth;
	private int previewHeight;
	private volatile boolean decoding;
	private volatile boolean done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		// A single thread lets the one reader be shared without locking.
		decoder = Executors.newSingleThreadExecutor();
	}

	@Override
	protected void onResume() {
		super.onResume();
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// When the surface outlived the pause, surfaceCreated does not fire again, so the camera
		// opens here.
		if (hasSurface) {
			openCamera();
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeCamera();
		// While the surface exists the callback stays registered, so surfaceDestroyed can still
		// clear hasSurface.
		if (!hasSurface) {
			holder.removeCallback(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Queued decodes that have not started are dropped.
		decoder.shutdownNow();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		hasSurface = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == CAMERA_PERMISSION_REQUEST) {
			// An empty grantResults means the request was cancelled, which is handled as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (hasSurface) {
					openCamera();
				}
			} else {
				showStatus(NO_CAMERA_TEXT);
			}
		}
	}

	private void openCamera() {
		if (camera != null) {
			return;
		}
		// On API 23 and later the permission is asked at run time; onRequestPermissionsResult
		// opens the camera once it is granted.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
			return;
		}
		try {
			camera = Camera.open();
			// Camera.open gives null when the device has no back-facing camera.
			if (camera == null) {
				throw new RuntimeException("no back-facing camera");
			}
			camera.setPreviewDisplay(holder);
			// decodeFrame needs the frame size. The preview format is left at the camera default.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "openCamera", e);
			// Releases a camera that opened but failed later, so a later openCamera can try again.
			closeCamera();
			showStatus(NO_CAMERA_TEXT);
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared first so no frame is delivered to this activity after
			// release.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void showStatus(String text) {
		((TextView) findViewById(R.id.status_view)).setText(text);
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// Frames that arrive while one is being decoded are dropped.
		if (done || decoding || data == null) {
			return;
		}
		decoding = true;
		// Copied now because reopening the camera may change the fields before the task runs.
		final int width = previewWidth, height = previewHeight;
		decoder.execute(new Runnable() {
			@Override
			public void run() {
				try {
					decodeFrame(data, width, height);
				} finally {
					// Cleared in finally so an exception in one decode does not block all later
					// frames.
					decoding = false;
				}
			}
		});
	}

	/**
	 * Looks for a QR code in a camera frame whose first width*height bytes are the luminance
	 * (Y) plane, as in the camera's default NV21 preview format. When one is found the activity
	 * finishes with it (on the UI thread) and true is returned; otherwise false.
	 */
	public boolean decodeFrame(byte[] yuv, int width, int height) {
		if (done) {
			return false;
		}
		Result result;
		try {
			// The crop is the whole frame; false means the image is not mirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return false;
		} finally {
			// Runs whether or not this frame held a code.
			reader.reset();
		}
		// Set before posting the result, so frames already queued return at once and the activity
		// never finishes twice.
		done = true;
		final Intent data = new Intent();
		data.putExtra("SCAN_RESULT", result.getText());
		data.putExtra("SCAN_RESULT_FORMAT", ResultParser.parseResult(result).getType().toString());
		data.putExtra("CONTENT_HEADER", getIntent().getSerializableExtra("CONTENT_HEADER"));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setResult(RESULT_OK, data);
				finish();
			}
		});
		return true;
	}
}
