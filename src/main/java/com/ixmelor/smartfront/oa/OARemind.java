/*
 * Shows a two-tab reminder screen in which both tabs host OARemindList: the first with the
 * ONLY_UNDONE extra true, the second with it false. The radio buttons switch tabs by index. The
 * static helpers either broadcast a submit-ok notice and open this screen, or open
 * WorkItemActivity.
 */
package com.ixmelor.smartfront.oa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.ixmelor.android.uis.BaseTabActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.oa.workitem.WorkItemActivity;

public class OARemind extends BaseTabActivity {
	private TabHost mTabHost;
	private RadioGroup radioGroup;
	private RadioButton btn0,btn1;
	private Button mPageBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remind_tabhost_layout);
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		btn0 = (RadioButton) findViewById(R.id.radiobutton_0);
		btn1 = (RadioButton) findViewById(R.id.radiobutton_1);
		// Maps radiobutton_0 to tab 0 and radiobutton_1 to tab 1 and ignores any other id.
		// mTabHost is assigned later in onCreate, before any user change can fire.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
	            case R.id.radiobutton_0:
	            	mTabHost.setCurrentTab(0);
	                break;
	            case R.id.radiobutton_1:
	            	mTabHost.setCurrentTab(1);
	                break;
				}
			}
		});
		mPageBack = (Button) findViewById(R.id.contact_page_back);
		mPageBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mTabHost = getTabHost();
		// Each tab gets a fresh intent from initIntent, so the ONLY_UNDONE value set for one tab
		// does not carry over to the other.
		Intent intent = initIntent();
		intent.putExtra("com.ixmelor.testsmartfront.oa.ONLY_UNDONE", true);
		TabHost.TabSpec tabSpec = mTabHost
				.newTabSpec("undone")
				.setContent(intent)
				.setIndicator("");
		mTabHost.addTab(tabSpec);
		intent = initIntent();
		intent.putExtra("com.ixmelor.testsmartfront.oa.ONLY_UNDONE", false);
		tabSpec = mTabHost
				.newTabSpec("done")
				.setContent(intent)
				.setIndicator("");
		mTabHost.addTab(tabSpec);
	}
	protected Intent initIntent() {
		return new Intent().setClass(this, OARemindList.class);
	}
	/**
	 * Sends the submit-ok broadcast with a true extra of the same name, then starts this screen.
	 */
	public static void handActionSubmitOk(Context context) {
		Intent it = new Intent("com.ixmelor.testsmartfront.oa.ACTION_SUBMIT_OK");
		it.putExtra("com.ixmelor.testsmartfront.oa.ACTION_SUBMIT_OK", true);
		context.sendBroadcast(it);
		Intent intent = new Intent(context, OARemind.class);
		context.startActivity(intent);
	}
	/**
	 * Opens WorkItemActivity, not this class.
	 */
	public static void handAction(Context context) {
		Intent intent = new Intent(context, WorkItemActivity.class);
		context.startActivity(intent);
	}
	
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
}
