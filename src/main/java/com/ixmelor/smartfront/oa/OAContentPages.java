/*
 * Pages through the same reminder rows the list showed, one reminder per page of a ViewPager. The
 * rows are loaded once into mItems, and the adapter builds an OAContentPage for each position the
 * pager asks for, keeping it in mPages by position. The shared bottom buttons, key presses and
 * returned activity results all go to the page that is currently in front. Background task results
 * go to every live page. On finish the query is run again, and a broadcast goes out if the rows no
 * longer match those loaded at start.
 */
package com.ixmelor.smartfront.oa;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.DbDataQueryHelper;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.deamon.OADataDaemonTaskHelper;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.view.TopBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The reminders of OARemindList one page each: swiping shows the previous or next reminder. The
 * rows come from the same query as the list, so CURRENT_ITEM is a position in it. When a reminder
 * was handled while these pages were open, the list is told with OARemindList.ACTION_SUBMIT_OK.
 */
public class OAContentPages extends MySecurityInterceptActivity implements View.OnClickListener {
	public static final String CURRENT_ITEM = "com.ixmelor.smartfront.oa.OAContentPages.CURRENT_ITEM";
	public static final String USERID = "com.ixmelor.smartfront.oa.OAContentPages.USERID";
	public static final String QUERY_CONDITION = "com.ixmelor.smartfront.oa.OAContentPages.QUERY_CONDITION";

	/**
	 * Cursor columns of DbDataQueryHelper.newRemindCursor.
	 */
	private static final int COLUMN_AID = 1, COLUMN_TITL = 3, COLUMN_TFRM = 5, COLUMN_STATUS = 7,
			COLUMN_FLOWINSTANCEID = 11, COLUMN_HANDLE = 13;

	private ViewPager mPager;
	private Button mHistory, mNext, mLocation;
	private TopBar mTopBar;
	private OADataDaemonTaskHelper mTaskHelper;
	/**
	 * Loaded before the adapter is set, since getCount and instantiateItem read it. Kept unchanged
	 * afterwards so isHandled can compare it with a fresh load.
	 */
	private List<RemindItem> mItems = new ArrayList<RemindItem>();
	/**
	 * Only pages the pager has instantiated and not yet destroyed are here, so a lookup by
	 * position can return null.
	 */
	private SparseArray<OAContentPage> mPages = new SparseArray<OAContentPage>();
	private String mUserId;
	private String mQuery;
	private boolean mOnlyUndone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oa_content_pages);
		Intent intent = getIntent();
		mUserId = intent.getStringExtra(USERID);
		mQuery = intent.getStringExtra(QUERY_CONDITION);
		// Defaults to true, so without the extra the pages show undone reminders and the undone
		// title.
		mOnlyUndone = intent.getBooleanExtra(OARemindList.IS_ONLY_UNDONE, true);
		int current = intent.getIntExtra(CURRENT_ITEM, 0);

		mTopBar = (TopBar) findViewById(R.id.top_bar);
		mTopBar.setPageTitle(mOnlyUndone ? "待办详情" : "已办详情");
		mTopBar.setTopBarListener(new TopBar.TopBarListener() {
			@Override
			public void onPageBackClick() {
				onBackPressed();
			}

			@Override
			public void onPageHelpClick() {
			}
		});
		mHistory = (Button) findViewById(R.id.oa_history);
		mNext = (Button) findViewById(R.id.oa_next);
		mLocation = (Button) findViewById(R.id.next_input);
		mHistory.setOnClickListener(this);
		mNext.setOnClickListener(this);
		mLocation.setOnClickListener(this);

		// Created before the pages, because populateView hands this helper to each page.
		mTaskHelper = new OADataDaemonTaskHelper(this, new OADeamonTaskListener() {
			@Override
			public void onResult(OADeamonTaskResult result) {
				// Each page takes only the results of its own item.
				for (int i = 0; i < mPages.size(); i++) {
					mPages.valueAt(i).updateView(result, mPages.keyAt(i) == mPager.getCurrentItem());
				}
			}
		});
		// Must run before setAdapter, or the pager would read an empty item list.
		mItems = loadItems();

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new ContentPagerAdapter());
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				bindButtons(position);
			}
		});
		// Out-of-range or default positions leave the pager at 0. false jumps without the scroll
		// animation.
		if (current >= 0 && current < mItems.size()) {
			mPager.setCurrentItem(current, false);
		}
		// The buttons belong to whichever page is in front; the work item screens close this one
		// too after a commit.
		OASinglePageActivity.WORKITEM_RUNNING_ACTIVITIES.add(this);
	}

	/**
	 * Picks the title-filtered query when mQuery has text, otherwise the full reminder query, both
	 * for mUserId and mOnlyUndone. Each row is copied into a RemindItem so the cursor can be
	 * closed at once. A null cursor yields an empty list, and then the pager has no pages.
	 */
	private List<RemindItem> loadItems() {
		DbDataQueryHelper queryHelper = new DbDataQueryHelper(AgentDataDbHelper.get(this)
				.getReadableDatabase());
		Cursor cursor;
		if (StringUtils.hasText(mQuery)) {
			cursor = queryHelper.newRemindCursorByTitl(mUserId, mQuery, false, mOnlyUndone);
		} else {
			cursor = queryHelper.newRemindCursor(mUserId, false, mOnlyUndone);
		}
		List<RemindItem> items = new ArrayList<RemindItem>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				RemindItem item = new RemindItem();
				item.id = cursor.getString(COLUMN_AID);
				item.title = cursor.getString(COLUMN_TITL);
				item.from = cursor.getString(COLUMN_TFRM);
				item.status = cursor.getInt(COLUMN_STATUS);
				item.flowinstanceId = cursor.getString(COLUMN_FLOWINSTANCEID);
				item.handle = cursor.getInt(COLUMN_HANDLE);
				items.add(item);
			}
			cursor.close();
		}
		return items;
	}

	/**
	 * Hands the shared buttons to the page at position, then lets it set them up. If that page is
	 * not instantiated yet, nothing happens here, and instantiateItem binds it later.
	 */
	private void bindButtons(int position) {
		OAContentPage page = mPages.get(position);
		if (page != null) {
			page.setButton(mHistory, mNext, mLocation);
			page.setButton();
		}
	}

	/**
	 * Null until the pager exists or while the current position has no page in mPages.
	 */
	private OAContentPage getCurrentPage() {
		return mPager != null ? mPages.get(mPager.getCurrentItem()) : null;
	}

	/**
	 * Each button acts on the page in front, not on the page that was in front when it was bound.
	 */
	@Override
	public void onClick(View v) {
		OAContentPage page = getCurrentPage();
		if (page == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.oa_next:
			page.next();
			break;
		case R.id.oa_history:
			page.history();
			break;
		case R.id.next_input:
			page.nextInput();
			break;
		}
	}

	/**
	 * Results are routed to the current page by request code. OAIdiom returns the chosen word and
	 * the caller's view tag. The handwriting screen returns a bitmap and a view tag, so the page
	 * can find the field that asked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		OAContentPage page = getCurrentPage();
		if (resultCode != RESULT_OK || data == null || page == null) {
			return;
		}
		if (OAContentPage.REQUEST_IDIOM == requestCode) {
			page.activityResult(data.getStringExtra(OAIdiom.RESULT_WORD),
					data.getStringExtra(OAIdiom.VIEW_TAG));
		} else if (OAContentPage.REQUEST_HANDWRITE == requestCode) {
			Bitmap bitmap = data.getParcelableExtra(HandWriteActivity.BITMAP);
			page.setBitmap(bitmap, data.getStringExtra(HandWriteActivity.VIEW_TAG));
		}
	}

	/**
	 * Back with unsaved changes on the current page asks first. Returning true consumes the key,
	 * so the activity stays open unless the dialog's confirm button calls finish.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		OAContentPage page = getCurrentPage();
		if (keyCode == KeyEvent.KEYCODE_BACK && page != null && page.ismModify()) {
			new android.app.AlertDialog.Builder(this).setMessage("有未保存的修改，确定退出？")
					.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(android.content.DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton("取消", null).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Tells the list when a shown reminder changed its state (it was handled) while open.
	 */
	@Override
	public void finish() {
		// The reload in isHandled runs on every finish, including the one from the back dialog.
		if (isHandled()) {
			setResult(RESULT_OK);
			Intent intent = new Intent(OARemindList.ACTION_SUBMIT_OK);
			intent.putExtra(OARemindList.ACTION_SUBMIT_OK, true);
			sendBroadcast(intent);
		}
		super.finish();
	}

	/**
	 * Compares the start snapshot with a fresh load position by position. For example, 3 rows
	 * before and 2 after returns true without looking at the rows. With equal counts, any row
	 * whose status or non-null id differs returns true.
	 */
	private boolean isHandled() {
		List<RemindItem> before = mItems;
		List<RemindItem> after = loadItems();
		if (before.size() != after.size()) {
			return true;
		}
		for (int i = 0; i < before.size(); i++) {
			RemindItem a = before.get(i);
			RemindItem b = after.get(i);
			if (a.status != b.status || (a.id != null && !a.id.equals(b.id))) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Pairs with the add in onCreate, so the shared list does not keep a destroyed activity.
		OASinglePageActivity.WORKITEM_RUNNING_ACTIVITIES.remove(this);
		super.onDestroy();
	}

	/**
	 * Builds pages on demand from mItems and records them in mPages for the button, key and result
	 * handlers.
	 */
	private class ContentPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			RemindItem item = mItems.get(position);
			OAContentPage page = new OAContentPage(OAContentPages.this);
			container.addView(page);
			mPages.put(position, page);
			// A done reminder is read from the finished items.
			int state = item.status == 1 ? 1 : -1;
			// state is 1 for status 1 and -1 for any other status, e.g. status 0 gives -1.
			page.populateView(mTaskHelper, OAContentPages.this, item.id, item.title, item.from,
					state, item.flowinstanceId, item.handle);
			page.setTopBar(mTopBar);
			// When the pager starts at a position, onPageSelected may not fire for it, so the
			// front page binds the buttons itself once it exists.
			if (position == mPager.getCurrentItem()) {
				bindButtons(position);
			}
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			// Keeps mPages limited to live pages, so results and clicks never reach a removed
			// view.
			mPages.remove(position);
		}
	}

	/**
	 * One cursor row, copied so the cursor can be closed right after loading.
	 */
	private static class RemindItem {
		String id;
		String title;
		String from;
		int status;
		String flowinstanceId;
		int handle;
	}
}
