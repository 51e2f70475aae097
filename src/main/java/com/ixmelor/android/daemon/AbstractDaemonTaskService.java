package com.ixmelor.android.daemon;

import android.app.Service;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.ixmelor.android.utils.LogUtils;

/**
 * A service whose task requests are dispatched in order on one background thread. Subclasses post
 * to {@link #dispatcherHandler} and handle its messages in
 * {@link #handleTaskDispatcherMessage(Message)}.
 */
public abstract class AbstractDaemonTaskService extends Service {

	private HandlerThread dispatcherThread;

	/**
	 * Runs on the dispatcher thread; ready once onCreate has run.
	 */
	protected Handler dispatcherHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		dispatcherThread = new HandlerThread(getClass().getSimpleName() + "-dispatcher");
		dispatcherThread.start();
		dispatcherHandler = new DispatcherHandler(dispatcherThread.getLooper());
	}

	@Override
	public void onDestroy() {
		if (dispatcherThread != null) {
			dispatcherThread.quit();
		}
		super.onDestroy();
	}

	/**
	 * Handles one message of the dispatcher, on the dispatcher thread.
	 */
	protected abstract void handleTaskDispatcherMessage(Message msg);

	protected void logDebug(String msg) {
		if (LogUtils.isDebugabled())
			LogUtils.debug(getClass().getSimpleName() + ": " + msg);
	}

	protected void logDebug(String msg, Throwable e) {
		if (LogUtils.isDebugabled())
			LogUtils.debug(getClass().getSimpleName() + ": " + msg, e);
	}

	private class DispatcherHandler extends Handler {

		DispatcherHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				handleTaskDispatcherMessage(msg);
			} catch (Throwable e) {
				// one bad request must not stop the dispatcher
				LogUtils.error("任务分发出错: " + e.getMessage(), e);
			}
		}
	}

}
