package com.ixmelor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Access to the shared preferences of the application.
 */
public abstract class PreferenceUtils {

	/**
	 * The default preferences of the package, the same file whatever context is passed.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

}
