package com.ixmelor.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ixmelor.android.db.AgentDataDbHelper;

import java.util.List;

/**
 * Facts about the installed application.
 */
public abstract class AppUtils {

	/**
	 * The versionCode of the package, or 0 when the package manager does not know it.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.error("Package not found: " + context.getPackageName(), e);
			return 0;
		}
	}

	/**
	 * Whether this process is in the foreground. From Android 5 the running tasks are only the
	 * app's own, so they still show the app on top after the user has left it; the process
	 * importance does not. A process the list does not name counts as in front.
	 */
	public static boolean isProcessInFront(ActivityManager activityManager) {
		List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
		if (processInfos != null) {
			for (ActivityManager.RunningAppProcessInfo info : processInfos) {
				if (info.pid == android.os.Process.myPid()) {
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}

	/**
	 * The schema version of the local database.
	 */
	public static int getDBVersion(Context context) {
		return AgentDataDbHelper.DB_VERSION_BETA;
	}

}
