package com.ixmelor.android.utils;

import android.util.Log;

/**
 * Logging of the base library, under one tag.
 */
public abstract class LogUtils {

	public static final String TAG = "MobDits";

	/**
	 * Debug output is on when the tag is loggable at DEBUG ({@code adb shell setprop log.tag.MobDits DEBUG}).
	 */
	public static boolean isDebugabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void debug(String msg, Throwable e) {
		Log.d(TAG, String.valueOf(msg), e);
	}

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void error(String msg, Throwable e) {
		Log.e(TAG, String.valueOf(msg), e);
	}

	public static String getStackTraceString(Throwable e) {
		return Log.getStackTraceString(e);
	}

}
