package com.ixmelor.smartfront.chat.service;

import android.os.Handler;
import android.os.Looper;

/**
 * A delayed action on the main thread, at most one pending: IMService uses it to close the IM
 * connection a little after it is destroyed, unless it is bound again meanwhile.
 */
public class DisconnectRunnable implements Runnable {
    private static DisconnectRunnable INSTANCE;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private TimeUpRunListener mListener;

    public interface TimeUpRunListener {
        void run();
    }

    private DisconnectRunnable() {
    }

    public static synchronized DisconnectRunnable getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DisconnectRunnable();
        }
        return INSTANCE;
    }

    public void setTimeUpListener(TimeUpRunListener listener) {
        mListener = listener;
    }

    /**
     * Runs the listener after delayMs, replacing a run still pending.
     */
    public void startRunnable(long delayMs) {
        mHandler.removeCallbacks(this);
        mHandler.postDelayed(this, delayMs);
    }

    public void removeRunnable() {
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (mListener != null) {
            mListener.run();
        }
    }
}
