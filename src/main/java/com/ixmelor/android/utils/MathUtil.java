package com.ixmelor.android.utils;

import android.content.Context;

/**
 * Unit conversions for layout code.
 */
public abstract class MathUtil {

	/**
	 * Converts density-independent pixels into pixels of the device, rounded to the nearest pixel.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

}
