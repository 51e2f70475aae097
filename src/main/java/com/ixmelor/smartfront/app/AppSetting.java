/*
 * Shows an app-settings screen whose MainShortCut is filled with three fixed entries: email,
 * contacts and instant messaging. Each entry is given an id, an icon name and a title. The top-bar
 * back action and the system back key both finish with a slide transition. onDestroy passes the
 * shortcut view to BitmapUtil before the normal teardown. Other screens open it through
 * handAction.
 */
package com.ixmelor.smartfront.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixmelor.android.apps.AppInstallInfo;
import com.ixmelor.android.utils.BitmapUtil;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.view.MainShortCut;
import com.ixmelor.smartfront.view.TopBar;

import java.util.ArrayList;
import java.util.List;

public class AppSetting extends MySecurityInterceptActivity implements
		View.OnClickListener {
	private MainShortCut mShortCut;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_setting);
		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setPageTitle("应用设置");
		topBar.setTopBarListener(new TopBar.TopBarListener() {

			@Override
			public void onPageBackClick() {
				AppSetting.this.finish();
				AppSetting.this.overridePendingTransition(
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);

			}

			@Override
			public void onPageHelpClick() {
			}
		});
		mShortCut = (MainShortCut) findViewById(R.id.main_shortcut);

		// Icons are passed by name as strings, not as resource ids. The list order (email,
		// contacts, chat) is the order handed to init.
		AppInstallInfo info = new AppInstallInfo();
		info.setAppid("email");
		info.setIcon("icon_email");
		info.setTitle("邮箱");

		AppInstallInfo info1 = new AppInstallInfo();
		info1.setAppid("contacts");
		info1.setIcon("icon_contacts");
		info1.setTitle("通讯录");

		AppInstallInfo info2 = new AppInstallInfo();
		info2.setAppid("IMSetting");
		info2.setTitle("即时通讯");
		info2.setIcon("icon_chat");
		List<AppInstallInfo> appInfos = new ArrayList<AppInstallInfo>();
		appInfos.add(info);
		appInfos.add(info1);
		appInfos.add(info2);
		// init receives the list only after all three entries have been added.
		mShortCut.init(appInfos);

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onDestroy() {
		// This runs before super.onDestroy, while mShortCut still refers to the inflated view.
		BitmapUtil.unbindDrawablesSelf(mShortCut);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This matches the top-bar back action, so both ways out use the same slide animation.
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);

	}

	/**
	 * setClass on an empty Intent yields the same explicit target as the Intent(context, class)
	 * constructor.
	 */
	public static void handAction(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, AppSetting.class);
		context.startActivity(intent);
	}

}
