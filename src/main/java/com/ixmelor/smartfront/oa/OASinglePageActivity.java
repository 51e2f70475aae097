/*
 * Shows one OA work item in detail, with the OAContentPage view doing the loading and editing.
 * onCreate reads the item's extras, titles the page as a to-do or done detail, and creates an
 * OADataDaemonTaskHelper whose results GetWorkItemListener passes to the page. It also hands the
 * page its buttons and top bar, and button clicks and returned activity results are forwarded to
 * the page. Each live instance is kept in a shared static list from onCreate to onDestroy.
 * Pressing back with unsaved changes asks for confirmation before finishing.
 */
package com.ixmelor.smartfront.oa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.deamon.OADataDaemonTaskHelper;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.view.TopBar;

import java.util.ArrayList;
import java.util.List;

public class OASinglePageActivity extends MySecurityInterceptActivity implements
		View.OnClickListener {
	private TopBar mTopBar;
	private OAContentPage mPage;
	private Button mHistory, mLocation, mNext;
	public static String WORKITEMID = "workitemid";
	public static String WORKITEMTITLE = "title";
	public static String WORKITEMFROM = "from";
	public static String WORKITEMFLOWINSTANCE = "flowinstanceid";
	public static String WORKITEMHANDLE = "handle";
	public static String WORKITEMSTATE = "state";
	private OADataDaemonTaskHelper dataDaemonTaskHelper;

	/**
	 * Holds every instance created and not yet destroyed, so other code can reach the open work
	 * item pages.
	 */
	public static List<Activity> WORKITEM_RUNNING_ACTIVITIES = new ArrayList<Activity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oa_single_page);
		mTopBar = (TopBar) findViewById(R.id.top_bar);
		mHistory = (Button) findViewById(R.id.oa_history);
		mLocation = (Button) findViewById(R.id.next_input);
		mNext = (Button) findViewById(R.id.oa_next);
		mPage = (OAContentPage) findViewById(R.id.page);
		mTopBar.setTopBarListener(new TopBar.TopBarListener() {

			@Override
			public void onPageHelpClick() {
			}

			@Override
			public void onPageBackClick() {
				finish();
			}
		});
		Intent intent = getIntent();
		final String workitemid = intent.getStringExtra(WORKITEMID);
		final String title = intent.getStringExtra(WORKITEMTITLE);
		final String from = intent.getStringExtra(WORKITEMFROM);
		final String flowinstanceId = intent.getStringExtra(WORKITEMFLOWINSTANCE);
		// Defaults are handle 2 and state -1 when the extras are absent; -1 selects the to-do
		// title.
		final int handle=intent.getIntExtra(WORKITEMHANDLE, 2);
		final int state=intent.getIntExtra(WORKITEMSTATE, -1);
		// Any state other than -1 titles the page as a done item.
		if(state==-1){
			mTopBar.setPageTitle("待办详情");
		}else{
			mTopBar.setPageTitle("已办详情");
		}
		dataDaemonTaskHelper = new OADataDaemonTaskHelper(this,
				new GetWorkItemListener());
		mPage.populateView(dataDaemonTaskHelper, this, workitemid, title, from,
				state, flowinstanceId, handle);
		mPage.setButton(mHistory, mNext, mLocation);
		mPage.setButton();
		mPage.setTopBar(mTopBar);
		mHistory.setOnClickListener(this);
		mLocation.setOnClickListener(this);
		mNext.setOnClickListener(this);
		WORKITEM_RUNNING_ACTIVITIES.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		WORKITEM_RUNNING_ACTIVITIES.remove(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With unsaved edits, the back key opens the confirmation dialog and is consumed.
			// Without them, back behaves normally.
			if (mPage.ismModify()) {
				showDialog(1);
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog id is not checked, so every id passed to showDialog gets this
		// confirm-to-leave dialog. Confirming only finishes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("有未保存的修改，确定退出？");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.setNegativeButton("取消", null);
		return builder.create();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 returns typed text and request 5 a picked bitmap, each with the tag of the
		// view it belongs to. Other codes and non-OK results are ignored.
		if (resultCode == RESULT_OK) {
			if (1 == requestCode) {
				// 返回输入框
				if (data != null) {
					String word = data.getStringExtra("result.word");
					String tag = data.getStringExtra("view.tag");
					mPage.activityResult(word, tag);
				}
			} else if (5 == requestCode) {
				// 返回图片列表
				Bitmap selectedPicture = (Bitmap) data.getExtras().getParcelable("bitmap");
				String tag = data.getStringExtra("view.tag");
				mPage.setBitmap(selectedPicture, tag);
			}
		}
	}

	/**
	 * Starts without a state extra, so the page opens with the default -1 as a to-do detail.
	 */
	static public void handAction(Context acontext, String workitemId,
			String atitle, String afrom, String aflowinstanceid, int ahandle) {
		Intent mIntent = new Intent(acontext, OASinglePageActivity.class);
		mIntent.putExtra(WORKITEMFLOWINSTANCE, aflowinstanceid);
		mIntent.putExtra(WORKITEMFROM, afrom);
		mIntent.putExtra(WORKITEMHANDLE, ahandle);
		mIntent.putExtra(WORKITEMID, workitemId);
		mIntent.putExtra(WORKITEMTITLE, atitle);
		acontext.startActivity(mIntent);
	}

	/**
	 * Same as the six-argument version but also passes a state; any value other than -1 opens the
	 * page as a done detail.
	 */
	static public void handAction(Context acontext, String workitemId,
			String atitle, String afrom, String aflowinstanceid, int ahandle,
			int astate) {
		Intent mIntent = new Intent(acontext, OASinglePageActivity.class);
		mIntent.putExtra(WORKITEMFLOWINSTANCE, aflowinstanceid);
		mIntent.putExtra(WORKITEMFROM, afrom);
		mIntent.putExtra(WORKITEMHANDLE, ahandle);
		mIntent.putExtra(WORKITEMID, workitemId);
		mIntent.putExtra(WORKITEMTITLE, atitle);
		mIntent.putExtra(WORKITEMSTATE, astate);
		acontext.startActivity(mIntent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.oa_next:
			mPage.next();
			break;
		case R.id.oa_history:
			mPage.history();
			break;
		case R.id.next_input:
			mPage.nextInput();
			break;
		}
	}

	class GetWorkItemListener implements OADeamonTaskListener {
		@Override
		public void onResult(OADeamonTaskResult result) {
			// Every result from the helper created in onCreate goes to the page; this activity
			// does no filtering of its own.
			mPage.updateView(result, true);
		}
	}
}
