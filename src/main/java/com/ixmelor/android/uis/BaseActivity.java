package com.ixmelor.android.uis;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of the activities. Every living instance (of this class, of BaseTabActivity and of their
 * subclasses) is kept in one registry, so that {@link #finishAllActivity()} can close the whole
 * application, e.g. on logout or after a crash.
 */
public class BaseActivity extends FragmentActivity {

	private static final List<Activity> __ACTIVITIES__ = new LinkedList<Activity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registActivity(this);
	}

	@Override
	protected void onDestroy() {
		unregistActivity(this);
		super.onDestroy();
	}

	static void registActivity(Activity activity) {
		synchronized (__ACTIVITIES__) {
			__ACTIVITIES__.add(activity);
		}
	}

	static void unregistActivity(Activity activity) {
		synchronized (__ACTIVITIES__) {
			__ACTIVITIES__.remove(activity);
		}
	}

	/**
	 * Finishes every registered activity that is not already finishing. Safe from any thread.
	 */
	public static void finishAllActivity() {
		List<Activity> activities;
		synchronized (__ACTIVITIES__) {
			activities = new ArrayList<Activity>(__ACTIVITIES__);
			__ACTIVITIES__.clear();
		}
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

}
