package com.ixmelor.smartfront.deamon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.DbDataQueryHelper;
import com.ixmelor.android.myentity.InstalledApp;

import java.util.List;

/**
 * Tells the settings menu whether apps offered in "应用安装" still wait to be installed. Only the
 * local database, the package manager and the download state kept by the install screen are
 * read, so it may run on the main thread.
 */
public class OtherAppListServiceHelper {

	/**
	 * The app offered by the install list (the same package AppInstallActivity and OtherApp look
	 * for).
	 */
	private static final String OTHER_APP_PACKAGE = "com.tobacco.hnzydc";

	private Context mContext;

	public OtherAppListServiceHelper(Context context) {
		mContext = context;
	}

	/**
	 * Number of apps the user may install (client apps with a permission) that are not on the
	 * device yet.
	 */
	public int getOtherAppCanInstalledCount() {
		if (!hasInstallPermission() || isAppInstalled(OTHER_APP_PACKAGE)) {
			return 0;
		}
		return 1;
	}

	/**
	 * True when the badge "1" should show: an app can be installed and its download is not under
	 * way.
	 */
	public boolean isShowNum1() {
		if (getOtherAppCanInstalledCount() == 0) {
			return false;
		}
		SharedPreferences prefs = mContext.getSharedPreferences(
				"downloadcomplete", Context.MODE_PRIVATE);
		return prefs.getLong("HNZYDBstate", 0) != 1;
	}

	/**
	 * The install list is offered only when the first installed-app record has a permission, the
	 * same test AppInstallActivity makes.
	 */
	private boolean hasInstallPermission() {
		DbDataQueryHelper queryHelper = new DbDataQueryHelper(AgentDataDbHelper
				.get(mContext).getReadableDatabase());
		List<InstalledApp> installedApps = queryHelper
				.getInstalledAppsFromClientApp();
		if (installedApps == null || installedApps.size() == 0) {
			return false;
		}
		InstalledApp app = installedApps.get(0);
		return app != null && app.getHasPms() != 0;
	}

	private boolean isAppInstalled(String packageName) {
		try {
			mContext.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
