/*
 * Decodes camera frames one at a time on the looper of the thread that built it. Each R.id.decode
 * message carries one NV21 frame that CameraManager's one-shot preview callback delivered. The
 * frame is cropped to the viewfinder, read with a reader that keeps its hints for every frame, and
 * the outcome is sent to the activity's handler. That handler then asks for the next frame, so at
 * most one frame is in flight.
 */
package com.ixmelor.smartfront.qrcodescan.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.qrcodescan.CaptureActivity;
import com.ixmelor.smartfront.qrcodescan.camera.CameraManager;

import java.util.Map;

/**
 * Decodes one preview frame per R.id.decode message and answers the activity's handler with
 * R.id.decode_succeeded (obj = the Result) or R.id.decode_failed. R.id.quit ends the thread.
 */
final class DecodeHandler extends Handler {
	private final CaptureActivity mActivity;
	private final CameraManager mCameraManager;
	private final MultiFormatReader mMultiFormatReader;
	/**
	 * After quit, messages still in the queue are dropped instead of decoded.
	 */
	private boolean mRunning = true;

	DecodeHandler(CaptureActivity activity, CameraManager cameraManager,
			Map<DecodeHintType, Object> hints) {
		mActivity = activity;
		mCameraManager = cameraManager;
		mMultiFormatReader = new MultiFormatReader();
		mMultiFormatReader.setHints(hints);
	}

	@Override
	public void handleMessage(Message message) {
		if (!mRunning) {
			return;
		}
		if (message.what == R.id.decode) {
			decode((byte[]) message.obj, message.arg1, message.arg2);
		} else if (message.what == R.id.quit) {
			mRunning = false;
			// Ends the message loop of this handler's thread, which lets the thread finish.
			Looper.myLooper().quit();
		}
	}

	private void decode(byte[] data, int width, int height) {
		Result rawResult = null;
		// A frame that cannot be mapped to the viewfinder gives a null source and counts as a
		// failed frame, so scanning goes on with the next one.
		PlanarYUVLuminanceSource source = mCameraManager.buildLuminanceSource(data, width, height);
		if (source != null) {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
				rawResult = mMultiFormatReader.decodeWithState(bitmap);
			} catch (ReaderException re) {
				// No code in this frame.
			} finally {
				// Cleared after every frame, so nothing from one frame carries over into the next.
				mMultiFormatReader.reset();
			}
		}
		// Null once the activity has paused; no reply is sent, and no further frame is requested.
		Handler handler = mActivity.getHandler();
		if (handler == null) {
			return;
		}
		if (rawResult != null) {
			Message.obtain(handler, R.id.decode_succeeded, rawResult).sendToTarget();
		} else {
			Message.obtain(handler, R.id.decode_failed).sendToTarget();
		}
	}
}
