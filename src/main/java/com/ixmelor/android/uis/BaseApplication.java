package com.ixmelor.android.uis;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieSyncManager;

import com.ixmelor.android.MobDitsConfig;
import com.ixmelor.android.utils.FileUtils;

/**
 * Base of the application class: sets up the objects the base library shares.
 */
public class BaseApplication extends Application {

	/**
	 * The data directory is known from the moment the application is attached, before any
	 * onCreate code (the IM paths are built in static initialisers).
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		FileUtils.setContext(base);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initCommonObjects();
	}

	/**
	 * Creates the WebView cookie sync manager, which the logon code uses to copy the session
	 * cookies into the WebView, and reads the configuration. Subclasses add their own objects and
	 * call super.
	 */
	@SuppressWarnings("deprecation")
	protected void initCommonObjects() {
		CookieSyncManager.createInstance(this);
		MobDitsConfig.get(this);
	}

}
