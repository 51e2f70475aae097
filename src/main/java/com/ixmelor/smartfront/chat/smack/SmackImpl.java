/*
 * Runs the client side of an instant-messaging session over a single IMConnection socket, keeping
 * a local ChatDBHelper database and an IMService in step with the server. Outgoing calls build an
 * IMParket subclass and send it. Some of them also record the packet under its index in a pending
 * map and start a 6-second Timer task; that task reports failure only if the index is still
 * pending when it fires. Every incoming packet goes to ReceiveListener.onReceivePacket, which
 * branches first on result code and then on the business name. It joins replies that come in
 * several packets, and at the end it clears the packet's index from all four pending maps. Login
 * runs through connectToServer, MConnectionListener.onConnection and the MLoginRet reply, and
 * isAuthenticated becomes true only in confirmLogin.
 */
package com.ixmelor.smartfront.chat.smack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.android.utils.PreferenceUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMAddFriendParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMAnswerAddFriendParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMChatParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMChatRetParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMDelFriendParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMGetAddFriendREQParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMGetClubFileParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMGetFriendParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMGetOtherLoginLocationParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMGetUserConfig;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMLoginParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMLogoutParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMMDelClubFileParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMMQueryClubFile;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMMTransClubFileParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMMgrPFileParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMModifyIconParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMModifyTopParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMQueryPFileParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMReqClubListParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMReqClubMebLsitParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMReqHistoryMsgParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMReqUnreadMsgCountParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMReqUsersInfoParket;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMSendLoginLocationParket;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.chat.socket.IMConnection;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.IMFileManager;
import com.ixmelor.smartfront.chat.util.IMFileOperationCallback;
import com.ixmelor.smartfront.chat.util.IMPreferencesUtil;
import com.ixmelor.smartfront.chat.util.IMSessionManager;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.FriendEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.math.RandomUtils;

/**
 * The instance is meant to be reached through getInstance, so the connection, the receive listener
 * and the pending maps are shared by all callers.
 */
public class SmackImpl implements Smack {
	
	// 返回结果
	public static final String BUSINESS_LOGIN = "MLoginRet";	//登陆返回
	/**
	 * Business names compared with IMRecEntity.getBusiness() in onReceivePacket. Each "A" variant
	 * goes to the same success handler as its base name, but in the no-data and default branches
	 * only MGetMsgARet calls historyMessageArrive with an empty result.
	 */
	public static final String BUSINESS_GETUNREADMSGCOUNT = "MGetMsgCountRet";	//未读消息数返回
	public static final String BUSINESS_GETUNREADMSGCOUNTA = "MGetMsgCountARet";
	public static final String BUSINESS_GETHISTORYMSG = "MGetMsgRet";		//历史消息返回
	public static final String BUSINESS_GETHISTORYMSGA = "MGetMsgARet";		//历史消息返回A
	/**
	 * SendMsg and SendTMsg both go to handleSingleMsgReceive, where SendTMsg turns the chat type
	 * into an app or service-number chat. SendGMsg goes to handleGroupMsgReceive.
	 */
	public static final String BUSINESS_GETMSG = "SendMsg";		//聊天消息返回
	public static final String BUSINESS_GETGMSG = "SendGMsg";		//聊天消息返回
	public static final String BUSINESS_GETTMSG = "SendTMsg";		//聊天消息返回
	/**
	 * In the receive path these names are read-state pushes from the user's other clients, and
	 * each one clears a conversation's unread count. The same strings are also the receipt types
	 * that sendMsgRet sends for received messages.
	 */
	public static final String BUSSNESS_SENDMSGRET = "SendMsgRet";	//发消息执行反馈
	public static final String BUSSNESS_SENDSMSGRET = "SendSMsgRet";
	public static final String BUSSNESS_SENDGMSGRET = "SendGMsgRet";
	public static final String BUSSNESS_SENDTMSGRET = "SendTMsgRet";
	/**
	 * Server receipts for this client's own outgoing chat messages. On success all three go to
	 * handleSendMsgRetReceive; on the 121 permission code only MSendMsgRet is handled.
	 */
	public static final String BUSINESS_MSGSEND = "MSendMsgRet";
	public static final String BUSINESS_MSGGSEND = "MSendGMsgRet";
	public static final String BUSINESS_MSGTSEND = "MSendTMsgRet";
	public static final String BUSINESS_GETCLUBMEMBERRET = "MGetClubUserRet";
	public static final String BUSINESS_GETCLUBINFO = "MGetClubInfoRet";
	
	//获取用户信息
	public static final String BUSSNESS_MGETUSERINFORET = "MGetUserInfoRet";	
	//修改用户设置
	public static final String BUSSNESS_MMODIFYTOPRET = "MModifyTopRet";	
	public static final String BUSSNESS_MGETUSERCONFIGRET = "MGetUserConfigRet";
	public static final String BUSSNESS_SETUSERCONFIG = "SetUserConfig";
	public static final String BUSSNESS_MQUERYCLUBFILERET = "MQueryClubFileRet";
	public static final String BUSSNESS_MTRANSCLUBFILERET = "MTransClubFileRet";
	public static final String BUSSNESS_MDELCLUBFILERET = "MDelClubFileRet";
	public static final String BUSSNESS_MMGPFILERET = "MMgrPFileRet";
	public static final String BUSSNESS_MQUERYPFILERET = "MQueryPFileRet";
	public static final String BUSSNESS_MAddFriendRet = "MAddFriendRet";
	public static final String BUSSNESS_MAnswerAddFriendRet = "MAnswerAddFriendRet";
	public static final String BUSSNESS_MDelFriendRet = "MDelFriendRet";
	public static final String BUSSNESS_MGetAddFriendREQRet = "MGetAddFriendREQRet";
	public static final String BUSSNESS_MGetFriendRet = "MGetFriendRet";
	//头像修改
	public static final String BUSSNESS_MModifyIconRet = "MModifyIconRet";
	
	// 文件上传完毕存储
	public static Map<String,ChatFile> uploadFileQunee = Collections.synchronizedMap(new HashMap<String,ChatFile>());
	// 删除群文件队列
	public static Map<String,ChatFile> deleteClubFileQunee = Collections.synchronizedMap(new HashMap<String,ChatFile>());
	// 文件管理队列
	public static Map<String,DiskFile> diskFileQunee = Collections.synchronizedMap(new HashMap<String,DiskFile>());
	
	/**
	 * confirmLogin treats any result code other than this one as a failed login and throws.
	 */
	private static final int RESULTSUCCESS = 0;
	/**
	 * The only message kind that uihandler acts on; its obj must be the toast text as a String.
	 */
	private static final int TELL_SHOWTOAST = 1;

	/**
	 * Key under which saveSessionId stores the login session id in the IM preferences.
	 */
	public static final String STOREKEY_CHAT_SESSIONID = "chat_sessionId";
	
	private static final String TAG = "SmackImpl";
	/**
	 * Maps the random index of a history request to its reqType as a string.
	 * handleHistoryMsgReceive reads the entry and removes it once every part of the matching reply
	 * has arrived, and uses 0 when no entry exists.
	 */
	private Map<String, String> indexMap = Collections.synchronizedMap(new HashMap<String, String>());
	private IMConnection mConnection;
	private IMLoginListener loginListener;
	/**
	 * Cleared on an invalid-session or logged-in-elsewhere reply. MConnectionListener reads it on
	 * each connect to choose between a full login and only resending the login city.
	 */
	private boolean isAuthenticated = false;     //是否经过身份验证。
	private IMService mService;
	private ChatDBHelper dbHelper;
	private Context mContext;
	/**
	 * 6000 ms. Every timeout task scheduled in this class waits this long after its packet is
	 * sent.
	 */
	private final int SENDTIMEOUT = 1000 * 6; //发送超时时间
	/**
	 * Pending request packets keyed by index string. An entry leaves either when onReceivePacket
	 * finishes with a reply carrying that index or when its timeout task fires, and the timeout
	 * reports failure only if the entry is still present.
	 */
	private Map<String,IMParket> messageQunee = Collections.synchronizedMap(new HashMap<String, IMParket>());
	/**
	 * A daemon Timer, so its single background thread runs every timeout task in turn and does not
	 * keep the process alive. The tasks therefore run off the UI thread.
	 */
	Timer timer = new Timer(true);
	
	public static SmackImpl INSTANCE;
	
	/**
	 * Builds the instance on the first call. Later calls only swap in the new service, so the
	 * IMConnection and ReceiveListener made by the first constructor stay in use.
	 */
	public static SmackImpl getInstance(IMService service) {
		if (INSTANCE == null) {
			INSTANCE = new SmackImpl(service);
		} else {
			INSTANCE.setIMService(service);
		}
		return INSTANCE;
	}
	
	public void setIMService(IMService service) {
		mService = service;
	}
	
	public void setLoginListener(IMLoginListener l) {
		loginListener = l;
	}

	/**
	 * The service is both the Context and the callback target. IMConnection.getInstance receives a
	 * new ReceiveListener, and that listener becomes the single entry point for incoming packets.
	 */
	public SmackImpl(IMService service) {
		super();
		this.mContext = service;
		this.mService = service;
		dbHelper = ChatDBHelper.getInstant(mContext);
		mConnection = IMConnection.getInstance(mContext, new ReceiveListener());
	}
	/**
	 * 登陆IM服务器
	 * 已连接时向服务器发送登陆请求，否则先连接服务器
	 * <b>isAuthenticated标记为True只能在登陆确认之后</b>
	 */
	@Override
	public boolean login(String account, String password,String logoinfo)throws MyChatException {
		// Always returns false. The real result comes back later as MLoginRet through
		// handleLoginReceive. When the socket is down it only starts a connection, and
		// MConnectionListener then logs in with the uid and password stored in IMSessionManager,
		// not with these arguments, so logoinfo is not used on that path.
		IMParket imparket = new IMLoginParket(account, password, logoinfo);
		if (mConnection.isConnected()) {
			Log.d(TAG, "发送登陆请求");
			mConnection.sendPacket(imparket);
		} else {
			connectToServer(true);
		}
		return false;
	}
	
	public void connectToServer(boolean isDoLogin) {
		// With isDoLogin set, the installed MConnectionListener runs the login or session resume
		// as soon as the socket connects. Without it, whichever connect listener was set before
		// stays in place.
		if (isDoLogin) {
			mConnection.setConnecterListener(new MConnectionListener(IMSessionManager.getIMUid(mContext), 
					IMSessionManager.getIMPasswords(mContext)));
		}
		// firstConnect runs on a new thread so the caller does not wait for the socket to connect.
		final Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				mConnection.firstConnect();
			}
		});
		mThread.start();
	}
	
	public boolean isConnect() {
		// Reports false when no connection object exists, instead of throwing.
		if (mConnection != null) {
			return mConnection.isConnected();
		} 
		return false;
	}

	public void disConnect() {
		mConnection.disconnect();
	}
	
	/**
	 * 确认登陆服务器结果
	 * @param entity
	 * @throws MyChatException 
	 */
	public void confirmLogin(IMRecEntity entity) throws MyChatException {
		// A failed login throws with the server's result text and leaves isAuthenticated as it
		// was. On success the session id is stored first, then handed to the service, and only
		// then is the session flagged as authenticated.
		if (entity.getResultCode() != RESULTSUCCESS) {
			String msg = entity.getResultInfo();
			throw new MyChatException(msg);
		}
		String sessionId = entity.getSessionId();
		saveSessionId(sessionId);
		Log.d("确认登陆状态：", "写入sessionId");
		mService.setSessionId(sessionId);
		isAuthenticated = true;
		Log.d("确认登陆状态：", "登陆成功");
	}
	
	/**
	 * 退出
	 */
	public boolean logout(String username, String sessionID) {
		// Sends the logout packet only while connected and always returns false. It does not clear
		// isAuthenticated or the stored session id.
		IMParket imparket = new IMLogoutParket(username, sessionID);
		if (mConnection.isConnected()) {
			Log.d(TAG, "发送登陆请求");
			mConnection.sendPacket(imparket);
		}
		return false;
	}
	
	public boolean isAuthenticated() {
        return isAuthenticated;
	}
	
	@SuppressLint("HandlerLeak")
	Handler uihandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case TELL_SHOWTOAST:
				String text = (String) msg.obj;
				showToast(text);
				break;
			}
		};
	};
	
	private void showToast(String text){
		Toast.makeText(mContext, text, Toast.LENGTH_SHORT)
		.show();
	}
	
	/**
	 * 发送消息 
	 */
	public void sendMessage(ChatMessage message) {
		// Each non-event message gets a conversation, a database row with status CREATE and flag
		// 0, a service notification and a conversation-list update before it is sent. Event
		// messages skip the database and are sent with row id -1, so their timeout task looks up
		// row -1.
		String to = message.getCommid();
		int chatType = message.getChatType();
		
		if (!ChatMessage.ContentType.EVENT.equals(message.getContentType())) {		//事件类型，不允许插入数据库
			long conversationId = dbHelper.findConversationId(to, chatType, message.getChatAgnet());
			// findConversationId returns -1 when no conversation matches the target, chat type and
			// agent.
			if(conversationId==-1){//如果会话不存在，创建会话
				conversationId=dbHelper.insertConversation(to, message.getChatType(),message.getChatAgnet());
			}
			Log.v("文本消息存表时间:", DateUtils.thisTime());
			long _id = dbHelper.insertMessage(conversationId,
					message.getMsgId(),
					message.getDirect(),
					message.getSender(),
					message.getSenderName(),
					message.getContent(),
					message.getMsgTime(),
					message.getContentType(),
					0,
					ChatMessage.Status.CREATE.getDes());
			// The row id is set before newMessageArrive so listeners can match later status
			// changes to this row.
			message.set_id(_id);
			mService.newMessageArrive(message);
			Log.v("文本消息存表结束时间:", DateUtils.thisTime());
			upDateConverList(conversationId, message);
			sendMessageParketToServer(message, message.getIndex(), message.getMsgId(), _id);
		} else {
			sendMessageParketToServer(message, message.getIndex(), message.getMsgId(), -1);
		}
	}
	
	/**
	 * 发送图片消息
	 */
	public void sendPicMessage(String uid, String sessionId, final ChatMessage message,String uuid){
		// The message is stored and shown first with status CREATE. The chat packet goes out only
		// from the HTTP upload's onSuccess; an upload error marks the row FAIL and notifies the
		// service, and no packet is sent.
		String to = message.getCommid();
		long conversationId = dbHelper.findConversationId(to, message.getChatType(), message.getChatAgnet());
		if(conversationId==-1){//如果会话不存在，创建会话
			conversationId=dbHelper.insertConversation(to, message.getChatType(),message.getChatAgnet());
		}
		message.setConversationId(conversationId);
		final long _id = dbHelper.insertMessage(message,ChatMessage.Status.CREATE.getDes(),false);
		message.set_id(_id);
		mService.newMessageArrive(message);
		upDateConverList(conversationId, message);
		IMFileOperationCallback fileUpLoadCallback = new IMFileOperationCallback() {
			
			@Override
			public void onSuccess(String resultMsg) {
				sendMessageParketToServer(message, message.getIndex(), message.getMsgId(), _id);
			}
			
			@Override
			public void onProgress(int progress) {
			}
			
			@Override
			public void onPreExcute() {
			}
			
			@Override
			public void onError(String errMsg) {
				dbHelper.upDateMessage(message.getMsgId(), ChatMessage.Status.FAIL.getDes(), _id);
				message.setStatus(ChatMessage.Status.FAIL.getDes());
				mService.messageStatusChange(message);
			}
		};
		// Upload kind "03" is used here and "04" for the other uploads in this class.
		// message.getRemark() fills the argument that the other callers fill with a local file
		// path.
		IMFileManager.getInstance(mContext).doHttpUpload(mContext, uuid, message.getRemark(), "03", fileUpLoadCallback);
	}
	/**
	 * 发送文件消息
	 */
	public void sendFileMessage(String uid, String sessionId, final ChatMessage message,String uuid){
		// Same store-then-upload order as sendPicMessage, with upload kind "04". No chat packet is
		// sent unless the upload succeeds.
		String to = message.getCommid();
		long conversationId = dbHelper.findConversationId(to, message.getChatType(), message.getChatAgnet());
		if(conversationId==-1){//如果会话不存在，创建会话
			conversationId=dbHelper.insertConversation(to, message.getChatType(),message.getChatAgnet());
		}
		Log.v("文件消息开始存表时间：", DateUtils.thisTime());
		message.setConversationId(conversationId);
		final long _id = dbHelper.insertMessage(message,ChatMessage.Status.CREATE.getDes(),false);
		message.set_id(_id);
		mService.newMessageArrive(message);
		upDateConverList(conversationId, message);
		Log.v("文件消息开始存表结束时间：", DateUtils.thisTime());
		IMFileOperationCallback fileUpLoadCallback = new IMFileOperationCallback() {
			
			@Override
			public void onSuccess(String resultMsg) {
				sendMessageParketToServer(message, message.getIndex(), message.getMsgId(), _id);
			}
			
			@Override
			public void onProgress(int progress) {
			}
			
			@Override
			public void onPreExcute() {
				
			}
			
			@Override
			public void onError(String errMsg) {
				dbHelper.upDateMessage(message.getMsgId(), ChatMessage.Status.FAIL.getDes(), _id);
				message.setStatus(ChatMessage.Status.FAIL.getDes());
				mService.messageStatusChange(message);
			}
		};
		Log.v("文件开始上传时间:", DateUtils.thisTime());
		IMFileManager.getInstance(mContext).doHttpUpload(mContext, uuid, message.getRemark(), "04", fileUpLoadCallback);
		
	}
	/**
	 * Sends without checking isConnected; if no receipt arrives, the timeout task marks the
	 * message failed. The queue key comes from message.getIndex(), while the index parameter is
	 * what IMChatParket receives.
	 */
	private void sendMessageParketToServer(ChatMessage message, int index, String msgId, long _id) {
		String indexString;
		
			final String sessionId = IMSessionManager.getIMSession(mContext);
			IMChatParket chatMsg = new IMChatParket(message, index,sessionId);
			 indexString = String.valueOf(message.getIndex());
			// Queued before sending, so a receipt that comes back at once finds the packet.
			messageQunee.put(indexString,chatMsg);
			mConnection.sendPacket(chatMsg);
			
			final long statusIndex = _id;
			final String msgIdflag = msgId;
			TimerTask tt = new TimerTask() {
						
						@Override
						public void run() {		//消息发送超时任务
							// The entry is removed whatever the stored status. A receipt that
							// arrives after 6 s finds no packet in handleSendMsgRetReceive and
							// changes nothing.
							messageQunee.remove(indexString);
							ChatMessage msg = dbHelper.getMsgById(statusIndex);
							// Status values are ints, so this is a plain value comparison. A row
							// already set to SUCCESS by its receipt is left alone, and any other
							// status becomes FAIL.
							if(msg!=null&& msg.getStatus()!=ChatMessage.Status.SUCCESS.getDes()){
								dbHelper.upDateMessage(msgIdflag, ChatMessage.Status.FAIL.getDes(), statusIndex);
								msg.setStatus(ChatMessage.Status.FAIL.getDes());
								mService.messageStatusChange(msg);
							}
						}
					};
			timer.schedule(tt, SENDTIMEOUT);
		}

	/**
	 * Treats an incoming message as delivered: status SUCCESS and flag 0. The message is written
	 * to the database, acknowledged to the server and passed to the service only while a chat
	 * callback exists whose commid ends with the sender or club id. Otherwise only the
	 * conversation entry is updated.
	 */
	public void receiveNewMessage(ChatMessage message) {
		String opposite = message.getCommid();
		int chatType = message.getChatType();
		message.setStatus(ChatMessage.Status.SUCCESS.getDes());
		message.setFlag(0);
		long conversationId = dbHelper.findConversationId(opposite, chatType, message.getChatAgnet());
		boolean needupdateConverList = true;
		//非聊天消息判断是否已设置屏蔽消息，群聊消息在聊天窗口显示消息，每次有统性消息，都需要判断是否群已经处于屏蔽状态
		if (chatType != ChatMessage.ChatType.Chat.getDes()) {
			// For group, app and service-number chats with a "noRemind" setting, the conversation
			// list is not updated unless that same chat is open in the callback's window.
			if (AllUserConfigs.INSTANCE != null) {
				String commid = message.getCommid();
				String setting = AllUserConfigs.INSTANCE.getSetting(commid);
				if ("noRemind".equals(setting)) {
					needupdateConverList =false;
					IMService.SendPacketCallback scb = mService.getChatCallback();
					if (scb != null) {
						String cmmid = scb.getmCommid();
						// endsWith is a suffix test on the callback's commid, not an equality
						// test.
						if (cmmid.endsWith(opposite)) {
							needupdateConverList = true;
						}
					}
				}
			}
		}
		if (needupdateConverList) {
			// The id returned by addANewMsgInConversation replaces the looked-up one, which may
			// have been -1. When the update is skipped, the looked-up value is used for the insert
			// below.
			conversationId = upDateConverList(conversationId, message);
		} 
		IMService.SendPacketCallback cb = mService.getChatCallback();
		//发送确认
		if (cb != null) {
			String cmmid = cb.getmCommid();
			//确保发送给具体的聊天通道
			if (cmmid.endsWith(opposite)) {
					long id = dbHelper.insertMessage(conversationId,
							message.getMsgId(),
							message.getDirect(),
							message.getSender(),
							message.getSenderName(),
							message.getContent(),
							message.getMsgTime(),
							message.getContentType(),
							message.getFlag(),
							message.getStatus());
					message.set_id(id);
					// The receipt is sent only after the row exists. dealEventMsg comes last, so
					// an edit or revoke event is applied after the event itself is stored.
					sendMsgRet(message);
					mService.newMessageArrive(message);
					dealEventMsg(message);
			}
		}
	}
	
	/**
	 * 处理事件型消息
	 * @param eventMsg
	 */
	private void dealEventMsg(ChatMessage eventMsg) {
		// 事件型消息单独处理
		if (ChatMessage.ContentType.EVENT.equals(eventMsg.getContentType())) {
			// event_id "100" replaces the content of the message named by im_messageid with
			// content.data, and "101" deletes that message. Any other event id changes nothing.
			Content content = eventMsg.getsingleContent();
			String beModifyMsgId = content.im_messageid;
			//内容修改
			if ("100".equals(content.event_id)) {
				dbHelper.updateMessageContent(beModifyMsgId, content.data);
				//撤回事件需要删除历史消息记录
			} else if ("101".equals(content.event_id)) {
				dbHelper.deleteRevokeMessage(beModifyMsgId);
			}
		}
	}

	// 更新会话
	private long upDateConverList(long conversationId, ChatMessage message) {
		// Returns the conversation id from the database helper; receiveNewMessage keeps using it
		// for the message insert.
		return dbHelper.addANewMsgInConversation(conversationId,message);
	}
	
	public void sendMsgRet(ChatMessage message) {
		String commid = message.getCommid();
		String retType;
		// Group chat gets SENDGMSGRET and single chat gets SENDMSGRET. Every other chat type, such
		// as app and service-number chats, gets SENDTMSGRET.
		if (message.getChatType() == ChatMessage.ChatType.GroupChat.getDes()) {
			retType = IMChatRetParket.SENDGMSGRET;
		} else if (message.getChatType() == ChatMessage.ChatType.Chat.getDes()) {
			retType = IMChatRetParket.SENDMSGRET;
		} else {
			retType = IMChatRetParket.SENDTMSGRET;
		} 
		String sessionId = IMSessionManager.getIMSession(mContext);
		String uid = IMSessionManager.getIMUid(mContext);
		IMParket sendMsgRet = new IMChatRetParket(retType, message.getMsgId(), commid, sessionId,uid);
		// The receipt is sent only while connected and is not queued or retried.
		if (mConnection.isConnected()) {
			mConnection.sendPacket(sendMsgRet);
		}
	}
	
	//sessionId写入sp
	private void saveSessionId(String id) {
		// commit() writes synchronously, so the session id is stored before confirmLogin hands it
		// to the service.
		SharedPreferences sp = IMPreferencesUtil.getInstance(mContext).getPreferences();
		SharedPreferences.Editor editer;
		editer = sp.edit();
		editer.putString(STOREKEY_CHAT_SESSIONID, id);
		Log.d("sessionId", "储存sessionId中");
		editer.commit();
	}
	
	/**
	 * 发送获取未读消息数请求
	 */
	public void sendUserUnreadMsgCountRequest(String uid, String sessionId) {
		// The reply (MGetMsgCountRet or MGetMsgCountARet) is handled by
		// handleUnreadMsgCountReceive.
		IMParket reqUnreadMsgCountParket = new IMReqUnreadMsgCountParket(uid, sessionId);
		if (mConnection.isConnected()) {
			mConnection.sendPacket(reqUnreadMsgCountParket);
		}
	}
	
	/**
	 * 发送获取历史消息请求
	 */
	public void sendRequestHistory(String uid, String sessionId, String oppsiteId, String maxId, String minId, int isGroupChat, int reqType) {
		//生成随机index
		int index = RandomUtils.nextInt(99999);
		String indexString = String.valueOf(index);
		IMParket reqHistoryMsgParket = new IMReqHistoryMsgParket(uid,sessionId,isGroupChat, oppsiteId, maxId,minId,index, reqType);
		if (mConnection.isConnected()) {
			// The reqType is recorded only when the packet is actually sent, so an unsent request
			// leaves no indexMap entry.
			indexMap.put(indexString, String.valueOf(reqType));
			mConnection.sendPacket(reqHistoryMsgParket);
		}
	}
	/**
	 * 发送获取用户群组请求
	 * @param uid
	 * @param sessionId
	 */
	public void sendClubListRequest(String uid, String sessionId) {
		// Each MGetClubInfoRet part of the reply is collected by handleClubsListReceive.
		IMParket reqHistoryMsgParket = new IMReqClubListParket(uid,sessionId);
		if (mConnection.isConnected()) {
			mConnection.sendPacket(reqHistoryMsgParket);
		}
	}
	
	/**
	 * 获取群成员
	 * @param uid
	 * @param sessionId
	 */
	public void sendClubMemberListRequest(String uid, String sessionId, String clubId) {
		// The member list comes back as MGetClubUserRet parts for handleClubMemberReceive.
		IMParket reqClubMebLsitParket = new IMReqClubMebLsitParket(uid,sessionId,clubId);
		if (mConnection.isConnected()) {
			mConnection.sendPacket(reqClubMebLsitParket);
		}
	}
	/**
	 * 发送获取用户信息请求
	 * @param uid
	 * @param sessionId
	 */
	public void sendUsersInfoRequest(String uid, String sessionId) {
		//加上自己的id
		List<ChatConversation> cons = dbHelper.getPersonConversation();
		String[] ids;
		// The request covers the other party of each person conversation, plus the user's own uid
		// at the end. For example, two conversations give an array of three with the own uid at
		// position 2. A null or empty list sends only the own uid.
		if (cons != null && cons.size() > 0) {
			int size = cons.size();
			ids = new String[size+1];
			for (int i = 0; i < size; i++) {
				ChatConversation con = cons.get(i);
				String oId = con.getOpposite().getUid();
				ids[i] = oId;
			}
			ids[size] = IMSessionManager.getIMUid(mContext);
		} else {
			ids = new String[] {IMSessionManager.getIMUid(mContext)};
		}
		IMParket reqUsersInfoParket = new IMReqUsersInfoParket(uid,sessionId,ids);
		if (mConnection.isConnected()) {
			mConnection.sendPacket(reqUsersInfoParket);
		}
	}
	
	public void sendUserInfoRequest(String uid, String sessionId,String oppositeId) {
		// Asks for a single user's info. The reply also arrives as MGetUserInfoRet and goes
		// through handleUserInfoListReceive.
		IMParket reqUsersInfoParket = new IMReqUsersInfoParket(uid,sessionId,oppositeId);
		if (mConnection.isConnected()) {
			mConnection.sendPacket(reqUsersInfoParket);
		}
	}
	
	public void sendLoginCity(String uid, String sessionId,String city) {
		// Reports the login city. MConnectionListener also triggers this through the service after
		// a reconnect with a valid session.
		IMParket parket = new IMSendLoginLocationParket(uid,sessionId,city);
		if (mConnection.isConnected()) {
			mConnection.sendPacket(parket);
		}
	}
	public void getOtherLoginCity(String uid, String sessionId,String otherId) {
		// Asks for another user's login location. No business name for its reply is handled in
		// onReceivePacket.
		IMParket parket = new IMGetOtherLoginLocationParket(uid,sessionId,otherId);
		if (mConnection.isConnected()) {
			mConnection.sendPacket(parket);
		}
	}
	
	public void modifyTop(String uid, String sessionId,String topId,int topIdType, boolean set) {
		// The packet is queued and timed only when it is sent. handleModifyTopReceive reads the
		// queued packet to learn which conversation to pin, before onReceivePacket removes the
		// entry.
		IMModifyTopParket parket = new IMModifyTopParket(topId, topIdType, set,uid,sessionId);
		if (mConnection.isConnected()) {
			final String index = String.valueOf(parket.getIndex());
			messageQunee.put(index, parket);
			mConnection.sendPacket(parket);
			TimerTask tt = new TimerTask() {
						
				@Override
				public void run() {		//消息发送超时任务
					if (messageQunee.containsKey(index)) {
						messageQunee.remove(index);
						// Reached only when no MModifyTopRet with this index arrived within 6 s. A
						// 116 reply reports its own error through modifyTopError.
						mService.modifyTopError("连接超时，设置失败");
					}
				}
			};
			timer.schedule(tt, SENDTIMEOUT);
		}
	}
	
	public void getUserConfig(String uid, String sessionId) {
		// The reply is handled by handleUserConfigReceive, which applies each setting to
		// conversations in the database.
		IMParket parket = new IMGetUserConfig(uid,sessionId);
		if (mConnection.isConnected()) {
			mConnection.sendPacket(parket);
		}
	}
	public void getClunFiles(String uid, String sessionId, String clubId) {
		// The constructor takes its arguments in the order club, session, user, unlike this
		// method's parameter order.
		IMParket parket = new IMMQueryClubFile(clubId,sessionId,uid);
		if (mConnection.isConnected()) {
			mConnection.sendPacket(parket);
		}
	}
	public void uploadChatClubFile(final String uid, final String sessionId, final String clubId, final ChatFile chatFile) {
		// The file is queued before the upload starts, so an upload error or a later timeout finds
		// it and removes it. No timeout covers the HTTP upload itself; the 6 s window starts only
		// after the transfer packet is sent.
		final String index = String.valueOf(chatFile.getIndex());
		uploadFileQunee.put(index, chatFile);
		IMFileOperationCallback fileUpLoadCallback = new IMFileOperationCallback() {
			
			@Override
			public void onSuccess(String resultMsg) {
				// Sent only after a successful upload. The MTransClubFileRet receipt is handled by
				// handleTransClubFileRet, which removes the entry, sets the server file id and
				// stores the file.
				final IMParket parket = new IMMTransClubFileParket(uid, sessionId, clubId, chatFile, chatFile.getIndex());
				if (mConnection.isConnected()) {
					mConnection.sendPacket(parket);
				}
				TimerTask tt = new TimerTask() {
					
					@Override
					public void run() {		//消息发送超时任务
						if (uploadFileQunee.containsKey(index)) {
							chatFile.setStatus(ChatMessage.Status.FAIL);
							mService.chatFileSnedStatusChange(chatFile);
							uploadFileQunee.remove(index);
						}
					}
				};
				timer.schedule(tt, SENDTIMEOUT);
			}
			
			@Override
			public void onProgress(int progress) {
			}
			
			@Override
			public void onPreExcute() {
				
			}
			
			@Override
			public void onError(String errMsg) {
				uploadFileQunee.remove(index);
				chatFile.setStatus(ChatMessage.Status.FAIL);
				mService.chatFileSnedStatusChange(chatFile);
			}
		};
		Log.v("文件开始上传时间:", DateUtils.thisTime());
		IMFileManager.getInstance(mContext).doHttpUpload(mContext, chatFile.getFileUid(), chatFile.getPath(), "04", fileUpLoadCallback);
	}
	
	public void getClubFile(String uid, String sessionId,String clubId, String fileId) {
		// No reply business name for this request is handled in onReceivePacket.
		IMParket parket = new IMGetClubFileParket(uid, sessionId, clubId,fileId);
		if (mConnection.isConnected()) {
			mConnection.sendPacket(parket);
		}
	}
	
	public void deleteClubFile(String uid, String sessionId, String clubId, final ChatFile chatFile) {
		// The timeout is armed even when the packet was not sent, so deleting while disconnected
		// reports "连接超时" after 6 s. handleDeleteClubFileRet reads the entry without removing it;
		// onReceivePacket removes it afterwards.
		final String index = String.valueOf(chatFile.getIndex());
		deleteClubFileQunee.put(index, chatFile);
		final IMParket parket = new IMMDelClubFileParket(uid, sessionId, clubId, chatFile,chatFile.getIndex());
		if (mConnection.isConnected()) {
			mConnection.sendPacket(parket);
		} 
		TimerTask tt = new TimerTask() {
					
					@Override
					public void run() {		//消息发送超时任务
						if (deleteClubFileQunee.containsKey(index)) {
							mService.deleteClubFileRet(chatFile, false, "连接超时");
							deleteClubFileQunee.remove(index);
						}
					}
				};
				timer.schedule(tt, SENDTIMEOUT);
	}
	
	/**
	 * 文件管理
	 */
	public void manageMyDisk(final String uid, final String sessionId,final DiskFile diskFile) {
		// A "DEL" operation sends the management packet at once. Any other operation first uploads
		// the file with its file id as the upload key and sends the packet only from onSuccess. In
		// both cases the 6 s timeout starts after the send and marks the DiskFile FAIL if no
		// MMgrPFileRet arrives.
		final String index = String.valueOf(diskFile.getIndex());
		diskFileQunee.put(index, diskFile);
		if ("DEL".equals(diskFile.getOpType())) {
			final IMParket parket = new IMMgrPFileParket(uid, sessionId, diskFile,diskFile.getIndex());
			if (mConnection.isConnected()) {
				mConnection.sendPacket(parket);
			}
			
			TimerTask tt = new TimerTask() {
				
				@Override
				public void run() {		//消息发送超时任务
					if (diskFileQunee.containsKey(index)) {
						diskFile.setStatus(ChatMessage.Status.FAIL);
						mService.diskFileSendStatusChanged(diskFile);
						diskFileQunee.remove(index);
					}
				}
			};
			timer.schedule(tt, SENDTIMEOUT);
		} else {
			IMFileOperationCallback fileUpLoadCallback = new IMFileOperationCallback() {
				
				@Override
				public void onSuccess(String resultMsg) {
					final IMParket parket = new IMMgrPFileParket(uid, sessionId, diskFile, diskFile.getIndex());
					if (mConnection.isConnected()) {
						mConnection.sendPacket(parket);
					}
					TimerTask tt = new TimerTask() {
						
						@Override
						public void run() {		//消息发送超时任务
							if (diskFileQunee.containsKey(index)) {
								diskFile.setStatus(ChatMessage.Status.FAIL);
								mService.diskFileSendStatusChanged(diskFile);
								diskFileQunee.remove(index);
							}
						}
					};
					timer.schedule(tt, SENDTIMEOUT);
				}
				
				@Override
				public void onProgress(int progress) {
				}
				
				@Override
				public void onPreExcute() {
					
				}
				
				@Override
				public void onError(String errMsg) {
					diskFileQunee.remove(index);
					diskFile.setStatus(ChatMessage.Status.FAIL);
					mService.diskFileSendStatusChanged(diskFile);
				}
			};
			Log.v("文件开始上传时间:", DateUtils.thisTime());
			IMFileManager.getInstance(mContext).doHttpUpload(mContext, diskFile.getFileId(), diskFile.getPath(), "04", fileUpLoadCallback);
		}
		
	}
	public void queryPFile(String sessionId, String uid,String getType, String getId, int pageId,int pageMax, String orderBy, String orderType) {
		// The reply comes in parts as MQueryPFileRet. A 103 code instead calls diskFilesArrived
		// with null.
		IMParket parket = new IMQueryPFileParket(sessionId, uid, getType, getId, pageId, pageMax, orderBy, orderType);
		if (mConnection.isConnected()) {
			mConnection.sendPacket(parket);
		}
	}
	public void addFriend(String sessionId, String uid, List<String> uids) {
		// A timeout reports addFriendRet(false, null), the same call made for 121 and other
		// failure codes. A successful reply goes through handAddFriendResult.
		IMAddFriendParket parket = new IMAddFriendParket(uid, sessionId, uids);
		if (mConnection.isConnected()) {
			final String index = String.valueOf(parket.getIndex());
			messageQunee.put(index, parket);
			mConnection.sendPacket(parket);
			TimerTask tt = new TimerTask() {
						
						@Override
						public void run() {		//消息发送超时任务
							if (messageQunee.containsKey(index)) {
								messageQunee.remove(index);
								mService.addFriendRet(false, null);
							}
						}
					};
					timer.schedule(tt, SENDTIMEOUT);
		}
	}
	
	public void answerAddFriend(String sessionId, String uid, String resultCode ,String fromId, String messageId) {
		// A 103 code means no matching friend request. It and the failure codes reach
		// anwserAddFriendRet(false, ...) through onReceivePacket, which also clears the pending
		// entry.
		IMAnswerAddFriendParket parket = new IMAnswerAddFriendParket(uid, sessionId, fromId, resultCode, messageId);
		if (mConnection.isConnected()) {
			final String index = String.valueOf(parket.getIndex());
			messageQunee.put(index, parket);
			mConnection.sendPacket(parket);
			TimerTask tt = new TimerTask() {
						
						@Override
						public void run() {		//消息发送超时任务
							if (messageQunee.containsKey(index)) {
								messageQunee.remove(index);
								mService.anwserAddFriendRet(false, "访问超时");
							}
						}
					};
					timer.schedule(tt, SENDTIMEOUT);
		}
	}
	
	public void deleteFriend(String sessionId, String uid, List<String> uids) {
		// Success and failure both reach deleteFriendRet from onReceivePacket. The timeout reports
		// "访问超时" only if neither came back within 6 s.
		IMDelFriendParket parket = new IMDelFriendParket(uid, sessionId, uids);
		if (mConnection.isConnected()) {
			final String index = String.valueOf(parket.getIndex());
			messageQunee.put(index, parket);
			mConnection.sendPacket(parket);
			TimerTask tt = new TimerTask() {
						
						@Override
						public void run() {		//消息发送超时任务
							if (messageQunee.containsKey(index)) {
								messageQunee.remove(index);
								mService.deleteFriendRet(false, "访问超时");
							}
						}
					};
					timer.schedule(tt, SENDTIMEOUT);
		}
	}
	
	public void getAddFriendReq(String sessionId, String uid,int pageId, int pageMax) {
		// Paged request. The MGetAddFriendREQRet parts are joined by handleAddFrinedRequesReceive,
		// and a 103 code delivers null.
		IMGetAddFriendREQParket parket = new IMGetAddFriendREQParket(uid, sessionId, pageId, pageMax);
		if (mConnection.isConnected()) {
			mConnection.sendPacket(parket);
		}
	}
	public void getFriend(String sessionId, String uid, String updataTime, String para) {
		// Friends come back as MGetFriendRet parts. handleGetFrinedReceive saves the reply's
		// update time, and a 103 code delivers null.
		IMGetFriendParket parket = new IMGetFriendParket(uid, sessionId, updataTime, para);
		if (mConnection.isConnected()) {
			mConnection.sendPacket(parket);
		}
	}
	
	/**
	 * 更改头像
	 * @param uid
	 * @param sessionId
	 * @param filePath
	 */
	public void modifyIcon(final String uid, final String sessionId, final String filePath,final String uuid) {
		// The local image file is deleted after the upload either succeeds or fails. After a
		// successful upload the packet is queued before the connection check, so an unsent packet
		// still times out with "连接超时". Reply codes are handled by handlModifyIconRet.
		IMFileOperationCallback fileUpLoadCallback = new IMFileOperationCallback() {
			
			@Override
			public void onSuccess(String resultMsg) {
				FileUtils.deleteQuietly(new File(filePath));
				IMModifyIconParket parket = new IMModifyIconParket(uuid, uid, sessionId);
				final String index = String.valueOf(parket.getIndex());
				messageQunee.put(index, parket);
				if (mConnection.isConnected()) {
					mConnection.sendPacket(parket);
				}
				TimerTask tt = new TimerTask() {
							
							@Override
							public void run() {		//消息发送超时任务
								if (messageQunee.containsKey(index)) {
									messageQunee.remove(index);
									mService.modifyIconRet(false, "连接超时");
								}
							}
						};
						timer.schedule(tt, SENDTIMEOUT);
			}
			
			@Override
			public void onProgress(int progress) {
			}
			
			@Override
			public void onPreExcute() {
				
			}
			
			@Override
			public void onError(String errMsg) {
				FileUtils.deleteQuietly(new File(filePath));
				mService.modifyIconRet(false, errMsg);
			}
		};
		Log.v("文件开始上传时间:", DateUtils.thisTime());
		IMFileManager.getInstance(mContext).doHttpUpload(mContext, uuid, filePath, "04", fileUpLoadCallback);
	}
	/**
	 * 消息接收监听
	 *
	 */
	private class ReceiveListener implements IMReceivePacketListener{
		
		private final String TAG = "消息回执:";
		// 结果码
		private static final int RESULTCODE_RIGHT = 0;		// 成功
		/**
		 * 100 means the account logged in elsewhere, 121 a permission error, 103 no data, 116 a
		 * pin-change error and -3 an invalid session id. Any other nonzero code goes to the
		 * default branch.
		 */
		private static final int RESULTCODE_RELOGIN = 100;	//账号已在其他设备登陆
		private static final int AUTHOR_ERROR = 121;		//无权操作
		private static final int RESULTCODE_NODATA = 103;
		private static final int RESULTCODE_TOPMODIFY_ERROR = 116; //置顶修改错误
		private static final int RESULTCODE_INVALID_SESSIONID = -3;
		//响应类型
		private final int TELL_RESETCLUBHANDLE = 1;
		private final int TELL_RESETHISTORYHANDLE = 2;
		private final int TELL_RESETCLUBUSERHANDLE = 3;
		private final int TELL_RESETUSERINFOHANDLE = 4;
		private final int TELL_RESETQUERYCLUBFILEHANDLE = 5;
		private final int TELL_RESETQUERYPFILEHANDLE = 6;
		private final int TELL_RESETADDFRIENDREQHANDLE = 7;
		private final int TELL_RESETGETFRIENDHANDLE = 8;
		/**
		 * A partial reply is discarded 6 s after its most recent part if it never completes.
		 */
		private final long MULTI_TIMEOUT = 1000 * 6;
		/**
		 * Key is business + "_" + index. The value holds one object list per received packet, and
		 * a reply is complete when the number of lists equals the packet count the server sent.
		 */
		Map<String, List<List<Object>>> reqReListContainer = Collections.synchronizedMap(new HashMap<String, List<List<Object>>>());
		
		
		/**
		 * Cleared only by resetClubHandle, which acts only while clubIndex is set.
		 */
		int curClubsParkNum;
		Set<Object> totalClubs;
		private ReceiveListener() {
			totalClubs = Collections.synchronizedSet(new HashSet<Object>());
			curClubsParkNum = 0;
		}
		/**
		 * 返回消息处理
		 */
		@Override
		public void onReceivePacket(IMRecEntity entity) {
			// Handles the reply first by result code and then by business name.
			String business = entity.getBusiness();
			int resultCode = entity.getResultCode();
			String index = entity.getIndex();
			
			// Whatever branch runs, the index is then removed from all four pending maps, so their
			// timeout tasks find nothing and stay silent.
			switch (resultCode) {
			// Only the flag is cleared and the socket stays open. The next onConnection therefore
			// runs a full login through imLogin.
			case RESULTCODE_INVALID_SESSIONID:
				String uid = IMSessionManager.getIMUid(mContext);
				String passwords = IMSessionManager.getIMPasswords(mContext);
				Log.e(TAG, "sessionId不对");
				isAuthenticated = false;
				break;
			case RESULTCODE_RELOGIN:
				// The socket is closed before the service is told, and the flag is cleared so a
				// reconnect has to log in again.
				Log.e(TAG, "用户已在其他地方登陆,当前连接已断开");
				disConnect();
				isAuthenticated = false;
				mService.beKick();
				break;
			
			case RESULTCODE_RIGHT:		//回执成功
				
				if (business.equals(BUSINESS_LOGIN)) { 	//登陆返回
					handleLoginReceive(entity);
				} else if (business.equals(BUSINESS_MSGSEND)||business.equals(BUSINESS_MSGGSEND)||business.equals(BUSINESS_MSGTSEND)) {
					handleSendMsgRetReceive(entity, true);	//发送消息回执
				}  else if (business.equals(BUSINESS_GETMSG)||business.equals(BUSINESS_GETTMSG)) { 	//消息聊天
					handleSingleMsgReceive(entity);
				} else if (business.equals(BUSINESS_GETGMSG)) { 	//消息群聊
					handleGroupMsgReceive(entity);
				} else if (business.equals(BUSINESS_GETCLUBINFO)) { //获取群列表
					handleClubsListReceive(entity);
				} else if (business.equals(BUSINESS_GETUNREADMSGCOUNT) ||
						business.equals(BUSINESS_GETUNREADMSGCOUNTA)) { // 未读消息数回执
					handleUnreadMsgCountReceive(entity);
				} else if (business.equals(BUSINESS_GETHISTORYMSG)||
						business.equals(BUSINESS_GETHISTORYMSGA)) { // 历史消息回执
					handleHistoryMsgReceive(entity, business);
				} else if (business.equals(BUSINESS_GETCLUBMEMBERRET)) {
					handleClubMemberReceive(entity, business);
				} else if (business.equals(BUSSNESS_MGETUSERINFORET)) {
					handleUserInfoListReceive(entity, business);
				} else if (business.equals(BUSSNESS_MMODIFYTOPRET)) {
					handleModifyTopReceive(entity);
				} else if (business.equals(BUSSNESS_SENDMSGRET)) {			//其他端单聊已读推送
					handleOtherClientReadedRetReceive(entity);
				} else if (business.equals(BUSSNESS_SENDGMSGRET)) {		//其他端群聊已读推送
					handleOtherClientReadedGroupRetReceive(entity);
				} else if (business.equals(BUSSNESS_SENDTMSGRET)) {		//其他端应用已读推送
					handleOtherClientReadedAppRetReceive(entity);
				} else if ("SendSMsgRet".equals(business)) {			//其他端管理员清除	
					handleOtherClientAdminReadedAppRetReceive(entity);
				} else if (BUSSNESS_MGETUSERCONFIGRET.equals(business)) {
					handleUserConfigReceive(entity);
				} else if (BUSSNESS_SETUSERCONFIG.equals(business)) {
					handleSingleUserConfig(entity);
				} else if (BUSSNESS_MQUERYCLUBFILERET.equals(business)) {
					handleChatFileReceive(entity, business);
				} else if (BUSSNESS_MTRANSCLUBFILERET.equals(business)) {
					handleTransClubFileRet(entity);
				} else if (BUSSNESS_MDELCLUBFILERET.equals(business)) {
					handleDeleteClubFileRet(entity);
				} else if (BUSSNESS_MMGPFILERET.equals(business)) {		//管理个人网盘返回
					handleTransDiskFileRet(entity);
				} else if (BUSSNESS_MQUERYPFILERET.equals(business)) {
					handleDiskFileReceive(entity, business);
				} else if (BUSSNESS_MAddFriendRet.equals(business)) {
					handAddFriendResult(entity);
				} else if (BUSSNESS_MAnswerAddFriendRet.equals(business)) {
					mService.anwserAddFriendRet(true, entity.getResultInfo()); 
				} else if (BUSSNESS_MDelFriendRet.equals(business)) {
					mService.deleteFriendRet(true, entity.getResultInfo());
				} else if (BUSSNESS_MGetAddFriendREQRet.equals(business)) {
					handleAddFrinedRequesReceive(entity, business);
				} else if (BUSSNESS_MGetFriendRet.equals(business)) {
					handleGetFrinedReceive(entity,business);
				} else if (BUSSNESS_MModifyIconRet.equals(business)) {
					handlModifyIconRet(entity);
				}
				break;
			case RESULTCODE_NODATA: //无数据返回
				// 103 is not a failure for these kinds. The service receives null, or an empty
				// history with reqType 0, so it can end its loading state.
				if (BUSSNESS_MQUERYPFILERET.equals(business)) {
					mService.diskFilesArrived(null);
				} else if (BUSSNESS_MAnswerAddFriendRet.equals(business)) { //无对应好友添加请求
					mService.anwserAddFriendRet(false,entity.getResultInfo());
				} else if (BUSSNESS_MGetFriendRet.equals(business)) {		//好友未更新
					mService.friendArrived(null);
				} else if (BUSSNESS_MGetAddFriendREQRet.equals(business)) {
					mService.addFriendRequestArrived(null);
				} else if (BUSINESS_GETHISTORYMSGA.equals(business)) {
					String commId = entity.getCommId();
					mService.historyMessageArrive(null, 0,commId);
				}
				break;
			case RESULTCODE_TOPMODIFY_ERROR: 
				// Reports the server's text for a failed pin change. The pending modify-top entry
				// is then cleared, so its timeout stays silent.
				String errorInfo = entity.getResultInfo();
				mService.modifyTopError(errorInfo);
				break;
			case AUTHOR_ERROR:
				if (BUSINESS_MSGSEND.equals(business)) {
					// For MSendMsgRet on a permission error, the receipt's msgId is
					// replaced by the current timestamp before it is written over the local id,
					// and the row is then looked up by that timestamp.
					entity.setMsgId(DateUtils.thisTimeStamp());
					handleSendMsgRetReceive(entity, false);
					mService.sendMsgError(entity.getResultInfo(),resultCode);
				} else if (BUSSNESS_MDELCLUBFILERET.equals(business)) {
					handleDeleteClubFileRet(entity);
				} else if (BUSSNESS_MAnswerAddFriendRet.equals(business)) {
					mService.anwserAddFriendRet(false, entity.getResultInfo());
				} else if (BUSSNESS_MDelFriendRet.equals(business)) {
					mService.deleteFriendRet(false, entity.getResultInfo());
				} else if (BUSSNESS_MAddFriendRet.equals(business)) {
					mService.addFriendRet(false, null);
				}
				break;
			default:
				// Any result code not handled above counts as a failure for these kinds. Other
				// business names with such codes only have their pending entry cleared.
				if (BUSSNESS_MDELCLUBFILERET.equals(business)) {
					handleDeleteClubFileRet(entity);
				} else if (BUSSNESS_MAnswerAddFriendRet.equals(business)) {
					mService.anwserAddFriendRet(false, entity.getResultInfo());
				} else if (BUSSNESS_MDelFriendRet.equals(business)) {
					mService.deleteFriendRet(false, entity.getResultInfo());
				} else if (BUSSNESS_MAddFriendRet.equals(business)) {
					mService.addFriendRet(false, null);
				} else if (BUSINESS_GETHISTORYMSGA.equals(business)) {
					String commId = entity.getCommId();
					mService.historyMessageArrive(null, 0,commId);
				} else if (BUSSNESS_MModifyIconRet.equals(business)) {
					handlModifyIconRet(entity);
				}
			}
			// The removal comes after the handlers, because handleSendMsgRetReceive,
			// handleModifyTopReceive and handleDeleteClubFileRet read the pending entry first.
			messageQunee.remove(index);
			uploadFileQunee.remove(index);
			deleteClubFileQunee.remove(index);
			diskFileQunee.remove(index);
		}
		
		//登陆结果处理
		private void handleLoginReceive(IMRecEntity entity) {
			//确认登陆
			Log.v("回执结果", String.valueOf(entity.getResultInfo()));
			// confirmLogin throws for a nonzero code, which skips the listener and shows the
			// server text in a long toast without retrying. loginListener must be set before a
			// successful MLoginRet arrives.
			try {
				confirmLogin(entity);
				loginListener.afterIMLogonSuccess();
			} catch (MyChatException e) {
				String errMsg = e.getMessage();
				Log.e(TAG, errMsg);
				mService.tellShowLongToast("登陆通讯服务器失败:" + errMsg);
			}
		}
		
		//发送消息结果处理 回执包含消息id(数据库存储)、当前回执消息状态、消息发送服务器时间  
		private void handleSendMsgRetReceive(IMRecEntity entity, boolean isSuccess) {
			// Assumes any packet pending under this index is an IMChatParket. A null entry means
			// the 6 s timeout already removed it and marked the row.
			IMChatParket parket = (IMChatParket) messageQunee.get(entity.getIndex());
			if (parket == null) {	//已超时移出队列
				return;
			}
			int i = isSuccess ? ChatMessage.Status.SUCCESS.getDes() : ChatMessage.Status.FAIL.getDes();
			String oldMsgId = parket.getMessage().getMsgId();
			String newMsgId = entity.getMsgId();
			// The row is found by the local msg id and rewritten with the server's msg id, send
			// date and status, so from here on it is read back by the new id.
			dbHelper.upDateMessageByIndex(newMsgId, entity.getSendDate(), i, oldMsgId);
			ChatMessage msg = dbHelper.getMsgByMsgId(newMsgId);
			if (msg != null) {
				// The database row has no index, so it is copied from the queued packet to let
				// listeners match the status change to what they sent.
				msg.setIndex(parket.getIndex());
				mService.messageStatusChange(msg);
			}
		}
		
		//单聊收消息处理
		private void handleSingleMsgReceive(IMRecEntity entity) {
			//获取消息内容
			String sender = entity.getUserId();
			String to = entity.getToUser();
			String content = entity.getContent();
			String sendTime = entity.getSendDate();
			String msgId = entity.getMsgId();
			String msgType = entity.getContentType();
			String logType = entity.getLogType();
			
            //获取自己的iD
            String my = IMSessionManager.getIMUid(mContext);
			//构造消息
			int chatType = ChatMessage.ChatType.Chat.getDes();
			// SendTMsg starts as an app chat. commType "2" turns it into a service-number chat,
			// while "1" or any other value keeps it an app chat.
			if (entity.getBusiness().equals(BUSINESS_GETTMSG)) {	//应用
				chatType = ChatMessage.ChatType.AppChat.getDes();
				String commType = entity.getCommType();	//应用类型 1为应用组 2为公众号
				if ("1".equals(commType)) {
					chatType = ChatMessage.ChatType.AppChat.getDes();
				} else if ("2".equals(commType)) {
					chatType = ChatMessage.ChatType.ServiceNumberChat.getDes();
				}
			} 
			// The message goes to the service, and this code does not store it.
			ChatMessage receiveMsg = ChatMessage.creatReceiveMsg(my, msgId, 
					sender, to, content,sendTime, msgType,chatType,logType);
			receiveMsg.setSenderName(entity.getSendName());
			mService.imNewMessage(receiveMsg);
		}
		//群组聊天消息
		private void handleGroupMsgReceive(IMRecEntity entity) {
			String sender = entity.getUserId();
			String content = entity.getContent();
			String sendTime = entity.getSendDate();
			String msgId = entity.getMsgId();
			String msgType = entity.getContentType();
            //获取自己的iD
            String my = IMSessionManager.getIMUid(mContext);
			//构造消息
			ChatMessage receiveMsg = ChatMessage.creatReceiveClubMsg(my, msgId, 
					sender,content,sendTime, msgType);
			receiveMsg.setChatType(ChatMessage.ChatType.GroupChat.getDes());
			receiveMsg.setSessionId(entity.getSessionId());
			// The commid is the club id, so group messages are keyed by club and not by sender.
			receiveMsg.setCommid(entity.getToClub());
			//设置对方群用户名
			receiveMsg.setSenderName(entity.getSendName());
			mService.imNewMessage(receiveMsg);
		}
		
		
		//未读消息数处理
		private void handleUnreadMsgCountReceive(IMRecEntity entity) {
			List<Object> unreadMsgCountList = entity.getMulArg();	//未读消息数返回参数
			try {
				// Only the last entry uses the notifying insert or update; earlier ones use the
				// WithOutNotify versions, giving one notification per batch. With three entries,
				// i=0 and i=1 stay silent and i=2 notifies. The agent is null in every lookup.
				for (int i = 0; i < unreadMsgCountList.size(); i++) {
					ChatMsgCount msgCountEntity = (ChatMsgCount) unreadMsgCountList.get(i);
					String from = msgCountEntity.getCommId();
					long conversationId = dbHelper.findConversationId(from, msgCountEntity.getChatType(),null);
					if (conversationId == -1) {//如果会话不存在，创建会话
						//批量存最后一次更新会话一次
						if (i == unreadMsgCountList.size()-1) {
							dbHelper.insertConversation(from, msgCountEntity.getChatType(), 
									msgCountEntity.getNewRowCount(),msgCountEntity.getNewestContent(),
									msgCountEntity.getSenderId(),msgCountEntity.getSendDate(),msgCountEntity.getMaxId(),
									msgCountEntity.getSort(),msgCountEntity.getNewestContentType());
						}else {
							dbHelper.insertConversationWithOutNotify(from, msgCountEntity.getChatType(), 
									msgCountEntity.getNewRowCount(),msgCountEntity.getNewestContent(),
									msgCountEntity.getSenderId(),msgCountEntity.getSendDate(),msgCountEntity.getMaxId(),
									msgCountEntity.getSort(),msgCountEntity.getNewestContentType());
						}
					} else {// 更新会话未读消息数
						if (i == unreadMsgCountList.size()-1) {
							dbHelper.updateConversation(conversationId,msgCountEntity.getNewRowCount(),
									msgCountEntity.getNewestContent(),msgCountEntity.getSenderId(),
									msgCountEntity.getSendDate(),msgCountEntity.getMaxId(),msgCountEntity.getSort(),	
									msgCountEntity.getNewestContentType(),msgCountEntity.getChatType());
						} else {
							dbHelper.updateConversationWithOutNotify(conversationId,
									msgCountEntity.getNewRowCount(),msgCountEntity.getNewestContent(),
									msgCountEntity.getSenderId(),msgCountEntity.getSendDate(),msgCountEntity.getMaxId(),msgCountEntity.getSort(),	
									msgCountEntity.getNewestContentType(),msgCountEntity.getChatType());
						}
					}

				}
				mService.unreadMsgCountArrive();
			} catch (Exception e ) {
				Log.e(TAG, "未读消息数处理失败", e);
				mService.unreadMsgCountArrive();
				
			}
		}
		
		//获取历史消息处理
		private void handleHistoryMsgReceive(IMRecEntity entity, String business) {
			
			int totalParkSize = entity.getTatParks();
			String index = entity.getIndex();
			String containerKey = business+ "_" + index;
			List<Object> mulList = entity.getMulArg();
			// Parts of the same reply share business and index. Example with getTatParks()=3: the
			// first part creates the list with size 1, the second makes it 2, and the third makes
			// it 3 and triggers processing.
			if (reqReListContainer.containsKey(containerKey)) {
				reqReListContainer.get(containerKey).add(mulList);
				mutiParksHandler.removeMessages(TELL_RESETHISTORYHANDLE);
			} else {
				List<List<Object>> mulLists = new ArrayList<List<Object>>();
				mulLists.add(mulList);
				reqReListContainer.put(containerKey, mulLists);
			}
			
			// The delayed reset is re-armed after every part, so the 6 s limit counts from the
			// latest part.
			mutiParksHandler.sendMessageDelayed(mutiParksHandler.obtainMessage(TELL_RESETHISTORYHANDLE,containerKey), MULTI_TIMEOUT);
			List<List<Object>> resultlist = reqReListContainer.get(containerKey);
			if (resultlist.size() != totalParkSize) {
				
			} else {
				int reqType = 0;
				
				if (indexMap.containsKey(index)) {
					reqType = Integer.valueOf(indexMap.get(index));
					indexMap.remove(index);
				}
				mutiParksHandler.removeMessages(TELL_RESETHISTORYHANDLE);
				List<Object> objList = new ArrayList<Object>();
				
				for (int i =0; i < resultlist.size();i++) {
					objList.addAll(resultlist.get(i));
				}
				
				List<ChatHistoryMsg> historyMsgList = new ArrayList<ChatHistoryMsg>();	//历史消息列表
				for (Object object : objList) {
					historyMsgList.add((ChatHistoryMsg) object);
				}
				
				if (historyMsgList.size() == 0) {
					// An empty full reply only clears the buffer; historyMessageArrive is not
					// called for MGetMsgRet. The indexMap entry was already removed above.
					mutiParksHandler.sendMessage(mutiParksHandler.obtainMessage(TELL_RESETHISTORYHANDLE,containerKey));
				} else {
					// Sorts with ChatHistoryMsg's own ordering. The gap check below takes position
					// 0 as the smallest id.
					Collections.sort(historyMsgList);
					String uid = IMSessionManager.getIMUid(mContext);
					//处理历史消息并存储
					String commId = entity.getCommId();
					String chatType = entity.getMsgType();
					int chatTypeInt = -1;
					// PMSG is single chat, CMSG group chat and TMSG app chat. commType "1" or "2"
					// then overrides the result, and an unknown type with no commType stays -1.
					if ("PMSG".equals(chatType)) {
						chatTypeInt = ChatMessage.ChatType.Chat.getDes();
					} else if ("CMSG".equals(chatType)) {
						chatTypeInt = ChatMessage.ChatType.GroupChat.getDes();
					} else if ("TMSG".equals(chatType)) {
						chatTypeInt = ChatMessage.ChatType.AppChat.getDes();
					}
					String commType = entity.getCommType();	//应用类型 1为应用组 2为公众号
					if ("1".equals(commType)) {
						chatTypeInt = ChatMessage.ChatType.AppChat.getDes();
					} else if ("2".equals(commType)) {
						chatTypeInt = ChatMessage.ChatType.ServiceNumberChat.getDes();
					}
					//判断会话是否存在
					long conversationId = dbHelper.findConversationId(commId, chatTypeInt, null);
					// The gap check runs only for 20 or more messages. It compares the server's
					// smallest id with the local maximum as strings, ignoring case, so "9"
					// compares greater than "10".
					if (historyMsgList.size() >= 20) {
						String localMaxMsgId = dbHelper.findMaxMsgIdBeforeMaxFlag(conversationId);
						String serverMinMsgId = historyMsgList.get(0).getMsgId();
						if (!StringUtils.hasText(localMaxMsgId)) {
							localMaxMsgId = "0";
						}
						//最小值大于最本地最大有效（清除了）值则表示消息不连续
						if (serverMinMsgId.compareToIgnoreCase(localMaxMsgId) > 0) {
							// A flag of 1 on the oldest message marks that the stored history is
							// not continuous before it.
							historyMsgList.get(0).setFlag(1);
						}
					}
					// The conversation is created after the gap check, which may have run with id
					// -1 when no conversation existed.
					if (conversationId==-1) {// 如果会话不存在，创建会话
						conversationId = dbHelper.insertConversation(commId, chatTypeInt,null);			
					} 
					//存储消息
					List<ChatMessage> chatMsgs = new ArrayList<ChatMessage>();
					for (int i = 0; i < historyMsgList.size(); i++) {
						ChatHistoryMsg historyMsg = historyMsgList.get(i);
						String msgType = historyMsg.getContentType();
						ChatMessage msg = ChatMessage.creatHistoryMsg(uid, conversationId, historyMsg.getMsgId(), historyMsg.getSenderId(),
								commId, chatTypeInt, historyMsg.getContent(), historyMsg.getMsgTime(), historyMsg.getFlag(),msgType,historyMsg.getLogType());
						msg.setSenderName(historyMsg.getSendName());
						chatMsgs.add(msg);
						// Each message is inserted before dealEventMsg, so an edit or revoke event
						// can reach a message stored earlier in the same batch.
						long _id = dbHelper.insertHistroyMsg(msg);
						//事件类型消息需要处理
						dealEventMsg(msg);
						msg.set_id(_id);
					}
					mService.historyMessageArrive(chatMsgs, reqType,commId);
					resetMutiParkListHandle(containerKey);
				} 
			}
		}
		
		private void handleClubMemberReceive(IMRecEntity entity, String business) {
			// Same part collection as the history reply, with its own what value. Each member is
			// written with the non-notifying conflict check, and the list goes to clubUsersArrive
			// with the reply's club id.
			int totalParkSize = entity.getTatParks();
			String index = entity.getIndex();
			String containerKey = business+ "_" + index;
			List<Object> mulList = entity.getMulArg();
			if (reqReListContainer.containsKey(containerKey)) {
				reqReListContainer.get(containerKey).add(mulList);
				mutiParksHandler.removeMessages(TELL_RESETCLUBUSERHANDLE);
				mutiParksHandler.sendMessageDelayed(mutiParksHandler.obtainMessage(TELL_RESETCLUBUSERHANDLE,containerKey), MULTI_TIMEOUT);
			} else {
				List<List<Object>> mulLists = new ArrayList<List<Object>>();
				mulLists.add(mulList);
				reqReListContainer.put(containerKey, mulLists);
				mutiParksHandler.sendMessageDelayed(mutiParksHandler.obtainMessage(TELL_RESETCLUBUSERHANDLE,containerKey), MULTI_TIMEOUT);
			}
			List<List<Object>> resultlist = reqReListContainer.get(containerKey);
			if (resultlist.size() != totalParkSize) {
				
			} else {
				mutiParksHandler.removeMessages(TELL_RESETCLUBUSERHANDLE);
				List<Object> objList = new ArrayList<Object>();
				
				for (int i =0; i < resultlist.size();i++) {
					objList.addAll(resultlist.get(i));
				}
				
				List<ClubUser> users = new ArrayList<ClubUser>();
				for (Object object : objList) {
					users.add((ClubUser) object);
				}
				if (users.size() == 0) {
					mutiParksHandler.sendMessage(mutiParksHandler.obtainMessage(TELL_RESETCLUBUSERHANDLE,containerKey));
				} else {
					for (int i = 0; i < users.size();i++) {
						ChatUserInfo info = users.get(i);
						// The own uid is read again for each member to set the isMe marker to 1 or
						// 0.
						if (info.getUid().equals(IMSessionManager.getIMUid(mContext))) {
							info.setIsMe(1);
						} else {
							info.setIsMe(0);
						}
						dbHelper.checkIMUserInfoConfilct(info, false);
						
					}
					mService.clubUsersArrive(users, entity.getClubId());
					resetMutiParkListHandle(containerKey);
				}
			}
		}
		
		//处理群列表返回
		private synchronized void handleClubsListReceive(IMRecEntity entity) {
			// Synchronized on the listener. When it completes it does not cancel its delayed
			// reset, so 6 s after the last part TELL_RESETCLUBHANDLE still runs, finds the key
			// gone and calls resetClubHandle.
			int totalParkSize = entity.getTatParks();
			String index = entity.getIndex();
			String containerKey = entity.getBusiness()+ "_" + index;
			List<Object> mulList = entity.getMulArg();
			if (reqReListContainer.containsKey(containerKey)) {
				reqReListContainer.get(containerKey).add(mulList);
				mutiParksHandler.removeMessages(TELL_RESETCLUBHANDLE);
				mutiParksHandler.sendMessageDelayed(mutiParksHandler.obtainMessage(TELL_RESETCLUBHANDLE,containerKey), MULTI_TIMEOUT);
			} else {
				List<List<Object>> mulLists = new ArrayList<List<Object>>();
				mulLists.add(mulList);
				reqReListContainer.put(containerKey, mulLists);
				mutiParksHandler.sendMessageDelayed(mutiParksHandler.obtainMessage(TELL_RESETCLUBHANDLE,containerKey), MULTI_TIMEOUT);
			}
			List<List<Object>> resultlist = reqReListContainer.get(containerKey);
			if (resultlist.size() != totalParkSize) {
				
			} else {
				List<Object> objList = new ArrayList<Object>();
				
				for (int i =0; i < resultlist.size();i++) {
					objList.addAll(resultlist.get(i));
				}
				
				List<ChatClub> clubs = new ArrayList<ChatClub>();
				for (Object object : objList) {
					ChatClub club = (ChatClub) object;
					clubs.add(club);
				}
				int size = clubs.size();
				if (size == 0) {
					// An empty list changes no stored clubs, so local clubs are not deleted.
					resetClubHandle();
				} else {
					//取出存储的所有群id
					List<String> localClubList = dbHelper.getClubGroupId();
					List<String> remoteClubList = new ArrayList<String>();
					// Only the last club is inserted with a notification. Example: local A, B, C
					// and remote B, C, D give inserts of B, C and D (notifying on D) and a delete
					// of A.
					for (int i = 0; i < size; i++) {
						ChatClub club = clubs.get(i);
						remoteClubList.add(club.getClubId());
						if (i == size-1) {
							dbHelper.insertClubToTable(club);
						} else {
							dbHelper.insertClubToTableWithoutNotify(club);
						}
					}
					//对比本地群id集合，得到已经不在列表的群
					List<String> deleteList = new ArrayList<String>();
					for (String clubId : localClubList) {
						if (!remoteClubList.contains(clubId)) {
							deleteList.add(clubId);
						}
					}
					//其中的群跟本地有区别，本地删除
					for (String deleteId : deleteList) {
						dbHelper.deleteClubById(deleteId);
					}
				}
				resetMutiParkListHandle(containerKey);
			}
		}
		
		//处理用户信息返回
		private synchronized void handleUserInfoListReceive(IMRecEntity entity, String business) {
			// Synchronized like the club list, and it also leaves its delayed reset in place after
			// it completes. Only the last entry runs the conflict check with notify set to true.
			int totalParkSize = entity.getTatParks();
			String index = entity.getIndex();
			String containerKey = business+ "_" + index;
			List<Object> mulList = entity.getMulArg();
			if (reqReListContainer.containsKey(containerKey)) {
				reqReListContainer.get(containerKey).add(mulList);
				mutiParksHandler.removeMessages(TELL_RESETUSERINFOHANDLE);
				mutiParksHandler.sendMessageDelayed(mutiParksHandler.obtainMessage(TELL_RESETUSERINFOHANDLE,containerKey), MULTI_TIMEOUT);
			} else {
				List<List<Object>> mulLists = new ArrayList<List<Object>>();
				mulLists.add(mulList);
				reqReListContainer.put(containerKey, mulLists);
				mutiParksHandler.sendMessageDelayed(mutiParksHandler.obtainMessage(TELL_RESETUSERINFOHANDLE,containerKey), MULTI_TIMEOUT);
			}
			List<List<Object>> resultlist = reqReListContainer.get(containerKey);
			if (resultlist.size() != totalParkSize) {
				
			} else {
				List<Object> objList = new ArrayList<Object>();
				for (int i =0; i < resultlist.size();i++) {
					objList.addAll(resultlist.get(i));
				}
				
				List<ChatUserInfo> userInfos = new ArrayList<ChatUserInfo>();
				for (Object object : objList) {
					userInfos.add((ChatUserInfo) object);
				}
				if (userInfos.size() == 0) {
					mutiParksHandler.sendMessage(mutiParksHandler.obtainMessage(TELL_RESETUSERINFOHANDLE,containerKey));
				} else {
					int size = userInfos.size();
					for (int i = 0; i < size; i++) {
						ChatUserInfo info = userInfos.get(i);
						if (info.getUid().equals(IMSessionManager.getIMUid(mContext))) {
							info.setIsMe(1);
						} else {
							info.setIsMe(0);
						}
						if (i == size -1) {
							dbHelper.checkIMUserInfoConfilct(info, true);
						} else {
							dbHelper.checkIMUserInfoConfilct(info, false);
						}
					}
					
					resetMutiParkListHandle(containerKey);
				}
			}
		}

		//处理其他端单聊已读回馈
		private void handleOtherClientReadedRetReceive(IMRecEntity entity) {
			String commid = entity.getCommId();
			// The agent is null, so the unread count is cleared by conversation id and chat type
			// only.
			dbHelper.clearUnreadCount(commid, ChatMessage.ChatType.Chat.getDes(),null);
		}
		//处理其他端群聊已读回馈
		private void handleOtherClientReadedGroupRetReceive(IMRecEntity entity) {
			String commid = entity.getCommId();
			dbHelper.clearUnreadCount(commid, ChatMessage.ChatType.GroupChat.getDes(),null);
		}
		
		//处理其他端应用已读回馈
		private void handleOtherClientReadedAppRetReceive(IMRecEntity entity) {
			String commid = entity.getCommId();
			int chatType =ChatMessage.ChatType.AppChat.getDes();
			String commType = entity.getCommType();	//应用类型 1为应用组 2为公众号
			// commType "2" is a service number. Anything else, including no value, counts as an
			// app chat.
			if ("2".equals(commType)) {
				chatType =ChatMessage.ChatType.ServiceNumberChat.getDes();
			}
			dbHelper.clearUnreadCount(commid, chatType,null);
		}
		
		//处理其他端管理员已读回馈
		private void handleOtherClientAdminReadedAppRetReceive(IMRecEntity entity) {
			String commid = entity.getCommId();
			int chatType =ChatMessage.ChatType.AppChat.getDes();
			String chatAgent = null;
			String commType = entity.getCommType();	//应用类型 1为应用组 2为公众号
			// Only the service-number case passes the app id as the conversation's agent.
			if ("2".equals(commType)) {
				chatType =ChatMessage.ChatType.ServiceNumberChat.getDes();
				chatAgent = entity.getAppId();
			}
			dbHelper.clearUnreadCount(commid, chatType,chatAgent);
		}
		
		//处理修改置顶回执
		private void handleModifyTopReceive(IMRecEntity entity) {
			String index = entity.getIndex();
			// Runs before onReceivePacket removes the entry.
			IMParket parket = messageQunee.get(index);
			// Gone after the 6 s timeout, which has already reported the failure.
			if (parket instanceof IMModifyTopParket) {
				IMModifyTopParket modifyParket = (IMModifyTopParket) parket;
				dbHelper.changeConversationStick(modifyParket.getTopId(), modifyParket.isSet());
			}
		}
		
		//处理个人设置
		private void handleUserConfigReceive(IMRecEntity entity) {
			// Builds a fresh AllUserConfigs from the reply; a null list yields no settings. Each
			// stored setting then sets whether its conversation receives messages: false for
			// "noRemind" and true for any other value.
			AllUserConfigs allUserConfigs = new AllUserConfigs();
			List<Object> userConfigs = entity.getMulArg();
			if (userConfigs != null) {
				for (int i = 0; i < userConfigs.size(); i++) {
					UserConfig userConfig = (UserConfig) userConfigs.get(i);
					allUserConfigs.setSetting(userConfig.getConfigId(), userConfig.getConfigs());
				}
			} 
			Map<String, String> settingMap = allUserConfigs.getSettings();
			Iterator<Entry<String,String>> it = settingMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, String> entry = it.next();
				String id = entry.getKey();
				String setting = entry.getValue();
				dbHelper.setConversationReceiveMsg(id,!"noRemind".equals(setting));
			}
		}
		//处理个人设置
		private void handleSingleUserConfig(IMRecEntity entity) {
			// Updates only the settings object used by receiveNewMessage, or a new one when none
			// exists. The conversation's receive flag in the database is not changed here.
			UserConfig userConfig = (UserConfig) entity.getSingleArg();
			if (userConfig != null) {
				AllUserConfigs allUserConfigs = AllUserConfigs.INSTANCE;
				if (allUserConfigs == null) {
					allUserConfigs = new AllUserConfigs();
				}
				allUserConfigs.setSetting(userConfig.getConfigId(), userConfig.getConfigs());
			}
		}
		/**
		 * 文件返回数据处理
		 * @param entity
		 * @param business
		 */
		private void handleChatFileReceive(IMRecEntity entity, String business) {
			// Same collection as the other list replies. A complete, non-empty list goes to
			// chatFilesArrive with the reply's club id.
			int totalParkSize = entity.getTatParks();
			String index = entity.getIndex();
			String containerKey = business+ "_" + index;
			List<Object> mulList = entity.getMulArg();
			if (reqReListContainer.containsKey(containerKey)) {
				reqReListContainer.get(containerKey).add(mulList);
				mutiParksHandler.removeMessages(TELL_RESETQUERYCLUBFILEHANDLE);
				mutiParksHandler.sendMessageDelayed(mutiParksHandler.obtainMessage(TELL_RESETQUERYCLUBFILEHANDLE,containerKey), MULTI_TIMEOUT);
			} else {
				List<List<Object>> mulLists = new ArrayList<List<Object>>();
				mulLists.add(mulList);
				reqReListContainer.put(containerKey, mulLists);
				mutiParksHandler.sendMessageDelayed(mutiParksHandler.obtainMessage(TELL_RESETQUERYCLUBFILEHANDLE,containerKey), MULTI_TIMEOUT);
			}
			List<List<Object>> resultlist = reqReListContainer.get(containerKey);
			if (resultlist.size() != totalParkSize) {
				
			} else {
				mutiParksHandler.removeMessages(TELL_RESETQUERYCLUBFILEHANDLE);
				List<Object> objList = new ArrayList<Object>();
				
				for (int i =0; i < resultlist.size();i++) {
					objList.addAll(resultlist.get(i));
				}
				
				List<ChatFile> chatFiles = new ArrayList<ChatFile>();
				for (Object object : objList) {
					chatFiles.add((ChatFile) object);
				}
				
				if (chatFiles.size() == 0) {
					mutiParksHandler.sendMessage(mutiParksHandler.obtainMessage(TELL_RESETQUERYCLUBFILEHANDLE,containerKey));
				} else {
					mService.chatFilesArrive(chatFiles, entity.getClubId());
					resetMutiParkListHandle(containerKey);
				}
			}
		}
		
		//处理文件发送成功后处理
		private void handleTransClubFileRet(IMRecEntity entity) {
			String index = entity.getIndex();
			// remove returns null when the timeout already reported failure, so a late receipt is
			// ignored. Otherwise the file is marked SUCCESS, given the server file id and stored.
			ChatFile chatFile = uploadFileQunee.remove(index);
			if (chatFile!=null) {
				chatFile.setStatus(ChatMessage.Status.SUCCESS);
				chatFile.setFileId(entity.getFileId());
				mService.chatFileSnedStatusChange(chatFile);
				dbHelper.insertClubFile(chatFile);
			}
		}
		
		//处理删除文件回执
		private void handleDeleteClubFileRet(IMRecEntity entity) {
			// The entry may be null if the timeout already fired. Any nonzero code, including 121,
			// reports failure with the server text.
			ChatFile chatFile = deleteClubFileQunee.get(entity.getIndex());
			int resultCode = entity.getResultCode();
			if (resultCode == 0) {
				mService.deleteClubFileRet(chatFile, true, "删除成功");
			} else {
				mService.deleteClubFileRet(chatFile, false, entity.getResultInfo());
			}
		}
		
		private void handlModifyIconRet(IMRecEntity entity) {
			int resultCode = entity.getResultCode();
			// Reached from both the success branch and the default branch, so the reply's own code
			// decides the outcome.
			if (resultCode == 0) {
				mService.modifyIconRet(true, "");
			} else {
				mService.modifyIconRet(false, entity.getResultInfo());
			}
		}
		/**
		 * 网盘传输返回
		 * @param entity
		 */
		private void handleTransDiskFileRet(IMRecEntity entity) {
			// DEL operations are only reported. Uploads are also stored with the real id from the
			// server.
			DiskFile diskFile = diskFileQunee.remove(entity.getIndex());
			if (diskFile != null) {
				diskFile.setStatus(ChatMessage.Status.SUCCESS);
				diskFile.setRealId(entity.getFileId());
				mService.diskFileSendStatusChanged(diskFile);
				if (!"DEL".equals(diskFile.getOpType())) {
					dbHelper.insertDiskFile(diskFile);
				}
			}
		}
		/**
		 * 网盘相关数据返回
		 * @param entity
		 * @param business
		 */
		private void handleDiskFileReceive(IMRecEntity entity, String business) {
			int totalParkSize = entity.getTatParks();
			String index = entity.getIndex();
			String containerKey = business+ "_" + index;
			List<Object> mulList = entity.getMulArg();
			if (reqReListContainer.containsKey(containerKey)) {
				reqReListContainer.get(containerKey).add(mulList);
				mutiParksHandler.removeMessages(TELL_RESETQUERYPFILEHANDLE);
				mutiParksHandler.sendMessageDelayed(mutiParksHandler.obtainMessage(TELL_RESETQUERYPFILEHANDLE,containerKey), MULTI_TIMEOUT);
			} else {
				List<List<Object>> mulLists = new ArrayList<List<Object>>();
				mulLists.add(mulList);
				reqReListContainer.put(containerKey, mulLists);
				mutiParksHandler.sendMessageDelayed(mutiParksHandler.obtainMessage(TELL_RESETQUERYPFILEHANDLE,containerKey), MULTI_TIMEOUT);
			}
			List<List<Object>> resultlist = reqReListContainer.get(containerKey);
			if (resultlist.size() != totalParkSize) {
				
			} else {
				mutiParksHandler.removeMessages(TELL_RESETQUERYPFILEHANDLE);
				List<Object> objList = new ArrayList<Object>();
				
				for (int i =0; i < resultlist.size();i++) {
					objList.addAll(resultlist.get(i));
				}
				
				List<DiskFile> diskFiles = new ArrayList<DiskFile>();
				for (Object object : objList) {
					diskFiles.add((DiskFile) object);
				}
				
				if (diskFiles.size() == 0) {
					mutiParksHandler.sendMessage(mutiParksHandler.obtainMessage(TELL_RESETQUERYPFILEHANDLE,containerKey));
				} else {
					mService.diskFilesArrived(diskFiles);
					resetMutiParkListHandle(containerKey);
				}
			}
		}
		/**
		 * 添加好友返回
		 * @param entity
		 */
		private void handAddFriendResult(IMRecEntity entity){
			// A null argument list still counts as success, with an empty result list.
			List<Object> list = entity.getMulArg();
			List<AddFriendResult> addFriendResults = new ArrayList<AddFriendResult>();
			if (list != null) {
				for (Object object : list) {
					addFriendResults.add((AddFriendResult) object);
				}
			}
			mService.addFriendRet(true, addFriendResults);
		}
		/**
		 * 获取好友申请
		 * @param entity
		 * @param business
		 */
		private void handleAddFrinedRequesReceive(IMRecEntity entity, String business) {
			// Collects friend requests like the other list replies. A complete, non-empty reply
			// goes to addFriendRequestArrived.
			int totalParkSize = entity.getTatParks();
			String index = entity.getIndex();
			String containerKey = business+ "_" + index;
			List<Object> mulList = entity.getMulArg();
			if (reqReListContainer.containsKey(containerKey)) {
				reqReListContainer.get(containerKey).add(mulList);
				mutiParksHandler.removeMessages(TELL_RESETADDFRIENDREQHANDLE);
				mutiParksHandler.sendMessageDelayed(mutiParksHandler.obtainMessage(TELL_RESETADDFRIENDREQHANDLE,containerKey), MULTI_TIMEOUT);
			} else {
				List<List<Object>> mulLists = new ArrayList<List<Object>>();
				mulLists.add(mulList);
				reqReListContainer.put(containerKey, mulLists);
				mutiParksHandler.sendMessageDelayed(mutiParksHandler.obtainMessage(TELL_RESETADDFRIENDREQHANDLE,containerKey), MULTI_TIMEOUT);
			}
			List<List<Object>> resultlist = reqReListContainer.get(containerKey);
			if (resultlist.size() != totalParkSize) { //未收全
				
			} else { //全部收全
				mutiParksHandler.removeMessages(TELL_RESETADDFRIENDREQHANDLE);
				List<Object> objList = new ArrayList<Object>();
				
				for (int i =0; i < resultlist.size();i++) {
					objList.addAll(resultlist.get(i));
				}
				
				List<FriendEvent> events = new ArrayList<FriendEvent>();
				for (Object object : objList) {
					events.add((FriendEvent) object);
				}
				
				if (events.size() == 0) {//全部收全，但无数据，本次获取删除标记
					mutiParksHandler.sendMessage(mutiParksHandler.obtainMessage(TELL_RESETADDFRIENDREQHANDLE,containerKey));
				} else { //全部收全，有数据，入库
					mService.addFriendRequestArrived(events);
					resetMutiParkListHandle(containerKey); //清除临时容器
				}
			}
		}
		/**
		 * 获取朋友
		 * @param entity
		 * @param business
		 */
		private void handleGetFrinedReceive(IMRecEntity entity, String business) {
			// Friends go to the service first. Then each entry flagged isFriend is inserted or
			// updated locally and any other entry is deleted by uid.
			int totalParkSize = entity.getTatParks();
			String index = entity.getIndex();
			String containerKey = business+ "_" + index;
			List<Object> mulList = entity.getMulArg();
			if (reqReListContainer.containsKey(containerKey)) {
				reqReListContainer.get(containerKey).add(mulList);
				mutiParksHandler.removeMessages(TELL_RESETGETFRIENDHANDLE);
				mutiParksHandler.sendMessageDelayed(mutiParksHandler.obtainMessage(TELL_RESETGETFRIENDHANDLE,containerKey), MULTI_TIMEOUT);
			} else {
				List<List<Object>> mulLists = new ArrayList<List<Object>>();
				mulLists.add(mulList);
				reqReListContainer.put(containerKey, mulLists);
				mutiParksHandler.sendMessageDelayed(mutiParksHandler.obtainMessage(TELL_RESETGETFRIENDHANDLE,containerKey), MULTI_TIMEOUT);
			}
			List<List<Object>> resultlist = reqReListContainer.get(containerKey);
			if (resultlist.size() != totalParkSize) { //未收全
				
			} else { //全部收全
				mutiParksHandler.removeMessages(TELL_RESETGETFRIENDHANDLE);
				List<Object> objList = new ArrayList<Object>();
				
				for (int i =0; i < resultlist.size();i++) {
					objList.addAll(resultlist.get(i));
				}
				
				List<Employee> friends = new ArrayList<Employee>();
				for (Object object : objList) {
					friends.add((Employee) object);
				}
				
				if (friends.size() == 0) {//全部收全，但无数据，本次获取删除标记
					mutiParksHandler.sendMessage(mutiParksHandler.obtainMessage(TELL_RESETGETFRIENDHANDLE,containerKey));
				} else { //全部收全，有数据，入库
					mService.friendArrived(friends);
					for (Employee employee : friends) {
						if (employee.isFriend) {
							dbHelper.insertOrUpdateFriend(employee, true); //表示朋友
						} else {
							dbHelper.deleteFriend(employee.getUid()); //表示不是朋友了，本地删除
						}
					}
					// The server's update time is saved only after the database pass, and only for
					// a non-empty reply.
					PreferenceUtils.getPreferences(mContext).edit().putString("com.ixmelor.smartfront.contact.FRIEND_UPDATE_TIME", entity.getUpTime()).commit();
					resetMutiParkListHandle(containerKey); //清除临时容器
				}
			}
		}
		
		@SuppressLint("HandlerLeak")
		Handler mutiParksHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TELL_RESETCLUBHANDLE:
					resetMutiParkListHandle((String) msg.obj);
					resetClubHandle();		
					break;
				case TELL_RESETHISTORYHANDLE:
					String historykey = (String) msg.obj;
					resetMutiParkListHandle(historykey);
					break;
				case TELL_RESETCLUBUSERHANDLE:
					String clubUserkey = (String) msg.obj;
					resetMutiParkListHandle(clubUserkey);
					break;
				case TELL_RESETUSERINFOHANDLE:
					String userIfokey = (String) msg.obj;
					resetUserInfoHandle(userIfokey);
					break;
				case TELL_RESETQUERYCLUBFILEHANDLE:
				case TELL_RESETQUERYPFILEHANDLE:
				case TELL_RESETADDFRIENDREQHANDLE:
				case TELL_RESETGETFRIENDHANDLE:
					String clubFileKey = (String) msg.obj;
					resetMutiParkListHandle(clubFileKey);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			};
		};
		
		String clubIndex;
		/**
		 * Acts only while clubIndex is set and then clears it, so a repeated call does nothing.
		 */
		private void resetClubHandle() {
			if (clubIndex != null) {
				curClubsParkNum = 0;
				totalClubs.clear();
				clubIndex = null;
			}
		}
		
		//回收临时变量参数
		private void resetMutiParkListHandle(String key) {
			// Safe to call with a key already removed, which happens when a delayed reset fires
			// after completion.
			if (reqReListContainer.containsKey(key)) {
				reqReListContainer.remove(key);
			}
		}
		
		private void resetUserInfoHandle(String key) {
			if (reqReListContainer.containsKey(key)) {
				reqReListContainer.remove(key);
			}
		}
	}
	
	/**
	 * Holds the credentials read when connectToServer installed it, and uses them for every later
	 * connect.
	 */
	private class MConnectionListener implements IMConnectListener {
		private String account;
		private String password;
		
		public MConnectionListener(String acc, String pass) {
			account = acc;
			password = pass;
		}
		
		@Override
		public void onConnection() {
			//已通过身份验证，无需再登陆
			if (isAuthenticated) {
				String uid = IMSessionManager.getIMUid(mService);
				String sessionId = IMSessionManager.getIMSession(mService);
				mService.sendLoginCity(uid, sessionId);
				if (mService.getConnectListener() != null) {
					mService.getConnectListener().onConnection();
				}
			} else {
				mService.imLogin(account, password);
			}
		}

		/**
		 * A disconnect leaves isAuthenticated as it is, so the next connect resumes without
		 * logging in.
		 */
		@Override
		public void onDisConnection() {
		}
	}
}
