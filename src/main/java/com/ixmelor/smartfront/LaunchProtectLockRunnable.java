/*
 * Process-wide delayed task that marks the app as locked after a sleep period; it is posted on a
 * Handler and cancelled by removeRunnable. START_COUNTTIME lets one start be skipped: when it is
 * false, startRunnable posts nothing and resets it to true.
 */
package com.ixmelor.smartfront;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class LaunchProtectLockRunnable implements Runnable {

    public static boolean START_COUNTTIME = true;
    private static LaunchProtectLockRunnable _INSTANCE;
    private static final String TAG = "LaunchProtectLock锁屏任务";
    /**
     * Handler tied to the thread that first builds the singleton; activities build it in onCreate,
     * so run executes on the main thread.
     */
    private Handler mMainHandler = new Handler();

    public LaunchProtectLockRunnable(Context context) {

    }

    public static LaunchProtectLockRunnable getInstance(Context context) {
        // Lazily creates the single instance; the constructor keeps nothing from the context.
        return _INSTANCE == null ? _INSTANCE = new LaunchProtectLockRunnable(context) : _INSTANCE;
    }

    /**
     * 休眠计时到期，设置锁屏状态
     */
    @Override
    public void run() {
        SmartFront.changeLockStatus(true);
        Log.d(TAG, "锁屏！！！");
    }

    public void startRunnable(long sleeptime) {
        if (LaunchProtectLockRunnable.START_COUNTTIME) {
            // Posting while a run is still pending schedules a second run; both set the same flag.
            mMainHandler.postDelayed(this, sleeptime);
        } else
            LaunchProtectLockRunnable.START_COUNTTIME = true;
    }

    //解锁停止runable
    public void removeRunnable() {
        // Removes every pending post of this runnable, not only the most recent one.
        mMainHandler.removeCallbacks(this);
    }

    //重置开关
    public static void setStartCountTime(boolean startCountTime) {
        START_COUNTTIME = startCountTime;
    }

}
