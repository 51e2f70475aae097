package com.ixmelor.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixmelor.android.db.AgentDataDbHelper;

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
	 * The schema version of the local database.
	 */
	public static int getDBVersion(Context context) {
		return AgentDataDbHelper.DB_VERSION_BETA;
	}

}
