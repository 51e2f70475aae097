/*
 * Turns each MQTT push payload (JSON text) into an Android status-bar notification. messageArrived
 * parses the payload into a PushMsgEntity, requires a business code, and passes the content and
 * the three source parts to notifyClient. When the "foregroundService" preference is on,
 * notifyClient holds a partial wake lock while setNotification builds the mNotification field,
 * then adds LED, vibration and sound from preferences and posts it. The per-source counter map,
 * the notification manager and the notification ids all come from the IMNotificationHelper
 * instance, and addNotificationMGR must set them up before any message is handled.
 */
package com.ixmelor.smartfront.mqtt;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.ixmelor.android.utils.Assert;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.activity.ChatActivity;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.util.IMNotificationHelper;
import com.ixmelor.smartfront.chat.util.IMPreferencesUtil;
import com.ixmelor.smartfront.main.MainActivity;

import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;

public class PushCallBack {

	private static String DEBUG_TAG = "PushCallBack";
	
	private static final String APP_NAME = "smartfront";
	
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	
	/**
	 * Number of notifications built per sourceId; setNotification increments it and copies it into
	 * Notification.number.
	 */
	private Map<String,Integer> mNotificationCount;
	private IMNotificationHelper mNotificationHelper;
	private static final int MAX_TICKER_MSG_LEN = 50;
	private Vibrator mVibrator;
	private Context context;
	private static int NOTIFY_ID = 0;
	
	private static final String BUSINESSCODE_IMPUSH = "IMpush";
	
	private static final String SOURCESYS_IM = "IM";
	
	private static final String SOURCETYPE_USER = "USER";
	
	private static final String SOUCETYPE_CLUB = "CLUB";
	
	private static final String SOUCETYPE_APP = "APP";
	
	protected PowerManager.WakeLock mWakeLock;
	
	public PushCallBack(Context context){
		this.context = context;
        PowerManager pm = (PowerManager) context.getSystemService(
				Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running but not the screen; notifyClient acquires it
        // and releases it around each notification.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, APP_NAME);
        mVibrator= (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        addNotificationMGR();
	}
	
	public void messageArrived(Context context,String topicName, String msg,boolean notifyShowing, MqttClient client) throws Exception {
		Log.d(DEBUG_TAG,String.format("MsgReceive [%s]  [%s] [%s]",topicName,msg,notifyShowing));
		// A payload that parses to null is rejected with an exception, and Assert.hasText then
		// requires the business code to have text.
		PushMsgEntity msgEntity = JSON.parseObject(msg, PushMsgEntity.class);
		if(msgEntity==null){
			throw new Exception("推送消息格式解析错误");
		}
		String msgBusiness = msgEntity.getBusinessCode();
		Assert.hasText(msgBusiness, "推送业务码为空");
		String msgStr = msgEntity.getContent();
		String sourceSys = msgEntity.getSourceSys();
		String sourceType = msgEntity.getSourceType();
		String sourceId = msgEntity.getSourceId();
		// The three source parts are only logged here when all are present; notifyClient receives
		// them even when some are null.
		if(sourceSys!=null&&sourceType!=null&&sourceId!=null){
			Log.d(DEBUG_TAG,"sourceSys: "+sourceSys+" sourceType: "+sourceType+" sourceId: "+sourceId);
		}
		notifyClient(msgBusiness,sourceSys,sourceType,sourceId,msgStr);
	
	}
	
	private void notifyClient(String msgBusiness, String sourceSys,String sourceType,String sourceId,String msgContent) {
		// The preference defaults to true; when it is false the message is dropped without taking
		// the wake lock or posting anything.
		boolean isForegroundService = IMPreferencesUtil.getInstance(context).getPreferences().getBoolean("foregroundService", true);
		if (isForegroundService) {
			mWakeLock.acquire();
			try {
				// Reset before each build, so a message that setNotification does not handle
				// leaves it null and returns here instead of reposting the previous notification.
				mNotification = null;
				setNotification(msgBusiness,sourceSys,sourceType,sourceId,msgContent);
				if (mNotification == null) {
					return;
				}
				setLEDNotification();
				// The finally block releases the wake lock even when building or posting the
				// notification throws.
				int notifyId = mNotificationHelper.addNewNotification(sourceId);
				boolean vibraNotify = IMPreferencesUtil.getInstance(context).getPreferences().getBoolean("vibration", false);
				if(vibraNotify){
					mNotification.defaults|=Notification.DEFAULT_VIBRATE;
				}
				// The key "silientnotify" is read as spelled and defaults to true, so sound is
				// added only when it has been stored as false.
				boolean isSileentNotify = IMPreferencesUtil.getInstance(context).getPreferences().getBoolean("silientnotify", true);
				if(!isSileentNotify){
					mNotification.defaults|=Notification.DEFAULT_SOUND;
				}
				mNotificationManager.notify(notifyId, mNotification);
			} finally {
				mWakeLock.release();
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void setNotification(String msgBusiness,String sourceSys,String sourceType,String sourceId,String msgStr) {
		// The count is raised before the business code is checked, so messages that produce no
		// notification still increase their source's count.
		int mNotificationCounter = 0;
		if (mNotificationCount.containsKey(sourceId))
		{
			mNotificationCounter = mNotificationCount.get(sourceId);
		}
		mNotificationCounter += 1;
		mNotificationCount.put(sourceId,mNotificationCounter);
		
		Intent intent = null;
		//下述的中，intent content类型，需要与业务码的类型一致方可触发
		if(BUSINESSCODE_IMPUSH.equals(msgBusiness)){
			//暂定： 当type为IM，群组或聊天的发送者id不为空，均认为是IM发起的;
			if(sourceSys!=null&&sourceType!=null&&sourceId!=null){
				if(sourceSys.equals(SOURCESYS_IM)){
					// USER maps to Chat, CLUB to GroupChat and APP to AppChat; any other source
					// type keeps -1 and falls through to the MainActivity default below.
					int chatType = -1;
					if(SOURCETYPE_USER.equals(sourceType)){
						chatType = ChatMessage.ChatType.Chat.getDes();
					}else if(SOUCETYPE_CLUB.equals(sourceType)){
						chatType = ChatMessage.ChatType.GroupChat.getDes();
					}else if(SOUCETYPE_APP.equals(sourceType)){
						chatType = ChatMessage.ChatType.AppChat.getDes();
					}
					if(chatType!=-1){
						// The "system_remind" source opens MainActivity with the same extras
						// instead of a chat screen.
						if("system_remind".equals(sourceId)){
							intent = new Intent(context, MainActivity.class);
							intent.putExtra("oppositeUid", sourceId);
							intent.putExtra("chatType", chatType);
						}else{
							intent = new Intent(context, ChatActivity.class);
							intent.putExtra("oppositeUid", sourceId);
							intent.putExtra("chatType", chatType);
						}
					}
				}
			}
			if(intent==null){
				intent = new Intent(context, MainActivity.class);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
			

		if (intent != null) {
			// Example: "hi there\nmore" gives newline 8, so the ticker is "hi there [...]"; an
			// 80-character text with no newline is cut to 50 characters plus " [...]"; a short
			// single-line text stays whole.
			int newline = msgStr.indexOf('\n');
			int tickerWidth = 0;
			if (newline >= 0) {
				tickerWidth = newline;
			}
			if (tickerWidth > MAX_TICKER_MSG_LEN || msgStr.length() > MAX_TICKER_MSG_LEN) {
				tickerWidth = MAX_TICKER_MSG_LEN;
			}
			String tickerText = msgStr;
			if (tickerWidth > 0) {
				tickerText = msgStr.substring(0, tickerWidth) + " [...]";
			}
			
			int notifyId = mNotificationHelper.addNewNotification(sourceId);
			
			// The notification id is the request code, so each id gets its own PendingIntent, and
			// FLAG_UPDATE_CURRENT replaces the extras of one already held under that id.
			PendingIntent notifyIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification.Builder builder = new Notification.Builder(context)
					.setSmallIcon(R.drawable.launcher)
					.setContentTitle("新消息:")
					.setContentText(msgStr)
					.setTicker(tickerText) //提示栏显示
					.setContentIntent(notifyIntent)
					.setAutoCancel(true);
			
			// API 16 and later use build(); older releases only offer getNotification().
			if (Build.VERSION.SDK_INT >= 16.0f) {
				mNotification = builder.build();
			} else {
				mNotification = builder.getNotification();
			}

			// 多条通知
			if (mNotificationCounter > 1) {
				// A count badge is set only from the second notification of a source onwards.
				mNotification.number = mNotificationCounter;
			}
		}
	
	}
	
	/**
	 * Called from the constructor because setNotification and notifyClient use these three fields
	 * on every message.
	 */
	private void addNotificationMGR(){
		mNotificationHelper = IMNotificationHelper.getInstance(context);
		mNotificationManager = mNotificationHelper.getNotificationManager();
		mNotificationCount = mNotificationHelper.getNotificationCountMap();
	}
	
	private void setLEDNotification() {
		boolean isLEDNotify = IMPreferencesUtil.getInstance(context).getPreferences().getBoolean("led", true);
		if (isLEDNotify) {
			// Magenta light on for 300 ms and off for 1000 ms; these values take effect only
			// together with FLAG_SHOW_LIGHTS.
			mNotification.ledARGB = Color.MAGENTA;
			mNotification.ledOnMS = 300;
			mNotification.ledOffMS = 1000;
			mNotification.flags = mNotification.flags | Notification.FLAG_SHOW_LIGHTS;
		}
	}
	
}
