package com.ixmelor.smartfront.qrcodescan.decoding;

import android.os.Handler;
import android.os.Message;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.qrcodescan.CaptureActivity;
import com.ixmelor.smartfront.qrcodescan.camera.CameraManager;

/**
 * Drives scanning on the main thread: starts the preview, asks the decode thread for one frame at
 * a time until a frame decodes, then hands the result to the activity.
 */
public final class CaptureActivityHandler extends Handler {

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final CaptureActivity mActivity;
	private final CameraManager mCameraManager;
	private final DecodeThread mDecodeThread;
	private State mState;

	public CaptureActivityHandler(CaptureActivity activity, CameraManager cameraManager) {
		mActivity = activity;
		mCameraManager = cameraManager;
		mDecodeThread = new DecodeThread(activity, cameraManager, new ResultPointCallback() {
			@Override
			public void foundPossibleResultPoint(ResultPoint point) {
				mActivity.getViewfinderView().addPossibleResultPoint(point);
			}
		});
		mDecodeThread.start();
		mState = State.SUCCESS;
		mCameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.restart_preview) {
			restartPreviewAndDecode();
		} else if (message.what == R.id.decode_succeeded) {
			mState = State.SUCCESS;
			mActivity.handleDecode((Result) message.obj);
		} else if (message.what == R.id.decode_failed) {
			// Try the next frame.
			mState = State.PREVIEW;
			mCameraManager.requestPreviewFrame(mDecodeThread.getHandler(), R.id.decode);
		}
	}

	/**
	 * Stops the preview and the decode thread; no message is handled afterwards.
	 */
	public void quitSynchronously() {
		mState = State.DONE;
		mCameraManager.stopPreview();
		Message.obtain(mDecodeThread.getHandler(), R.id.quit).sendToTarget();
		try {
			mDecodeThread.join(500L);
		} catch (InterruptedException e) {
			// Leaving anyway.
		}
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
		removeMessages(R.id.restart_preview);
	}

	private void restartPreviewAndDecode() {
		if (mState == State.SUCCESS) {
			mState = State.PREVIEW;
			mCameraManager.requestPreviewFrame(mDecodeThread.getHandler(), R.id.decode);
			mActivity.drawViewfinder();
		}
	}
}
