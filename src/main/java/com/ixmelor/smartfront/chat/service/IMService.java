/*
 * Runs the instant-messaging connection as an Android service and acts as the hub between the
 * SmackImpl singleton and the screens that bind to it. Binding or starting the service calls
 * connectAndLogin, which cancels any pending delayed disconnect and then either connects or logs
 * in with the stored uid and password. After login, LoginListener requests the unread count,
 * reports the login city and notifies the connect listener. Outgoing requests go through wrapper
 * methods that check the network and connection before delegating to SmackImpl. Results come back
 * through the public dispatch methods, which forward each one to a single SendPacketCallback slot,
 * some of them filtered by a conversation id. Incoming messages can also raise a system
 * notification, and onDestroy only schedules a disconnect rather than dropping the link at once.
 */
package com.ixmelor.smartfront.chat.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ixmelor.android.utils.AppUtils;
import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.SmartFront;
import com.ixmelor.smartfront.chat.activity.ChatActivity;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMLoginParket;
import com.ixmelor.smartfront.chat.smack.AddFriendResult;
import com.ixmelor.smartfront.chat.smack.AllUserConfigs;
import com.ixmelor.smartfront.chat.smack.ChatFile;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.ClubUser;
import com.ixmelor.smartfront.chat.smack.Content;
import com.ixmelor.smartfront.chat.smack.DiskFile;
import com.ixmelor.smartfront.chat.smack.IMBeKickListener;
import com.ixmelor.smartfront.chat.smack.IMConnectListener;
import com.ixmelor.smartfront.chat.smack.IMLoginListener;
import com.ixmelor.smartfront.chat.smack.MyChatException;
import com.ixmelor.smartfront.chat.smack.SmackImpl;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.ChatEmHelper;
import com.ixmelor.smartfront.chat.util.IMPreferencesUtil;
import com.ixmelor.smartfront.chat.util.IMSessionManager;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.FriendEvent;
import com.ixmelor.smartfront.login.QRLoginActivity;
import com.ixmelor.smartfront.main.MainActivity;
import com.ixmelor.smartfront.mqtt.MyMqttService;
import com.tencent.map.geolocation.TencentLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 即时通迅服务
 */
public class IMService extends IMBaseService{
	private static final String TAG = "即时通讯服务:";
	
	/**
	 * Message codes handled by uiHandler; the toast text travels in Message.obj.
	 */
	private static final int TELL_TOAST_SHORT = 1;
	private static final int TELL_TOAST_LONG = 2;
	
	/**
	 * Singleton obtained in onCreate; almost every method below null-checks it before use.
	 */
	private SmackImpl mSmackable;
	private ActivityManager mActivityManager;
	private String mPackageName;
	/**
	 * Shared instance from DisconnectRunnable.getInstance(): onDestroy arms it and connectAndLogin
	 * cancels it, so a new bind or start before it fires keeps the connection up.
	 */
	private DisconnectRunnable mDisconnectRunnable;
	/**
	 * Delay handed to startRunnable when the service is destroyed.
	 */
	private long DISCONNECT_DELAYED_TIME = 3000;

	/**
	 * Created without a Looper, so it binds to the thread that constructs the service, the main
	 * thread; notifications and killservice are posted through it.
	 */
	private Handler mMainHandler = new Handler();
	private IBinder mBinder = new IMBinder();
	
	private ChatActivity curChatActivity;
	/**
	 * Data strings of the intents currently bound; because it is a set, a string is kept once
	 * however many clients bind with it, and one matching unbind removes it.
	 */
	private HashSet<String> isBoundTo = new HashSet<String>();
	
	private String sessionId;
	private List<IMBeKickListener> kicklisteners = new ArrayList<IMBeKickListener>();
	
	/**
	 * Each slot holds at most one callback; setting a slot replaces the previous callback, and the
	 * remove methods clear the slot whoever registered it.
	 */
	private SendPacketCallback mChatCallback;
	private SendPacketCallback mRecentCallback;
	private SendPacketCallback mClubUserCallback;
	
	private IMConnectListener mConnectListener;
	
	private SendPacketCallback mMessageStatusChangeCallback;
	private SendPacketCallback mClubFilesCallback;
	private SendPacketCallback mDiskFilesCallback;
	private SendPacketCallback mSendPacketCallback;
	private String mSeviceId;
	
	/**
	 * Every hook is an empty default, so a screen overrides only the results it cares about;
	 * mCommid is the conversation or club id that several dispatch methods compare against before
	 * forwarding.
	 */
	public static abstract class SendPacketCallback{
		private String mCommid;
		
		/**
		 * Set this before registering the callback for chat, club users, club files or message
		 * status: those dispatches call getmCommid().equals(...), which throws
		 * NullPointerException on a null commid.
		 */
		public void setCommid(String commid){
			mCommid = commid;
		}
		
		public String getmCommid(){
			return mCommid;
		}
		
		public void modifyTopError(String errinfo){
			
		}
		
		public void clubUserArrive(List<ClubUser> users){
			
		}
		
		public void historyMessageArrive(List<ChatMessage> messages,int reqType){
			
		}
		
		public void newMessageArrive(ChatMessage message){
			
		}
		
		public void messageStatusChange(ChatMessage message){
			
		}
		
		public void unreadMsgCountArrive(){
			
		}
		
		public void chatFilesArrive(List<ChatFile> chatFiles){
			
		}
		
		public void chatFileSendStatusChange(ChatFile chatFile){
			
		}
		
		public void deleteClubFileRet(ChatFile chatFile, boolean isSuccess, String resultinfo){
			
		}
		
		public void diskFilesArrived(List<DiskFile> diskFiles){
			
		}
		
		public void diskFileSendStatusChanged(DiskFile diskFile){
			
		}
		
		public void addFriendRet(boolean isSuccess,List<AddFriendResult> addFriendResults){
			
		}
		
		public void anwserAddFriendRet(boolean isSuccess, String resultInfo){
			
		}
		
		public void deleteFriendRet(boolean isSuccess, String resultInfo){
			
		}
		
		public void addFriendRequestArrived(List<FriendEvent> events){
			
		}
		
		public void friendArrived(List<Employee> friends){
			
		}
		
		public void sendMsgError(String errorInfo, int errorCode){
			
		}
		
		public void modifyIconRet(boolean success, String info){
			
		}
	}
	
	@Override
	public void onCreate() {
		Log.i(TAG, "oncreat");
		super.onCreate();
		mSmackable = SmackImpl.getInstance(this);
		mActivityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		mPackageName = this.getPackageName();
		mDisconnectRunnable = DisconnectRunnable.getInstance();
		// When the delayed disconnect fires, it drops the IM connection and hands control to
		// MyMqttService.handAction.
		mDisconnectRunnable.setTimeUpListener(new DisconnectRunnable.TimeUpRunListener(){
			@Override
			public void run() {
				if(mSmackable !=null){
					mSmackable.disConnect();
					MyMqttService.handAction(IMService.this);
				}
			}
		});
		// Creation timestamp returned by getServiceId, so callers can tell one service instance
		// from another.
		mSeviceId = DateUtils.thisTime();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		String chatPartner = intent.getDataString();
		if (chatPartner != null) {
			isBoundTo.add(intent.getDataString());
			Log.v("IMService:", "onBind: " + intent.getDataString());
		}
		connectAndLogin();
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		Log.i(TAG, "onReBind");
		String dataString = intent.getDataString();
		if (dataString != null) {
			Log.v("IMService:", "onReBind: " + dataString);
			isBoundTo.add(intent.getDataString());
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		String chatPartner = intent.getDataString();
		Log.i(TAG, "onUnbind");
		if (chatPartner != null) {
			Log.v(TAG, "onUnbind: " + intent.getDataString());
			isBoundTo.remove(intent.getDataString());
		}
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		connectAndLogin();
		return START_NOT_STICKY;
	}

	/**
	 * Returns the service instance itself, so bound clients in the same process call its methods
	 * directly.
	 */
	public class IMBinder extends Binder {
		public IMService getService() {
			return IMService.this;
		}
	}

	/**
	 * The disconnect cancellation must come first, or a disconnect armed by an earlier onDestroy
	 * could tear down the link just established. If the link is up but not authenticated, the
	 * credentials are read from IMSessionManager on each call.
	 */
	public void connectAndLogin(){
		mDisconnectRunnable.removeRunnable();
		if (!isConnect()) {
			connectIMServer(true);
		} else {
			Log.i(TAG,"登陆状态：" + String.valueOf(isAuthenticated()));
			if (!isAuthenticated()) {
				String uid = IMSessionManager.getIMUid(this);
				String password = IMSessionManager.getIMPasswords(this);
				imLogin(uid, password);
			}
		}
	}
	
	public void disConnectToServer() {
		if (mSmackable != null) {
			mSmackable.disConnect();
		}
	}
	
	/**
	 * Schedules the disconnect through the shared DisconnectRunnable instead of disconnecting at
	 * once.
	 */
	public void onDestroy() {
		Log.v("IMService:", "onDestroy");
		Log.i(TAG, " IMService onDestroy time: " + DateUtils.thisTime());
		mDisconnectRunnable.startRunnable(DISCONNECT_DELAYED_TIME);
		super.onDestroy();
	}
	
	public void setBindChatActivity(ChatActivity activity){
		curChatActivity = activity;
	}
	
	public ChatActivity getBindChatActivity(){
		if(curChatActivity !=null){
			
		}
		return curChatActivity;
	}
	
	public void removeChatActivity(){
		curChatActivity = null;
	}
	
	/**
	 * Returns false when mSmackable is null; otherwise returns SmackImpl's own flag, logging it on
	 * the way.
	 */
	public boolean isAuthenticated() {
		Log.i(TAG, "mSmackable !=null ：" + String.valueOf((mSmackable !=null)));
		boolean isAuthed = false;
		if(mSmackable!=null){
			Log.i(TAG, " mSmackable.isAuthenticated() ：" + String.valueOf(mSmackable.isAuthenticated()));
			isAuthed = mSmackable.isAuthenticated();
		}
		return isAuthed;
	}
	
	/**
	 * Goes to the recent-conversations slot; modifyTop also calls this when it cannot send.
	 */
	public void modifyTopError(String errorInfo){
		if(mRecentCallback!=null){
			mRecentCallback.modifyTopError(errorInfo);
		}
	}
	
	public void unreadMsgCountArrive(){
		if(mRecentCallback!=null){
			mRecentCallback.unreadMsgCountArrive();
		}
	}
	
	/**
	 * Delivered only when the registered club matches: a callback with commid "c1" receives users
	 * for clubId "c1" and ignores "c2".
	 */
	public void clubUsersArrive(List<ClubUser> users,String clubId){
		if(mClubUserCallback!=null && mClubUserCallback.getmCommid().equals(clubId)){
			mClubUserCallback.clubUserArrive(users);
		}
	}
	
	public void historyMessageArrive(List<ChatMessage> messages, int reqType,String commid){
		if(mChatCallback!=null && mChatCallback.getmCommid().equals(commid)){
			mChatCallback.historyMessageArrive(messages,reqType);
		}
	}
	
	/**
	 * A callback with commid "u7" gets a message whose sender is "u7" (a private chat) or whose
	 * commid is "u7" (a group or other conversation); every other message is dropped.
	 */
	public void newMessageArrive(ChatMessage message){
		if(mChatCallback!=null 
				&& (mChatCallback.getmCommid().equals(message.getSender()) 
				|| mChatCallback.getmCommid().equals(message.getCommid()))){
			mChatCallback.newMessageArrive(message);
		}
	}
	
	/**
	 * Uses the same sender-or-commid match as newMessageArrive, but against the message-status
	 * slot.
	 */
	public void messageStatusChange(ChatMessage message){
		if(mMessageStatusChangeCallback!=null && (mMessageStatusChangeCallback.getmCommid().equals(message.getSender()) 
				|| mMessageStatusChangeCallback.getmCommid().equals(message.getCommid()))){
			mMessageStatusChangeCallback.messageStatusChange(message);
		}
	}
	
	public void chatFilesArrive(List<ChatFile> chatFiles,String clubId){
		if(mClubFilesCallback!=null && mClubFilesCallback.getmCommid().equals(clubId)){
			mClubFilesCallback.chatFilesArrive(chatFiles);
		}
	}
	
	/**
	 * Unlike chatFilesArrive, this has no club filter: any registered club-files callback receives
	 * every status change.
	 */
	public void chatFileSnedStatusChange(ChatFile chatFile){
		if(mClubFilesCallback!=null){
			mClubFilesCallback.chatFileSendStatusChange(chatFile);
		}
	}
	
	public void deleteClubFileRet(ChatFile chatFile,boolean isSuccess,String resultInfo){
		if(mClubFilesCallback!=null){
			mClubFilesCallback.deleteClubFileRet(chatFile,isSuccess,resultInfo);
		}
	}
	
	public void diskFilesArrived(List<DiskFile> diskFiles){
		if(mDiskFilesCallback!=null){
			mDiskFilesCallback.diskFilesArrived(diskFiles);
		}
	}
	
	public void diskFileSendStatusChanged(DiskFile diskFile){
		if(mDiskFilesCallback!=null){
			mDiskFilesCallback.diskFileSendStatusChanged(diskFile);
		}
	}
	
	public void addFriendRet(boolean isSuccess,List<AddFriendResult> addFriendResults){
		if(mSendPacketCallback!=null){
			mSendPacketCallback.addFriendRet(isSuccess,addFriendResults);
		}
	}
	
	public void anwserAddFriendRet(boolean isSuccess, String resultInfo){
		if(mSendPacketCallback!=null){
			mSendPacketCallback.anwserAddFriendRet(isSuccess,resultInfo);
		}
	}
	
	public void deleteFriendRet(boolean isSuccess, String resultInfo){
		if(mSendPacketCallback!=null){
			mSendPacketCallback.deleteFriendRet(isSuccess,resultInfo);
		}
	}
	
	public void addFriendRequestArrived(List<FriendEvent> events){
		if(mSendPacketCallback!=null){
			mSendPacketCallback.addFriendRequestArrived(events);
		}
	}
	
	public void friendArrived(List<Employee> friends){
		if(mSendPacketCallback!=null){
			mSendPacketCallback.friendArrived(friends);
		}
	}
	
	/**
	 * Send errors go to the message-status slot with no commid filter.
	 */
	public void sendMsgError(String errorInfo, int errorCode){
		if(mMessageStatusChangeCallback!=null){
			mMessageStatusChangeCallback.sendMsgError(errorInfo,errorCode);
		}
	}
	
	public void modifyIconRet(boolean success, String info){
		if(mSendPacketCallback!=null){
			mSendPacketCallback.modifyIconRet(success,info);
		}
	}
	
	/**
	 * Listeners are told only if the session is no longer authenticated. The list is iterated
	 * directly, so a listener must not add or remove listeners from inside beKick().
	 */
	public void beKick() {
		if(!isAuthenticated()){
			for(IMBeKickListener listener:kicklisteners){
				listener.beKick();
			}
		}
	}

	public void addKickListener(IMBeKickListener listener) {
		if(kicklisteners!=null){
			kicklisteners.add(listener);
		}
	}

	public void removeKicklistener(IMBeKickListener listener) {
		if(kicklisteners!=null && kicklisteners.contains(listener)){
			kicklisteners.remove(listener);
		}
	}

	public boolean isConnect() {
		if(mSmackable !=null){
			return mSmackable.isConnect();
		}else{
			return false;
		}
	}

	/**
	 * Returns false when mSmackable is null and also queues a short "service error" toast through
	 * uiHandler.
	 */
	private boolean isIMConnect() {
		boolean isConnect = false;
		if (mSmackable != null) {
			isConnect = mSmackable.isConnect();
		} else {
			uiHandler.sendMessage(uiHandler.obtainMessage(TELL_TOAST_SHORT,"通讯服务发生异常"));
		}
		return isConnect;
	}

	/**
	 * Asks SmackImpl to connect and passes true; does nothing when mSmackable is null.
	 */
	public void connectIMServer(boolean isdoLogin) {
		if (mSmackable != null) {
			mSmackable.connectToServer(true);
		}
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * 获取即时通讯session
	 */
	public String getSessionId() {
		// Reads the stored session on each call, so the request wrappers always send the latest
		// session.
		return IMSessionManager.getIMSession(this);
	}

	/**
	 * 即时通讯登陆
	 */
	public void imLogin(String uid, String password) {
		// The device LogoInfo is serialized to JSON with fastjson and sent along with the
		// credentials. A fresh LoginListener is registered before login so that success reaches
		// this service. MyChatException is only printed, so the caller gets no failure signal.
		try {
			IMLoginParket.LogoInfo logoInfo = new IMLoginParket.LogoInfo(this);
			String logoinfo = JSON.toJSONString(logoInfo);
			mSmackable.setLoginListener(new LoginListener());
			mSmackable.login(uid, password, logoinfo);
		} catch (MyChatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 退出登录
	 */
	public void imLogout() {
		if (mSmackable != null) {
			mSmackable.logout(IMSessionManager.getIMUid(this), getSessionId());
		}
	}

	/**
	 * On success, reads the uid and session again from IMSessionManager and fires the unread-count
	 * request and the login-city report before notifying mConnectListener.
	 */
	private class LoginListener implements IMLoginListener{
		@Override
		public void afterIMLogonSuccess() {
			String uid = IMSessionManager.getIMUid(IMService.this);
			String sessionId = IMSessionManager.getIMSession(IMService.this);
			sendRequestForUnreadMsgCount(uid, sessionId);
			sendLoginCity(uid, sessionId);
			if(mConnectListener!=null){
				mConnectListener.onConnection();
			}
		}
	}
	
	/**
	 * Handles one pushed message: it intercepts event "102", stores the message through SmackImpl,
	 * then builds a notification title and text and posts a notification when the app is hidden.
	 */
	public void imNewMessage(final ChatMessage message) {
		if (ChatMessage.ContentType.EVENT.equals(message.getContentType())){
			List<Content> contents = message.getContents();
			if (contents.size()>0){
				Content content = contents.get(0);
				// For event "102" the first content carries object_id and login_type for
				// QRLoginActivity. The screen opens only with the app in front and the screen on,
				// and the event always returns early, so it is neither stored nor notified.
				if("102".equals(content.event_id)){
					if(isAppOnForeground() && !MyMqttService.isScreenOff){
						QRLoginActivity.handActionClearTop(IMService.this,content.object_id,content.login_type);
					}
					return;
				}
			}
		}
		if (mSmackable != null){
			mSmackable.receiveNewMessage(message);
		}

		// Holds the chat-type code, not a boolean: GroupChat, Chat or any other type.
		final int isGroup = message.getChatType();
		final String commId = message.getCommid();
		String senderName = message.getSenderName();

		String commName;
		if (isGroup == ChatMessage.ChatType.GroupChat.getDes()){
			// Title rule: group uses the club name from the local DB, private uses the sender
			// name, and any other type uses the app name looked up by commId.
			commName = ChatDBHelper.getInstant(IMService.this).getClubNameByClubId(commId);
		} else if (isGroup == ChatMessage.ChatType.Chat.getDes()){
			commName = senderName;
		} else {
			commName = ChatDBHelper.getInstant(IMService.this).getAppNameByUid(commId);
		}

		//非私聊消息按用户设置决定是否通知
		boolean showNotifyBySetting = true;
		// With no AllUserConfigs instance loaded, non-private messages keep the default of
		// notifying.
		if (isGroup != ChatMessage.ChatType.Chat.getDes() && AllUserConfigs.INSTANCE != null) {
			String setting = AllUserConfigs.INSTANCE.getSetting(commId);
			if (!"default".equals(setting)){
				showNotifyBySetting = false;
			}
		}

		// Order matters: a single content's title replaces the raw content, then a file, image,
		// voice or location type replaces either with a fixed placeholder.
		String text = message.getContent();
		Content content = message.getsingleContent();
		if (content != null) {
			text = content.title;
		}
		if (ChatMessage.ContentType.FILE.equals(message.getContentType())){
			text = "[文件]";
		} else if (ChatMessage.ContentType.IMG.equals(message.getContentType())){
			text = "[图片]";
		} else if (ChatMessage.ContentType.VOICE.equals(message.getContentType())){
			text = "[语音]";
		} else if (ChatMessage.ContentType.LOCATION.equals(message.getContentType())){
			text = "[位置]";
		} else {
			//处理普通消息本地表情显示
			text = ChatEmHelper.subFrontSet(text);
			text = ChatEmHelper.convertConverPicStr(text);
		}

		// Group text is prefixed with the sender, e.g. sender "Li" and text "hi" give "Li:hi".
		if (isGroup == ChatMessage.ChatType.GroupChat.getDes()){
			text = senderName + ":" + text;
		}

		final String notifyTitle = commName;
		final String contentText = text;

		// Messages this user sent (direction SEND) never notify.
		boolean isRecive = message.getDirect() != ChatMessage.Direct.SEND.getDes();
		// Example: app in the background, received group message, setting "default" gives true;
		// the same message with the app in front and the screen on gives false.
		final boolean isShowNotify = (!isAppOnForeground() || MyMqttService.isScreenOff) && isRecive && showNotifyBySetting;

		// The notification is raised from the main thread through mMainHandler.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(isShowNotify){
					notifyClient(commId,notifyTitle,contentText,isGroup,isShowNotify);
				}

			}
		});
	}

	/**
	 * Unlike the request wrappers below, the sends here and in the pic/file variants are not gated
	 * on the checks' results; SmackImpl receives the message as long as it exists.
	 */
	public void imSendMessage(ChatMessage message) {
		if (mSmackable != null) {
			checkNet();
			isIMConnect();
			mSmackable.sendMessage(message);
		}
	}

	public void imSendPicMessage(String uid, String sessionId,ChatMessage message,String uuid) {
		if (mSmackable != null) {
			checkNet();
			isIMConnect();
			// The session sent is the one from getSessionId(), not the sessionId argument.
			mSmackable.sendPicMessage(uid, getSessionId(), message,uuid);
		}
	}

	public void imSendFileMessage(String uid, String sessionId,ChatMessage message,String uuid) {
		if (mSmackable != null) {
			checkNet();
			isIMConnect();
			mSmackable.sendFileMessage(uid, getSessionId(), message,uuid);
		}
	}
	
	/**
	 * Request pattern: checkNet runs first and short-circuits, so when offline isIMConnect is not
	 * reached and no toast is raised. When any check fails, the request is silently skipped.
	 */
	public void sendRequestForClubList(String uid, String sessionId){
		if(checkNet() && isIMConnect() && mSmackable!=null){
			mSmackable.sendClubListRequest(uid, getSessionId());
		}
	}
	
	public void sendRequestForUnreadMsgCount(String uid, String sessionId){
		if(checkNet() && isIMConnect() && mSmackable!=null){
			mSmackable.sendUserUnreadMsgCountRequest(uid, getSessionId());
		}
	}
	
	public void sendRequestForGetHistoryMsg(String uid,String sessionId,String oppsiteId,
			String maxId,String minId,int isGroupChat,int reqType){
		if(checkNet() && isIMConnect() && mSmackable!=null){
			mSmackable.sendRequestHistory(uid,getSessionId() , oppsiteId, maxId, minId, isGroupChat, reqType);
		}
	}
	
	public void sendRequestForClubMemberList(String uid, String sessionId,String clubId){
		if(checkNet() && isIMConnect() && mSmackable!=null){
			mSmackable.sendClubMemberListRequest(uid, getSessionId(), clubId);
		}
	}
	
	public void sendRequestForUsersInfoList(String uid, String sessionId){
		if(checkNet() && isIMConnect() && mSmackable!=null){
			mSmackable.sendUsersInfoRequest(uid, getSessionId());
		}
	}
	
	public void sendRequsetForUserInfo(String uid,String sessionId,String oppsiteId){
		if(checkNet() && isIMConnect() && mSmackable!=null){
			mSmackable.sendUserInfoRequest(uid, getSessionId(), oppsiteId);
		}
	}
	
	public void sendRequestOtherLoginCity(String uid,String sessionId,String oppsiteId){
		if(checkNet() && isIMConnect() && mSmackable!=null){
			mSmackable.getOtherLoginCity(uid, getSessionId(), oppsiteId);
		}
	}
	
	/**
	 * Asynchronous. The location listener is registered with the application first, then the
	 * REQUEST_LOCATION broadcast asks for a fix. The callback falls back to "未知位置" for a null
	 * location or a blank city before sending.
	 */
	public void sendLoginCity(final String uid, final String sessionId){
		SmartFront application = (SmartFront) getApplication();
		application.requestLocation(new SmartFront.LocationChangedListener() {
			@Override
			public void onLocationChanged(TencentLocation location) {
				String city = "未知位置";
				if(location!=null){
					city = location.getCity();
				}
				if(!StringUtils.hasText(city)){
					city = "未知位置";
				}
				sendLoginCity(uid, sessionId, city);
			}
		});
		Intent intent = new Intent("com.ixmelor.smartfront.REQUEST_LOCATION");
		sendBroadcast(intent);
	}
	
	/**
	 * Removes every "市" from the city name, e.g. "深圳市" becomes "深圳". Unlike the other wrappers, it
	 * sends the sessionId it was given.
	 */
	public void sendLoginCity(String uid, String sessionId, String city){
		if(StringUtils.hasText(city)){
			city = city.replace("市", "");
			if(checkNet() && isIMConnect() && mSmackable!=null){
				mSmackable.sendLoginCity(uid, sessionId,city);
			}
		}
	}
	
	/**
	 * On a failed check the caller learns of it through modifyTopError on the recent-conversations
	 * slot.
	 */
	public void modifyTop(String uid,String sessionId,String topId,int topType,boolean set){
		if(checkNet() && isIMConnect() && mSmackable!=null){
			mSmackable.modifyTop(uid, getSessionId(), topId, topType,set);
		}else{
			modifyTopError("服务器无法连接");
		}
	}
	
	public void getUserConfig(String uid, String sessionId){
		if(checkNet() && isIMConnect() && mSmackable!=null){
			mSmackable.getUserConfig(uid, getSessionId());
		}
	}
	
	/**
	 * Sends the session it was given, not getSessionId().
	 */
	public void queryChatFile(String clubId,String uid,String sesstionId){
		if(checkNet() && isIMConnect() && mSmackable!=null){
			mSmackable.getClunFiles(uid, sesstionId, clubId);
		}
	}
	
	public void uploadChatFile(String clubId,String uid,String sessionId, ChatFile chatFile){
		if (mSmackable != null) {
			checkNet();
			isIMConnect();
			mSmackable.uploadChatClubFile(uid, sessionId, clubId, chatFile);
		}
	}
	
	public void addFriend(String sessionId, String uid, List<String> addUids){
		if(checkNet() && isIMConnect() && mSmackable!=null){
			mSmackable.addFriend(sessionId, uid, addUids);
		}else{
			// On a failed check the send-packet slot receives isSuccess false with a null result
			// list.
			addFriendRet(false,null);
		}
	}
	
	public void answerAddFriend(String sessionId, String uid, String addUid,String answer,String record){
		if(checkNet() && isIMConnect() && mSmackable!=null){
			// SmackImpl takes answer before addUid, the reverse of this method's parameter order.
			mSmackable.answerAddFriend(sessionId, uid, answer, addUid, record);
		}else{
			anwserAddFriendRet(false,"服务器无法连接");
		}
	}
	
	/**
	 * This and the file, disk and icon methods below forward to SmackImpl whatever checkNet and
	 * isIMConnect return.
	 */
	public void deleteFriend(String sessionId, String uid, List<String> deleteUids){
		if (mSmackable != null) {
			checkNet();
			isIMConnect();
			mSmackable.deleteFriend(sessionId, uid, deleteUids);
		}
	}
	
	public void getAddFriendReq(String sessionId, String uid,int pageId,int pageMax){
		if (mSmackable != null) {
			checkNet();
			isIMConnect();
			mSmackable.getAddFriendReq(sessionId, uid, pageId, pageMax);
		}
	}
	
	public void getFriend(String sessionId, String uid,String getType,String key){
		if (mSmackable != null) {
			checkNet();
			isIMConnect();
			mSmackable.getFriend(sessionId, uid,getType,key);
		}
	}
	
	public void getClubFile(String clubId, String uid,String sessionId,String fileId){
		if (mSmackable != null) {
			checkNet();
			isIMConnect();
			mSmackable.getClubFile(uid, sessionId, clubId, fileId);
		}
	}
	
	public void deleteClubFile(String uid,String sessionId,String clubId,ChatFile chatFile){
		if (mSmackable != null) {
			checkNet();
			isIMConnect();
			mSmackable.deleteClubFile(uid,sessionId,clubId,chatFile);
		}
	}
	
	public void manageMyDisk(String uid, String sessionId,DiskFile diskFile){
		if (mSmackable != null) {
			checkNet();
			isIMConnect();
			mSmackable.manageMyDisk(uid,sessionId,diskFile);
		}
	}
	
	public void queryPFile(String sessionId, String uid,String getType,String getId,int pageId,int pageMax,String orderBy,String orderType){
		if (mSmackable != null) {
			checkNet();
			isIMConnect();
			mSmackable.queryPFile(sessionId, uid,getType,getId,pageId,pageMax,orderBy,orderType);
		}
	}
	
	public void modifyIcon(String sessionId, String uid,String path,String uuid){
		if (mSmackable != null) {
			checkNet();
			isIMConnect();
			mSmackable.modifyIcon(uid, sessionId, path,uuid);
		}
	}
	
	/**
	 * True only when the top task's package is this app and AppUtils also reports the process in
	 * front; an empty or null task list gives false.
	 */
	public boolean isAppOnForeground() {
		List<ActivityManager.RunningTaskInfo> taskInfos = mActivityManager.getRunningTasks(1);
		if(taskInfos!=null && taskInfos.size()>0){
			return TextUtils.equals(getPackageName(), taskInfos.get(0).topActivity.getPackageName())
					&& AppUtils.isProcessInFront(mActivityManager);
		}
		return false;
	}
	
	/**
	 * Removes any pending copy of itself first. In the background it shows the foreground-service
	 * notification; in front, stopForeground(true) also removes that notification. Exceptions are
	 * only printed.
	 */
	Runnable monitorStatus = new Runnable(){
		@Override
		public void run() {
			try{
				Log.i(TAG, "monitorStatus is running... "+mPackageName);
				mMainHandler.removeCallbacks(monitorStatus);
				if(!isAppOnForeground()){
					Log.i(TAG, "app run in background...");					
					updateServiceNotification("即时通讯正在后台运行");
				}else{
					IMService.this.stopForeground(true);
				}
			}catch(Exception e){
				e.printStackTrace();
			}			
		}		
	};
	
	Runnable killservice = new Runnable(){
		@Override
		public void run() {
			mSmackable.disConnect();
		}		
	};
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) public void updateServiceNotification(String message){
		// When the "foregroundService" preference is false, no notification is shown and the
		// service is not promoted; the preference defaults to true.
		boolean foregroundService= IMPreferencesUtil.getInstance(IMService.this).getPreferences().getBoolean("foregroundService", true);
		if (!foregroundService) {
			return;
		}
		String tickerText = IMPreferencesUtil.getInstance(IMService.this).getPreferences().getString("集成平台", "集成平台");
		String contentTitle = tickerText;
		String contentText = message;
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses and updates one PendingIntent, whose tap
		// opens MainActivity with CLEAR_TOP.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
		Notification.Builder serviceNotificationBuilder = new Notification.Builder(this)
												.setSmallIcon(R.drawable.launcher)
												.setContentTitle(contentTitle)
												.setContentText(contentText)
												.setTicker(tickerText)
												.setContentIntent(contentIntent);

		
		Notification notification = null;
		// build() exists from API 16; older releases use getNotification().
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
			notification = serviceNotificationBuilder.build();
		}else{
			notification = serviceNotificationBuilder.getNotification();
		}
		// Assignment, not OR: this replaces any flags the builder set with FLAG_AUTO_CANCEL alone.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// SERVICE_NOTIFICATION comes from IMBaseService; reusing the same id updates the existing
		// notification in place.
		startForeground(SERVICE_NOTIFICATION, notification);
	}
	
	private Thread stopServerThread;

	/**
	 * The loop polls every second. When the app leaves the front or the screen turns off, it posts
	 * killservice once with a delay of 180000 ms, three minutes. When the app returns, it cancels
	 * that post. An interrupted sleep is printed and the loop continues.
	 */
	private void initStopThread() {
		stopServerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(true){
					if (!isAppOnForeground() || MyMqttService.isScreenOff) {
						if(!isKillActionRun){
							mMainHandler.postDelayed(killservice,180000);
							Log.i(TAG,"killServer startTime:"+DateUtils.thisTime());
							isKillActionRun = true;
						}
					}else{
						if(isKillActionRun){
							mMainHandler.removeCallbacks(killservice);
							Log.i(TAG,"killServer removeTime:"+DateUtils.thisTime());
							isKillActionRun = false;
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Guards against posting killservice more than once per background period; only the stop
	 * thread reads and writes it.
	 */
	private boolean isKillActionRun = false;
	
	private boolean checkNet() {
		return NetUtils.isNetworkAlive(this);
	}
	
	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	private void showLongToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Created on the service's construction thread, so tellShowToast and tellShowLongToast can be
	 * called from any thread and the toast still appears on that thread.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case TELL_TOAST_SHORT:
				showToast((String) msg.obj);
				break;

				case TELL_TOAST_LONG:
				showLongToast((String) msg.obj);
				break;

				default:
				break;

			}

			super.handleMessage(msg);
		}

	};

	public void tellShowLongToast(String text) {
		uiHandler.sendMessage(uiHandler.obtainMessage(TELL_TOAST_LONG, text));
	}

	public void tellShowToast(String text) {
		uiHandler.sendMessage(uiHandler.obtainMessage(TELL_TOAST_SHORT, text));
	}
	
	public String getServiceId(){
		return mSeviceId;
	}
	
	/**
	 * Replaces any chat callback already set; removeChatSendPacketCallback clears the slot even if
	 * a newer screen has since registered its own.
	 */
	public void setChatSendPacketCallback(SendPacketCallback mCallback){
		mChatCallback = mCallback;
	}
	
	public void removeChatSendPacketCallback(){
		mChatCallback = null;
	}
	
	public void setRecentCallback(SendPacketCallback callback){
		mRecentCallback = callback;
	}
	
	public SendPacketCallback getChatCallback(){
		return mChatCallback;
	}
	
	public SendPacketCallback getRecnetCallback(){
		return mRecentCallback;
	}
	
	public void removeRencentCallback(){
		mRecentCallback = null;
	}
	
	public void setClubCallback(SendPacketCallback callback){
		mClubUserCallback = callback;
	}
	
	public SendPacketCallback getClubCallback(){
		return mClubUserCallback;
	}
	
	public void removeClubCallback(){
		mClubUserCallback = null;
	}

	public IMConnectListener getConnectListener() {
		return mConnectListener;
	}

	public void setConnectListener(IMConnectListener mConnectListener) {
		this.mConnectListener = mConnectListener;
	}

	public SendPacketCallback getMessageStatusChangeCallback() {
		return mMessageStatusChangeCallback;
	}

	public void setMessageStatusChangeCallback(
			SendPacketCallback mMessageStatusChangeCallback) {
		this.mMessageStatusChangeCallback = mMessageStatusChangeCallback;
	}
	
	public void removeMessageStatusChangeCallback(){
		mMessageStatusChangeCallback = null;
	}

	public SendPacketCallback getClubFilesCallback() {
		return mClubFilesCallback;
	}

	public void setClubFilesCallback(SendPacketCallback clubFilesCallback) {
		this.mClubFilesCallback = clubFilesCallback;
	}
	
	public void removeClubFilesCallback(){
		mClubFilesCallback = null;
	}

	public SendPacketCallback getDiskFilesCallback() {
		return mDiskFilesCallback;
	}

	public void setDiskFilesCallback(SendPacketCallback diskFilesCallback) {
		this.mDiskFilesCallback = diskFilesCallback;
	}
	
	public void removeDiskFilesCallback(){
		mDiskFilesCallback = null;
	}

	public SendPacketCallback getSendPacketCallback() {
		return mSendPacketCallback;
	}

	/**
	 * The send-packet slot receives the friend results, friend requests, friend lists and
	 * icon-change results.
	 */
	public void setSendPacketCallback(SendPacketCallback sendPacketCallback) {
		this.mSendPacketCallback = sendPacketCallback;
	}
	
	public void removeSendPacketCallback(){
		mSendPacketCallback = null;
	}

}
