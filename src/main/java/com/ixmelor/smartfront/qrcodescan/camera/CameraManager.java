package com.ixmelor.smartfront.qrcodescan.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * 扫描用的相机：打开后置相机并预览，按需把一帧预览数据交给解码线程，并给出屏幕上的取景框。
 * The scanner screen is portrait while the camera delivers frames along its sensor; when the
 * sensor is turned by 90 or 270 degrees a frame is turned to the screen's axes before it is
 * cropped to the viewfinder.
 */
public final class CameraManager {
	private static final int MIN_FRAME_SIZE = 240;
	private static final int MAX_FRAME_SIZE = 900;
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private final Context mContext;
	private Camera mCamera;
	private int mCameraOrientation = 90;
	private Point mScreenResolution;
	/**
	 * Preview size as the camera delivers it (sensor axes).
	 */
	private Point mCameraResolution;
	private Rect mFramingRect;
	private Rect mFramingRectInPreview;
	private boolean mPreviewing;
	private boolean mAutoFocusByRequest;
	private final Handler mFocusHandler = new Handler(Looper.getMainLooper());
	private Handler mPreviewHandler;
	private int mPreviewMessage;

	/**
	 * Hands one frame to the waiting handler: message what = the requested message, arg1/arg2 =
	 * frame width/height (sensor axes), obj = the NV21 bytes.
	 */
	private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Handler handler = mPreviewHandler;
			Point resolution = mCameraResolution;
			if (handler != null && resolution != null) {
				handler.obtainMessage(mPreviewMessage, resolution.x, resolution.y, data)
						.sendToTarget();
				mPreviewHandler = null;
			}
		}
	};

	private final Runnable mAutoFocusRunnable = new Runnable() {
		@Override
		public void run() {
			if (mCamera != null && mPreviewing && mAutoFocusByRequest) {
				try {
					mCamera.autoFocus(mAutoFocusCallback);
				} catch (RuntimeException e) {
					// The camera refused to focus now; the next round tries again.
					mFocusHandler.postDelayed(this, AUTO_FOCUS_INTERVAL_MS);
				}
			}
		}
	};

	private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			mFocusHandler.postDelayed(mAutoFocusRunnable, AUTO_FOCUS_INTERVAL_MS);
		}
	};

	public CameraManager(Context context) {
		mContext = context;
	}

	/**
	 * Opens the back camera (the first camera when there is none) and shows its preview on the
	 * surface.
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		if (mCamera == null) {
			int cameraId = findBackCamera();
			try {
				mCamera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
			} catch (RuntimeException e) {
				throw new IOException("无法打开相机", e);
			}
			if (mCamera == null) {
				throw new IOException("无法打开相机");
			}
			if (cameraId >= 0) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, info);
				mCameraOrientation = info.orientation;
			}
		}
		mCamera.setPreviewDisplay(holder);
		configure();
	}

	private int findBackCamera() {
		int count = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		return count > 0 ? 0 : -1;
	}

	private void configure() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		mScreenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
		Camera.Parameters parameters = mCamera.getParameters();
		Camera.Size best = choosePreviewSize(parameters.getSupportedPreviewSizes());
		if (best != null) {
			parameters.setPreviewSize(best.width, best.height);
		}
		mAutoFocusByRequest = false;
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null) {
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				mAutoFocusByRequest = true;
			}
		}
		try {
			mCamera.setParameters(parameters);
		} catch (RuntimeException e) {
			// Some cameras reject a combination; their defaults are kept.
			e.printStackTrace();
		}
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		if (size != null) {
			mCameraResolution = new Point(size.width, size.height);
		} else if (isRotated()) {
			mCameraResolution = new Point(mScreenResolution.y, mScreenResolution.x);
		} else {
			mCameraResolution = new Point(mScreenResolution.x, mScreenResolution.y);
		}
		mCamera.setDisplayOrientation(mCameraOrientation);
		mFramingRectInPreview = null;
	}

	/**
	 * The supported size whose shape is closest to the screen's, the largest of those up to
	 * 1920 x 1080.
	 */
	private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
		if (sizes == null || sizes.size() == 0) {
			return null;
		}
		float screenRatio = isRotated()
				? (float) mScreenResolution.y / mScreenResolution.x
				: (float) mScreenResolution.x / mScreenResolution.y;
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		for (Camera.Size size : sizes) {
			if (size.width * size.height > 1920 * 1080) {
				continue;
			}
			float diff = Math.abs((float) size.width / size.height - screenRatio);
			if (best == null || diff < bestDiff - 0.01f
					|| (Math.abs(diff - bestDiff) <= 0.01f
							&& size.width * size.height > best.width * best.height)) {
				best = size;
				bestDiff = diff;
			}
		}
		return best != null ? best : sizes.get(0);
	}

	private boolean isRotated() {
		return mCameraOrientation % 180 != 0;
	}

	public synchronized void closeDriver() {
		stopPreview();
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		mFramingRect = null;
		mFramingRectInPreview = null;
	}

	public synchronized void startPreview() {
		if (mCamera != null && !mPreviewing) {
			mCamera.startPreview();
			mPreviewing = true;
			if (mAutoFocusByRequest) {
				mFocusHandler.post(mAutoFocusRunnable);
			}
		}
	}

	public synchronized void stopPreview() {
		mFocusHandler.removeCallbacks(mAutoFocusRunnable);
		if (mCamera != null && mPreviewing) {
			mCamera.setOneShotPreviewCallback(null);
			mCamera.stopPreview();
			mPreviewing = false;
		}
		mPreviewHandler = null;
	}

	/**
	 * The next preview frame goes to handler as message; one frame per request.
	 */
	public synchronized void requestPreviewFrame(Handler handler, int message) {
		if (mCamera != null && mPreviewing) {
			mPreviewHandler = handler;
			mPreviewMessage = message;
			mCamera.setOneShotPreviewCallback(mPreviewCallback);
		}
	}

	/**
	 * The viewfinder in screen pixels: a centred square of three fifths of the shorter screen
	 * side, a little above the middle.
	 */
	public synchronized Rect getFramingRect() {
		if (mFramingRect == null) {
			Point screen = mScreenResolution;
			if (screen == null) {
				DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
				screen = new Point(metrics.widthPixels, metrics.heightPixels);
			}
			int size = Math.min(screen.x, screen.y) * 3 / 5;
			size = Math.max(MIN_FRAME_SIZE, Math.min(MAX_FRAME_SIZE, size));
			size = Math.min(size, Math.min(screen.x, screen.y));
			int left = (screen.x - size) / 2;
			int top = (screen.y - size) / 2 - size / 6;
			if (top < 0) {
				top = 0;
			}
			mFramingRect = new Rect(left, top, left + size, top + size);
		}
		return mFramingRect;
	}

	/**
	 * The viewfinder in the pixels of a frame turned to the screen's axes.
	 */
	public synchronized Rect getFramingRectInPreview() {
		if (mFramingRectInPreview == null) {
			Rect frame = getFramingRect();
			if (mCameraResolution == null || mScreenResolution == null) {
				return null;
			}
			int previewWidth = isRotated() ? mCameraResolution.y : mCameraResolution.x;
			int previewHeight = isRotated() ? mCameraResolution.x : mCameraResolution.y;
			Rect rect = new Rect();
			rect.left = frame.left * previewWidth / mScreenResolution.x;
			rect.right = frame.right * previewWidth / mScreenResolution.x;
			rect.top = frame.top * previewHeight / mScreenResolution.y;
			rect.bottom = frame.bottom * previewHeight / mScreenResolution.y;
			rect.intersect(0, 0, previewWidth, previewHeight);
			mFramingRectInPreview = rect;
		}
		return mFramingRectInPreview;
	}

	/**
	 * The part of a frame (sensor axes, NV21) inside the viewfinder, turned to the screen's axes
	 * first when the sensor is turned. Null when the frame cannot be mapped.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview();
		if (rect == null || rect.isEmpty()) {
			return null;
		}
		if (isRotated()) {
			// Only the luminance plane is needed; turned 90 degrees clockwise, or counter-clockwise
			// when the sensor is mounted at 270 degrees.
			boolean clockwise = mCameraOrientation % 360 == 90;
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (clockwise) {
						rotated[x * height + height - y - 1] = data[x + y * width];
					} else {
						rotated[(width - x - 1) * height + y] = data[x + y * width];
					}
				}
			}
			data = rotated;
			int tmp = width;
			width = height;
			height = tmp;
		}
		if (rect.right > width || rect.bottom > height) {
			return null;
		}
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
				rect.width(), rect.height(), false);
	}
}
