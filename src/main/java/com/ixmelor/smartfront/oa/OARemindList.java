/*
 * Shows the logged-in user's remind items (undone ones by default, done ones when the
 * IS_ONLY_UNDONE extra is false) from the local database in a pull-to-refresh list, which can be
 * filtered by a title search. updateData reads a cursor through DbDataQueryHelper, turns it into
 * CMSData rows with cursorToList and feeds them to CMSListAdapter. It runs at setup, after
 * searches, after sync results and when the submit broadcast arrives. Syncing goes through
 * DataDaemonTaskHelper: postTask starts it, and onListenDeamonResult handles each result by
 * toggling the progress bar and refresh button, updating the pull header and reloading the list.
 * setupView must run before checkUpdate, because postTask uses the views and the helper that
 * setupView creates.
 */
package com.ixmelor.smartfront.oa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.daemon.DataDaemonTaskHelper;
import com.ixmelor.android.daemon.DataDaemonTaskListener;
import com.ixmelor.android.daemon.DataDaemonTaskResult;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.DbDataQueryHelper;
import com.ixmelor.android.db.LocalMetaDataManager;
import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.PreferenceUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.util.ChatSearchView;
import com.ixmelor.smartfront.cms.CMSData;
import com.ixmelor.smartfront.cms.HeardExpandableListView;
import com.ixmelor.smartfront.cms.adapter.CMSListAdapter;
import com.ixmelor.smartfront.main.MainActivity;
import com.ixmelor.smartfront.view.CMSBottomBar;
import com.ixmelor.smartfront.view.TopBar;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshBase;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OARemindList extends MySecurityInterceptActivity {

	/**
	 * Action of the broadcast that makes this screen reload. The receiver also requires a true
	 * boolean extra stored under this same string as its key.
	 */
	static final public String ACTION_SUBMIT_OK = "com.ixmelor.testsmartfront.oa.ACTION_SUBMIT_OK";
	private DbDataQueryHelper mDbDataQueryHelper;
	private PullToRefreshListView mPullListView;
	private TextView mNodataMessage;
	private HeardExpandableListView mExpandableListView;
	private CMSListAdapter mListAdapter;
	private String userid;
	/**
	 * Preference key written once a sync reports data. Until the key exists, an empty list does
	 * not show the no-data message.
	 */
	private final static String DOWLOADED_KEY = "com.ixmelor.testsmartfront.oa.DOWLOADED_KEY";
	/**
	 * Current title filter. When it is null or has no text, the unfiltered query is used. The
	 * value is also passed to the adapter and to the detail page.
	 */
	private String mQuery;
	private ChatSearchView mSearchView;
	private CMSBottomBar mCmsBottomBar;
	private ListView mListView;
	private ProgressBar mRefreshProgressBar;
	private BroadcastReceiver mReceiver;
	static final public String IS_ONLY_UNDONE="com.ixmelor.testsmartfront.oa.ONLY_UNDONE";
	static final public int LISTVIEW_ITEM_CLICK_REQUEST_CODE=18;
	static final public int EXPANDABLE_LISTVIEW_ITEM_CLICK_REQUEST_CODE=19;
	private DataDaemonTaskHelper mDaemonTaskHelper;
	/**
	 * True lists undone items and triggers an automatic sync on creation. False lists done items
	 * and skips that sync.
	 */
	private boolean mOnlyUndone=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cms_list_page);
		// Read before setupView, because the updateData call inside setupView already queries with
		// this flag.
		mOnlyUndone=getIntent().getBooleanExtra(IS_ONLY_UNDONE,true);
		//更新已办状态广播接收器
		mReceiver=new UpdataBroadCastReceiver();
		IntentFilter mFilter=new IntentFilter(ACTION_SUBMIT_OK);
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity instance.
		registerReceiver(mReceiver, mFilter);
		setupView();
		checkUpdate();
	}

	@Override
	protected void onStop() {
		// Paired with listenDataSyncTask in onStart, so daemon results are listened for only while
		// the activity is started.
		mDaemonTaskHelper.unListenDataSyncTask();
		super.onStop();
	}

	@Override
	protected void onStart() {
		mDaemonTaskHelper.listenDataSyncTask();
		super.onStart();
	}
	
	/**
	 * 检查更新
	 */
	private void checkUpdate() {
		// Only the undone list syncs on open; the done list shows whatever is already stored
		// locally.
		if(mOnlyUndone){
			postTask();
		}
	}

	/**
	 * 把Cursor转换成List<CMSData>对象
	 * 
	 * @param cursor
	 * @return
	 */
	private List<CMSData> cursorToList(Cursor cursor) {
		// Returns null for a null cursor. Otherwise every row becomes one CMSData, and the cursor
		// is closed here, so callers must not reuse it.
		if (cursor == null)
			return null;
		List<CMSData> list = new ArrayList<CMSData>();
		while (cursor.moveToNext()) {
            // Columns are read by fixed index (1 id, 3 title, 7 state, 8 creation time, 11 flow
            // instance id, 13 handle), so they must match the column order of the remind cursors.
            int state = cursor.getInt(7);
            String tid = cursor.getString(1);
            String titl = cursor.getString(3);
            String crtm = cursor.getString(8);
            int handle = cursor.getInt(13);
			CMSData data = new CMSData();
			data.setCrtm(crtm);
			data.setTitl(titl);
			//待办数据一级目录
			data.setFid(-1);
			data.setTid(tid);
			data.setStatus(state);
			//是否可以被操作
			data.setHandle(handle);
			//是否可以打开页面去办理
			String flowinstanceid = cursor.getString(11);
			// A row opens the detail page only when it has a flow instance id other than "0" and a
			// non-zero handle. For example, flow id "0" with handle 1 stays closed, and tapping it
			// shows a toast instead.
			if(StringUtils.hasText(flowinstanceid)&&!"0".equals(flowinstanceid)&&handle!=0){
				data.setCanOpen(true);
			}
			list.add(data);
		}
		cursor.close();
		return list;
	}
	
	
	
	public void postTask() {
		// Without a network the user gets a dialog, the pull header is completed and no sync is
		// posted. Otherwise the
		// refresh button stays disabled until a result with code 71, 70 or 72 enables it again.
		if(!NetUtils.isNetworkAlive(this)){
			mPullListView.onPullDownRefreshComplete();
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setMessage(R.string.set_for_no_network);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					NetUtils.launchNetworkSetup(OARemindList.this);
				}});
			builder.setNegativeButton("取消", null);
			builder.show();
		}else{
			mDaemonTaskHelper.postDataSyncTask();
			mCmsBottomBar.setRefreshButtonClickable(false);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the search bar when it is open or a query is still set, restores the
		// bottom bar and consumes the key. Normal back handling runs only otherwise.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& (mSearchView.getVisibility() == View.VISIBLE || StringUtils
						.hasText(mQuery))) {
			mSearchView.clearQuery();
			mSearchView.setViewVisibility(false);
			mCmsBottomBar.setVisibility(View.VISIBLE);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void setupView() {
		// Requires a logged-in user; this id scopes every query and is passed to the detail page.
		userid = ContextLogonManager.get(this).getLoggedUser().getUid();
		// Results from this helper reach onListenDeamonResult through RemindDeamonLoadListener.
		mDaemonTaskHelper = new DataDaemonTaskHelper(this, LocalDataMeta.Remind, new RemindDeamonLoadListener());
		mDbDataQueryHelper = new DbDataQueryHelper(AgentDataDbHelper
				.get(this).getWritableDatabase());
		mSearchView = (ChatSearchView) findViewById(R.id.searchView);
		mCmsBottomBar = (CMSBottomBar) findViewById(R.id.cms_bottom_bar);
		// With this button hidden, pulling the list down calls postTask, just as the button's
		// click handler would.
		mCmsBottomBar.setRefreshButtonVisibility(false);
		mExpandableListView = (HeardExpandableListView) findViewById(R.id.cms_expandable_list);
		// This screen shows items only in the flat list, so the expandable list from the shared
		// layout stays hidden.
		mExpandableListView.setVisibility(View.GONE);

		mPullListView = (PullToRefreshListView) findViewById(R.id.pullview);
		mPullListView.setPullRefreshEnabled(true);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				postTask();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

		});
		// 设置上次更新时间
		setLastUpdateTime();
		mListView = mPullListView.getRefreshableView();
		
		mExpandableListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		
		mListView.setVisibility(View.VISIBLE);
		mRefreshProgressBar=(ProgressBar) findViewById(R.id.refresh_progress);
		mNodataMessage=(TextView) findViewById(R.id.no_data_message);
		TopBar topBar=(TopBar) findViewById(R.id.top_bar);
		topBar.setVisibility(View.GONE);
		// mListView must already be assigned at this point, because updateData sets its adapter.
		updateData();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's item at the tapped position decides whether the detail page may
				// open.
				CMSData mCMSData = mListAdapter.getItem(position);
				if(!mCMSData.isCanOpen()){
					showToast("目前暂不能通过移动端处理该待办，请您登录和信•桌面端进行办理。", Toast.LENGTH_SHORT);
				}else{
					Intent intent=new Intent(OARemindList.this,OAContentPages.class);
					// The detail page gets an index in its own cursor, found by item id, rather
					// than the position in this list.
					intent.putExtra(OAContentPages.CURRENT_ITEM, reposition(position,mCMSData));
					intent.putExtra(OAContentPages.USERID, userid);
					intent.putExtra(OAContentPages.QUERY_CONDITION, mQuery);
					intent.putExtra(IS_ONLY_UNDONE, mOnlyUndone);
					startActivityForResult(intent, LISTVIEW_ITEM_CLICK_REQUEST_CODE);
					Activity parentActivity=getParent();
					if(parentActivity!=null&&parentActivity instanceof TabActivity){
						parentActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}else{
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}
			}});
		mSearchView.setHint("请输入查询条件");
		mSearchView.setSearchListener(new ChatSearchView.ChatSearchListener() {
			@Override
			public void doSearchByTitle(String searchString) {
				// Each search replaces the filter and reloads from the database at once.
				mQuery = searchString;
				updateData();
			}
			@Override
			public void doCommit(String title) {
			}

			@Override
			public void doCancel() {
				mSearchView.clearQuery();
				mCmsBottomBar.setVisibility(View.VISIBLE);
				mSearchView.setViewVisibility(false);
			}

			@Override
			public void deleteAll() {
				// Clearing the search drops the filter, so updateData falls back to the unfiltered
				// query.
				mQuery = null;
				updateData();
			}
		});
		mCmsBottomBar.setlistener(new CMSBottomBar.CMSBottomBarListener() {

			@Override
			public void doClickSearch() {
				mSearchView.setViewVisibility(true);
				mCmsBottomBar.setVisibility(View.GONE);
			}

			@Override
			public void doClickRefresh() {
				postTask();
			}

			@Override
			public void doClickHomePage() {
				MainActivity.handMainActivityAction(OARemindList.this);
			}
		});
	}

	/**
	 * 更改刷新头部
	 */
	private void setLastUpdateTime() {
		// Reloads the stored Remind metadata first so the label reflects the last sync time. With
		// no recorded time, the label shows the not-updated text.
		LocalMetaDataManager.get(this).restoreMetaData(LocalDataMeta.Remind);
		Date updateDate=LocalDataMeta.Remind.getUpdateTime();
		String dateStr="未更新";
		if(updateDate!=null){
			dateStr=DateUtils.rebuildTime(LocalDataMeta.Remind.getUpdateTime());
		}
		mPullListView.setLastUpdatedLabel(dateStr);
	}

	/**
	 * 通过查询条件更新查询结果
	 */
	private void updateData() {
		Cursor cursor = null;
		// Both queries pass false as the third argument; reposition uses the same queries with
		// true.
		if (StringUtils.hasText(mQuery)) {
			cursor = mDbDataQueryHelper.newRemindCursorByTitl(userid, mQuery,
					false,mOnlyUndone);
		} else {
			cursor = mDbDataQueryHelper.newRemindCursor(userid, false,mOnlyUndone);
		}
		// The adapter is created on the first load and only refilled afterwards, so the ListView
		// keeps the same adapter.
		if (mListAdapter == null) {
			mListAdapter = new CMSListAdapter(cursorToList(cursor), this,
					mQuery,-1);
			mListView.setAdapter(mListAdapter);
		} else {
			mListAdapter.updateData(cursorToList(cursor), mQuery);
		}
		// An empty list shows the message only once a sync has stored DOWLOADED_KEY. Before that,
		// the message keeps whatever visibility it already had.
		if(mListAdapter.getCount()>0){
			mNodataMessage.setVisibility(View.GONE);
		}else if(PreferenceUtils.getPreferences(this).contains(DOWLOADED_KEY)){
			mNodataMessage.setVisibility(View.VISIBLE);
			if(mOnlyUndone){
				mNodataMessage.setText("暂无待办");
			}else{
				mNodataMessage.setText("暂无已办");
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Activity parent=getParent();
		if(parent!=null&&parent instanceof TabActivity){
			parent.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}else{
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}
	
	private void showToast(final String content,final int time){
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Toast.makeText(OARemindList.this, content, time).show();
			}});
	}
	
	/**
	 * 点击条目时，在详情页面使用的游标中重新定位当前条目的位置，找不到时返回0。
	 */
	protected int reposition(int position,CMSData data){
		// Counts rows of a cursor queried like updateData's, but with true as the third argument,
		// until the clicked item's id matches. With ids A, B, C and B clicked, the result is 1. A
		// null item or an id that is not found gives 0, and the cursor is closed on both paths.
		int newposition=0;
		if(data!=null){
			String mailId=data.getTid();
			Cursor mTempCursor=null;
			if(StringUtils.hasText(mQuery))
			mTempCursor=mDbDataQueryHelper.newRemindCursorByTitl(userid, mQuery,true,mOnlyUndone);
			else
			mTempCursor=mDbDataQueryHelper.newRemindCursor(userid, true,mOnlyUndone);
			while(mTempCursor.moveToNext()){
				String tempId=mTempCursor.getString(1);
				if(mailId.equals(tempId)){
					mTempCursor.close();
					mTempCursor=null;
					return newposition;
				}else{
					newposition++;
				}
			}
			mTempCursor.close();
			mTempCursor=null;
			newposition=0;
		}
		return newposition;
	}
	
	protected class RemindDeamonLoadListener implements
			DataDaemonTaskListener {
		@Override
		public void onResult(DataDaemonTaskResult result) {
			onListenDeamonResult(result);
		}
	}
	
	/**
	 * 同步daemon任务结果监听
	 * 
	 * @param result
	 */
	protected void onListenDeamonResult(DataDaemonTaskResult result) {
		// Results that arrive while the activity is finishing, or that belong to other metadata,
		// are ignored.
		if (!this.isFinishing()) {
			if (result.getMetaData().equals(LocalDataMeta.Remind)) {
				// Built from the device's current time for each result, and used only by the
				// completion and error toasts.
				String updateTime="更新于"+DateUtils.rebuildTime(new Date())+"\n";
				switch (result.getResultCode()) {
				case DataDaemonTaskResult.DataSyncTasking:
					// 正在更新
					mRefreshProgressBar.setVisibility(View.VISIBLE);
					mCmsBottomBar.setRefreshButtonClickable(false);
					break;
				// Full success marks data as downloaded, reports the count, re-enables refresh,
				// ends the pull animation and reloads the list.
				case DataDaemonTaskResult.CompleteSynchronization:
					// 更新完成
					PreferenceUtils.getPreferences(this).edit()
							.putBoolean(DOWLOADED_KEY, true).commit();
					int count = result.getCompleteCount();
					String msg=String.format("获取%d条数据", count);
					Toast.makeText(this,updateTime+msg, Toast.LENGTH_LONG).show();
					mRefreshProgressBar.setVisibility(View.GONE);
					mCmsBottomBar.setRefreshButtonClickable(true);
					setLastUpdateTime();
					mPullListView.onPullDownRefreshComplete();
					updateData();
					break;
				// Errors stop the progress bar and the pull animation but neither reload the list
				// nor set DOWLOADED_KEY. The toast includes the count only when some rows were
				// fetched; for example, 3 fetched rows give the partial-error text with 3.
				case DataDaemonTaskResult.ErrorSynchronization:
					// 更新出错
					int it = result.getCompleteCount();
					String errorString;
					if (it > 0)
						errorString = String
								.format("获取%d条数据，但出现错误: %s", it, result
										.getErrorThrowable().getMessage());
					else {
						errorString = String.format("同步数据出错: %s", result
								.getErrorThrowable().getMessage());
					}
					Toast.makeText(this, updateTime+errorString,
							Toast.LENGTH_LONG).show();
					mRefreshProgressBar.setVisibility(View.GONE);
					mCmsBottomBar.setRefreshButtonClickable(true);
					setLastUpdateTime();
					mPullListView.onPullDownRefreshComplete();
					break;
				// Intermediate sync stages set the downloaded flag and reload the list as data
				// lands, leaving the progress bar and refresh button as they are.
				case DataDaemonTaskResult.DataInitiateSynchronized:
				case DataDaemonTaskResult.DataIncrementalSynchronized:
					PreferenceUtils.getPreferences(this).edit()
							.putBoolean(DOWLOADED_KEY, true).commit();
					updateData();
					break;
				// Cancelling hides the progress bar and re-enables the refresh button.
				case DataDaemonTaskResult.CancelSynchronization:
					mRefreshProgressBar.setVisibility(View.GONE);
					mCmsBottomBar.setRefreshButtonClickable(true);
					break;
				default:
					break;
				}
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * Reloads only when the broadcast carries true under ACTION_SUBMIT_OK as its extra key;
	 * matching the action alone is not enough.
	 */
	class UpdataBroadCastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getBooleanExtra(ACTION_SUBMIT_OK, false))
				updateData();
		}}
	
}
