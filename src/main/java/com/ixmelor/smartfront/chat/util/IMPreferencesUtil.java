/*
 * Keeps one process-wide SharedPreferences handle for the IM's private preferences file, created
 * on the first getInstance call.
 */
package com.ixmelor.smartfront.chat.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The IM's own preferences file: the session id and the notification switches (foregroundService,
 * silientnotify, vibration, led, ticker).
 */
public class IMPreferencesUtil {
    private static final String PREFERENCES_NAME = "im_preferences";
    private static IMPreferencesUtil INSTANCE;

    private SharedPreferences mPreferences;

    private IMPreferencesUtil(Context context) {
        // Using the application context keeps the singleton from holding the caller's Activity.
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so two first calls at once still create one instance; the Context passed to
     * later calls is ignored.
     */
    public static synchronized IMPreferencesUtil getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new IMPreferencesUtil(context);
        }
        return INSTANCE;
    }

    public SharedPreferences getPreferences() {
        return mPreferences;
    }
}
