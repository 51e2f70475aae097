package com.ixmelor.android;

import android.app.Activity;

import com.ixmelor.android.uis.BaseApplication;

/**
 * Centeral Application.
 * 
 * @see android.app.Application
 * 
 */
public class MobDits extends BaseApplication {
	 /**
     * Main Home Activity.
     */
    public static Activity mainActivity;

}
