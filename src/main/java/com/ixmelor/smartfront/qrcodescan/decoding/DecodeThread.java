/*
 * Starts a looper thread whose handler decodes camera frames. The constructor fixes the hints to
 * QR codes only, UTF-8 text and the given point callback, run builds the DecodeHandler on this
 * thread and opens the latch, and getHandler blocks until then. The thread must be started before
 * getHandler is called, or the caller waits until interrupted.
 */
package com.ixmelor.smartfront.qrcodescan.decoding;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;
import com.ixmelor.smartfront.qrcodescan.CaptureActivity;
import com.ixmelor.smartfront.qrcodescan.camera.CameraManager;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The thread frames are decoded on, with its own looper. getHandler waits until the looper is
 * running.
 */
final class DecodeThread extends Thread {
	private final CaptureActivity mActivity;
	private final CameraManager mCameraManager;
	private final Map<DecodeHintType, Object> mHints;
	/**
	 * Counted down only after mHandler is assigned, so a thread returning from await sees the
	 * handler.
	 */
	private final CountDownLatch mHandlerInitLatch = new CountDownLatch(1);
	private Handler mHandler;

	DecodeThread(CaptureActivity activity, CameraManager cameraManager,
			ResultPointCallback resultPointCallback) {
		mActivity = activity;
		mCameraManager = cameraManager;
		mHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		mHints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		mHints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		mHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
	}

	Handler getHandler() {
		try {
			mHandlerInitLatch.await();
		} catch (InterruptedException e) {
			// Continue with whatever is set.
		}
		// Null if the wait was interrupted before run assigned the handler.
		return mHandler;
	}

	@Override
	public void run() {
		// The looper must exist before DecodeHandler is built on this thread; Looper.loop then
		// handles its messages here until the looper quits.
		Looper.prepare();
		mHandler = new DecodeHandler(mActivity, mCameraManager, mHints);
		mHandlerInitLatch.countDown();
		Looper.loop();
	}
}
