package com.ixmelor.android.utils;

import android.content.Context;

/**
 * Resource look-ups.
 */
public abstract class ResUtils {

	/**
	 * The id of a resource of the application package by its name and type (e.g. "drawable"), or
	 * 0 when there is none.
	 */
	public static int getId(Context context, String name, String defType) {
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}

	public static String getString(Context context, int resId) {
		return context.getString(resId);
	}

}
