/*
 * Shows the signed-in user's recent chat conversations in a support Fragment and keeps the list
 * current from two sources: content-observer notifications on the chat provider, and an IM
 * background service. On resume it checks the network, registers a connect/disconnect broadcast
 * receiver and binds the service; on pause it undoes both. Once the service is bound and also
 * connected and authenticated, onServiceConnect asks the server for user config, the club list,
 * unread counts and friends, and schedules a fallback that ends the pull-down refresh. Changes
 * under the conversation, club and user-info URIs reload the adapter. Tapping a row opens a chat
 * or a special screen, and swiping a row offers pin/unpin and delete.
 */
package com.ixmelor.smartfront.chat.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.DbDataQueryHelper;
import com.ixmelor.android.myentity.Channel;
import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.PreferenceUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.adapter.ConverListAdapter;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMGetFriendParket;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.chat.smack.ChatContact;
import com.ixmelor.smartfront.chat.smack.ChatConversation;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.ChatUserInfo;
import com.ixmelor.smartfront.chat.smack.IMConnectListener;
import com.ixmelor.smartfront.chat.smack.IMEventListener;
import com.ixmelor.smartfront.chat.smack.IMEventReceiver;
import com.ixmelor.smartfront.chat.util.AvatarHelper;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.ChatProvider;
import com.ixmelor.smartfront.chat.util.IMAvatarDownloaderTask;
import com.ixmelor.smartfront.chat.util.IMFileOperationCallback;
import com.ixmelor.smartfront.chat.util.IMSessionManager;
import com.ixmelor.smartfront.contact.ContactDetail;
import com.ixmelor.smartfront.contact.FriendEventActivity;
import com.ixmelor.smartfront.newCms.NewCmsDocActivity;
import com.ixmelor.smartfront.oa.workitem.WorkItemActivity;
import com.ixmelor.smartfront.qrcodescan.CaptureActivity;
import com.ixmelor.smartfront.view.pullrefreshview.PullRefreshHeaderSwipeListView;
import com.ixmelor.smartfront.view.pullrefreshview.PullToRefreshBase;
import com.ixmelor.smartfront.view.swipelistview.HeaderSwipeListView;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenu;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuCreator;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuItem;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuListView;

public class RecentChatFragment extends Fragment{

	private static final String TAG = "RecentChatFragment: ";
	/**
	 * Message codes for `handler`: 0 shows an error toast, 1 ends the refresh spinner and 2
	 * reloads the adapter.
	 */
	private static final int ERRORMESSAGE_RECEIVED = 0;
	private static final int TELL_STOPREFRESH = 1;
	private static final int NOTIFYDATACHANGED = 2;
	/**
	 * Milliseconds after which TELL_STOPREFRESH ends the pull-down refresh and hides the progress
	 * bar, even if no reply has come back.
	 */
	private static final long PULLDOWNTIMEOUT = 6000;
	/**
	 * Handled only by uiHandler, so sharing the value 1 with TELL_STOPREFRESH causes no clash
	 * between the two handlers.
	 */
	private final int SHOW_WARNPANE = 1;
	private HeaderSwipeListView mListView;
	private ConverListAdapter adapter;

	
	private TextView noRecentView;
	private PullRefreshHeaderSwipeListView converList; 
	private Activity mActivity;
	private Context context;
	private Handler mainHandler;
	private IMEventReceiver imEventReceiver;					
	private LinearLayout ll_warn;								
	private TextView tv_warn;		
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so every use checks it for
	 * null; mBound records whether bindService returned true.
	 */
	private IMService mService;
	private boolean mBound;
	
	private ContentObserver mChatObserver;
	private ContentObserver mChatClubObserver;
	private ContentObserver mUserInfoObserver;
	private ContentResolver mContentResolver;
	private DbDataQueryHelper mDataQueryHelper;
	private ProgressBar mProgressBar;
	/**
	 * On connect it takes the IMService from the binder and installs the recent-list callback and
	 * a connection listener. If the service is already connected and authenticated, it calls
	 * onServiceConnect at once, because the listener only reacts to later connection events.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((IMService.IMBinder)service).getService();
			mService.setRecentCallback(new IMService.SendPacketCallback() {
				
				@Override
				public void modifyTopError(String errinfo) {
					// Posts the error text through `handler` instead of showing the toast inside
					// the service callback.
					handler.sendMessage(handler.obtainMessage(ERRORMESSAGE_RECEIVED,errinfo));
				}
				
				@Override
				public void unreadMsgCountArrive() {
					// The pending TELL_STOPREFRESH is not removed here, so it still fires later
					// and hides the progress bar.
					converList.onPullDownRefreshComplete();
				}
			});
			Log.d("ChatConverListActivity", "IMService is bind: " + mService.getServiceId());
			mService.setConnectListener(new IMConnectListener() {
				
				@Override
				public void onDisConnection() {
				}
				
				@Override
				public void onConnection() {
					onServiceConnect();
				}
			});
			if(mService.isConnect() && mService.isAuthenticated()){
				onServiceConnect();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	/**
	 * Shows the warning pane only if it is hidden, and makes it non-clickable, unlike the
	 * no-network case in checkNetWarn.
	 */
	private Handler uiHandler=new Handler(){

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SHOW_WARNPANE:
				if(ll_warn.getVisibility()==View.GONE){
					ll_warn.setVisibility(View.VISIBLE);
					ll_warn.setClickable(false);
				}
				break;
			}
		}
		
	};
	
	@Override
	public String toString() {

		return "RecentChatFragment";
	}
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			switch (what) {
			case ERRORMESSAGE_RECEIVED:
				Toast.makeText(mActivity, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case TELL_STOPREFRESH:
				converList.onPullDownRefreshComplete();
				mProgressBar.setVisibility(ProgressBar.GONE);
				break;
			case NOTIFYDATACHANGED:
				adapter.refresh();
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Looks up the user's own profile in the chat DB. The avatar is downloaded only when the
	 * avatar string maps to no default avatar and no local custom file exists; the outcome is only
	 * logged.
	 */
	private void getMyhead() {
		String uid = ContextLogonManager.get(context).getLoggedUser().getUid();
		ChatUserInfo chatUserInfo = ChatDBHelper.getInstant(context).getIMUserInfoByUid(uid);
		if(chatUserInfo != null){
			String headsculpture = chatUserInfo.getAvatarStr();
			
			if(headsculpture != null){
				String[] defaultAvatars = AvatarHelper.getDefaultAvatarArray(headsculpture);
				if(defaultAvatars == null && !AvatarHelper.checkCustomAvatarExists(headsculpture)){
					String remoteFileUrl = AvatarHelper.getAvatarRemotePath(headsculpture);
					
					IMFileOperationCallback operationListener = new IMFileOperationCallback() {
						
						@Override
						public void onSuccess(String resultMsg) {
							Log.d("会话列表", "自己的头像下载成功");
						}
						
						@Override
						public void onProgress(int progress) {
							
						}
						
						@Override
						public void onPreExcute() {
							
						}
						
						@Override
						public void onError(String errMsg) {
							Log.d("会话列表", "自己的头像下载失败");
						}
					};
					IMAvatarDownloaderTask task = new IMAvatarDownloaderTask(context, remoteFileUrl, headsculpture);
					task.setOperationListener(operationListener);
					// Runs on the shared thread pool so this download does not wait behind other
					// AsyncTasks on the serial default executor.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	}
	
	/**
	 * Runs each time the service reports a connection, and once right after binding if it is
	 * already authenticated. It fires the startup requests with the current IM uid and session,
	 * then arms the 6000 ms fallback that ends the refresh.
	 */
	private void onServiceConnect(){
		String uid=IMSessionManager.getIMUid(context);
		String sessionId = IMSessionManager.getIMSession(context);
		mService.getUserConfig(uid, sessionId);
		mService.sendRequestForClubList(uid, sessionId);
		mService.sendRequestForUnreadMsgCount(uid, sessionId);
		handler.sendEmptyMessageDelayed(TELL_STOPREFRESH, PULLDOWNTIMEOUT);
		// A stored friend update time selects an incremental fetch (GETTYPE_INC) from that time;
		// with none stored, the default "" keeps GETTYPE_OWN and an empty time is sent.
		String updateTime = PreferenceUtils.getPreferences(mActivity).getString("com.ixmelor.smartfront.contact.FRIEND_UPDATE_TIME", "");
		String type = IMGetFriendParket.GETTYPE_OWN;
		if(StringUtils.hasText(updateTime)){
			type=IMGetFriendParket.GETTYPE_INC;
		}
		mService.getFriend(sessionId,uid,type,updateTime);
		getMyhead();
	}


	/**
	 * Binds only while a user is logged in; BIND_AUTO_CREATE starts the service if needed. An
	 * exception is printed and swallowed, which leaves mBound unchanged.
	 */
	private void bindIMService() {
		try {
			if (ContextLogonManager.get(mActivity).isUserLogged()) {
				Intent intent=new Intent(context,IMService.class);
				mBound = mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}catch (Exception e){
			System.out.println("bindIMService");
			e.printStackTrace();
		}

    }
    
    private void unBindIMService() {
		try {
			// Detaches the callback installed in onServiceConnected before the connection is
			// released.
			if (mService!=null) {
				mService.removeRencentCallback();
			}
			if (mBound) {
				// mBound is cleared before unbindService, so a repeated call, or one after
				// unbindService threw, will not unbind again.
				mBound = false;
				mActivity.unbindService(mServiceConnection);
			}
		}catch (Exception e){
			System.out.println("unBindIMService");
			e.printStackTrace();
		}

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_recent_chat, container,false);
		// The three observers registered here are paired with the unregister calls in
		// onDestroyView. Passing true also delivers changes to URIs under each base URI.
		mDataQueryHelper = new DbDataQueryHelper(AgentDataDbHelper.get(mActivity).getReadableDatabase());
		mContentResolver = context.getContentResolver();
		mainHandler = new Handler();
		mChatObserver = new ChatConverObserver();
		mChatClubObserver = new ChatClubObserver();
		mUserInfoObserver = new UserInfoObserver();
		mContentResolver.registerContentObserver(ChatProvider.CONTENT_CONV_URI, true, mChatObserver);
		mContentResolver.registerContentObserver(ChatProvider.CONTENT_CLUB_URI, true, mChatClubObserver);
		mContentResolver.registerContentObserver(ChatProvider.CONTENT_USERINFO_URI, true, mUserInfoObserver);
		ll_warn=(LinearLayout)rootView.findViewById(R.id.ll_warn);
		tv_warn=(TextView) rootView.findViewById(R.id.tv_warn);
		noRecentView = (TextView) rootView.findViewById(R.id.recent_empty);
		converList = (PullRefreshHeaderSwipeListView) rootView.findViewById(R.id.list_conversation);	
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		rootView.findViewById(R.id.qrcode_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CaptureActivity.handAction(mActivity);
			}
		});
		converList.setPullRefreshEnabled(true);
		converList.setLastUpdatedLabel("");
		converList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<HeaderSwipeListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<HeaderSwipeListView> refreshView) {
				// With a service it re-requests config, unread counts and user info, then removes
				// any pending TELL_STOPREFRESH before posting a new one, so only one 6000 ms timer
				// is ever pending. Without a service, the refresh ends at once.
				if(mService != null){
					String uid=IMSessionManager.getIMUid(context);
					String sessionId = IMSessionManager.getIMSession(context);
					mService.getUserConfig(uid, sessionId);
					mService.sendRequestForUnreadMsgCount(uid,sessionId);
					mService.sendRequestForUsersInfoList(uid, sessionId);
					handler.removeMessages(TELL_STOPREFRESH);
					handler.sendEmptyMessageDelayed(TELL_STOPREFRESH, PULLDOWNTIMEOUT);
				}else{
					converList.onPullDownRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<HeaderSwipeListView> refreshView) {

			}
		});
		mListView = converList.getRefreshableView();
		adapter = new ConverListAdapter(context);
		mListView.setAdapter(adapter);
		mListView.setScrollingCacheEnabled(false);
		// First load of the list, before any observer or service callback has fired.
		adapter.refresh();
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ChatConversation item = adapter.getItem(position);
				// A position with no conversation is ignored.
				if (item == null){
					return ;
				}
				final int chatType = item.getOpposite().getChatType();
				ChatContact contact = item.getOpposite();
				final String uid = contact.getUid();
				
				// Only one-to-one chats are saved to recent contacts, and on a new thread so the
				// save stays off the UI thread.
				if(chatType ==ChatMessage.ChatType.Chat.getDes()){
					new Thread(new Runnable() {
						@Override
						public void run() {
							ContactDetail.saveToRecentContact(uid,mActivity);
						}
					}).start();
				}
				// The uids "meeting", "workitem" and "hnzy_friend" open their own screens; any
				// other uid opens ChatActivity with the uid, name and chat type. For "meeting", a
				// built-in channel definition is used when the DB has no "comeeting" channel.
				if("meeting".equals(uid)){
					Channel mMeetingChannel = mDataQueryHelper.getChannelByCode("comeeting");
					if(mMeetingChannel == null){
						mMeetingChannel = new Channel();
						mMeetingChannel.setCurrentId("10101");
						mMeetingChannel.setParentId("101");
						mMeetingChannel.setCode("comeeting");
						mMeetingChannel.setName("会议通知");
						mMeetingChannel.setOwnerApp("company");
						mMeetingChannel.setTypeLable("meeting,");
						mMeetingChannel.setFidList("1010103");
						mMeetingChannel.setHasSubType(0);
						mMeetingChannel.setLevl(1);
					}
					mMeetingChannel.beClicked(mActivity, NewCmsDocActivity.class, true);
				}else if("workitem".equals(uid)){
					WorkItemActivity.handAction(mActivity);
				}else if("hnzy_friend".equals(uid)){
					FriendEventActivity.handAction(mActivity);
				}else{
					Intent intent2 = new Intent(context, ChatActivity.class);
					intent2.putExtra("oppositeUid", uid);
					intent2.putExtra("oppositeName", contact.getUsername());
					intent2.putExtra("chatType", chatType);
					startActivity(intent2);
				}
				// system conversations also request their message history
				if(mService != null && ("meeting".equals(uid) || "workitem".equals(uid) || "hnzy_friend".equals(uid))){
					mService.sendRequestForGetHistoryMsg(IMSessionManager.getIMUid(context),mService.getSessionId(), uid, null, null, chatType, 0);
				}
			}
		});
		SwipeMenuCreator creator = new SwipeMenuCreator(){
			@Override
			public void create(SwipeMenu menu) {
				// Called for each row's menu. The first item's title depends on whether that
				// conversation is pinned. The item order matches the indices in the click
				// listener: 0 pins, 1 deletes.
				SwipeMenuItem stickItem = new SwipeMenuItem(mActivity);
				stickItem.setBackground(new ColorDrawable(Color.rgb(0x41, 0X75,0X05)));
				stickItem.setWidth(MathUtil.dip2px(mActivity, 90));
				ChatConversation chatConversation = adapter.getItem(menu.getPosition());
				if(chatConversation.isStick()){
					stickItem.setTitle("取消置顶");
				}else{
					stickItem.setTitle("置顶");
				}
				stickItem.setTitleColor(Color.WHITE);
				stickItem.setTitleSize(18);
				stickItem.setId(0x10001);
				menu.addMenuItem(stickItem);

				SwipeMenuItem deleteItem = new SwipeMenuItem(mActivity);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0x41, 0X75,0X05)));
				deleteItem.setWidth(MathUtil.dip2px(mActivity, 70));
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setTitleSize(18);
				deleteItem.setTitle("删除");
				menu.addMenuItem(deleteItem);
			}
		};
		mListView.setMenuChangeable(true);
		mListView.setMenuCreator(creator);	
		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener(){
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Index 0 asks the server to set the opposite of the row's current pin state, e.g.
				// a pinned row sends false; with no service nothing happens. Index 1 looks up the
				// conversation id and marks it disabled in the local DB instead of deleting it.
				switch (index) {
				case 0:
					ChatConversation item = adapter.getItem(position);
					String opposite = item.getOpposite().getUid();
					if(mService != null)
						mService.modifyTop(IMSessionManager.getIMUid(context), IMSessionManager.getIMSession(context), opposite, item.getOpposite().getChatType(), !item.isStick());
					break;
				case 1:
					String oppositeUid = adapter.getItem(position).getOpposite().getUid();
					int chatType = adapter.getItem(position).getOpposite().getChatType();
					long findConversationId = ChatDBHelper.getInstant(context).findConversationId(oppositeUid, chatType, null);
					ChatDBHelper.getInstant(context).setConversationEnabled(findConversationId, false);
					break;
				}
			}
		});
		// The pane is clickable only when checkNetWarn found no network, so only then does a tap
		// open network settings.
		ll_warn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				NetUtils.launchNetworkSetup(mActivity);
			}
			
		});
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		// Both are captured before onCreateView runs. The application context is used for service
		// intents, receivers and the content resolver.
		mActivity = getActivity();
		context = mActivity.getApplicationContext();
		super.onCreate(savedInstanceState);
	}
	
	private void setNoRecnetView() {
		// Hides the pull-refresh list when the adapter is empty and shows it otherwise;
		// noRecentView itself is left as it is.
		int count = adapter.getCount();
		if (count > 0) {
			converList.setVisibility(View.VISIBLE);
		} else {
			converList.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the pane first so that checkNetWarn decides afresh on each resume.
		ll_warn.setVisibility(View.GONE);
		checkNetWarn();
		registerBoradcastReceiver();
		Log.d(TAG, "onResume");
		bindIMService();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver is registered in onResume and nulled here, so a pause without a matching
		// resume skips the unregister call.
		if(imEventReceiver!=null){
			context.unregisterReceiver(imEventReceiver);	
			imEventReceiver=null;
		}
		unBindIMService();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onDestroyView() {
		// Matches the three registrations in onCreateView, so no observer outlives the views it
		// refreshes.
		mContentResolver.unregisterContentObserver(mChatObserver);
		mContentResolver.unregisterContentObserver(mChatClubObserver);
		mContentResolver.unregisterContentObserver(mUserInfoObserver);
		super.onDestroyView();
	}
	/**
	 * Runs on mainHandler, so it may touch views. Each conversation change reloads the list, hides
	 * the progress bar and, if a service is bound, requests the user info list.
	 */
	private class ChatConverObserver extends ContentObserver {

		public ChatConverObserver() {
			super(mainHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			adapter.refresh();
			mProgressBar.setVisibility(ProgressBar.GONE);
			String uid=IMSessionManager.getIMUid(context);
			String sessionId = IMSessionManager.getIMSession(context);
			if(mService != null){
				mService.sendRequestForUsersInfoList(uid, sessionId);
			}
			Log.d("chatobserver", "selfChange" + selfChange);
		}
	}
	private class ChatClubObserver extends ContentObserver {
		
		public ChatClubObserver() {
			// The Handler is created while onCreateView runs, so onChange is delivered on that
			// thread's looper.
			super(new Handler());
		}
		
		@Override
		public void onChange(boolean selfChange) {
			adapter.refresh();
		}
	}
	private class UserInfoObserver extends ContentObserver {
		
		public UserInfoObserver() {
			super(new Handler());
		}
		
		@Override
		public void onChange(boolean selfChange) {
			adapter.refresh();
		}
	}
	
	/**
	 * Each resume creates a fresh receiver for the "IM_onconnect" and "IM_disconnect" actions,
	 * whose events go to ConnectingListener; onPause unregisters it.
	 */
	private void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("IM_onconnect");	
		myIntentFilter.addAction("IM_disconnect");	
		imEventReceiver=new IMEventReceiver(new ConnectingListener());
		context.registerReceiver(imEventReceiver, myIntentFilter);
	}
	
	private void checkNetWarn() {
		// With no network the pane shows the settings prompt and becomes clickable; otherwise it
		// is hidden and not clickable.
		if(!NetUtils.isNetworkAlive(context)){
			tv_warn.setText("世界上最遥远的距离是没有网，点击进入网络设置");
			ll_warn.setVisibility(View.VISIBLE);
			ll_warn.setClickable(true);
		}else{
			ll_warn.setVisibility(View.GONE);
			ll_warn.setClickable(false);
		}
	}
		
	/**
	 * On connect the pane is hidden. On disconnect the server message is shown only if the pane is
	 * hidden, so a no-network prompt already on screen is kept.
	 */
	private class ConnectingListener implements IMEventListener{
		@Override
		public void onIMConnect() {
			Log.i(TAG, "连接上服务器");
			if(ll_warn.getVisibility()==View.VISIBLE){
				ll_warn.setVisibility(View.GONE);
			}
		}
		@Override
		public void onIMDisconnect() {
			Log.i(TAG, "断开服务器");			
			if(ll_warn.getVisibility()==View.GONE){
				ll_warn.setVisibility(View.VISIBLE);
				tv_warn.setText("服务器距离太远，无法连接");
			}
		}
	}
}
