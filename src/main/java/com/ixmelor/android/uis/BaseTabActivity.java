package com.ixmelor.android.uis;

import android.app.TabActivity;
import android.os.Bundle;

/**
 * Base of the tab activities, in the same registry as {@link BaseActivity}.
 */
@SuppressWarnings("deprecation")
public class BaseTabActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseActivity.registActivity(this);
	}

	@Override
	protected void onDestroy() {
		BaseActivity.unregistActivity(this);
		super.onDestroy();
	}

}
