/*
 * Keeps an MQTT connection through Paho for the logged-in user. On first start it reads
 * credentials from the remembered session and the host and port from config. It builds a client
 * with file persistence, falling back to memory, and connects on a dedicated handler thread. It
 * subscribes at QoS 1 to a public topic and to one named by the user id. Arriving messages are
 * passed as a bundle to a second handler thread, which forwards them to PushCallBack only while
 * the app is in the background or the screen is off. A screen broadcast receiver tracks the screen
 * state. Failed connects retry up to five times, 15 s apart, and a lost connection reschedules a
 * connect after 15 s.
 */
package com.ixmelor.smartfront.mqtt;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ixmelor.android.MobDitsConfig;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.utils.AppUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.util.IMPreferencesUtil;
import com.ixmelor.smartfront.main.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class MyMqttService extends Service implements MqttCallback {
	private static String DEBUG_TAG = "MqttService";
	protected static int SERVICE_NOTIFICATION = 1;
	private static final String SEND_MSG_TOPIC = "SEND_MSG_TOPIC";
	private static final String SEND_MSG_KEY = "SEND_MSG_KEY";
	/**
	 * Caps the retries made in connect's finally block; onStartCommand resets the counter to zero.
	 */
	private static int TOTAL_RECONNECT_TIMES = 5;
	private String mqtt_broker;
	private int mqtt_port;
	private static final String MQTT_THREAD_NAME = "MqttService_connect_thread";
	private static final String MQTT_URL_FORMAT = "tcp://%s:%d";
	private final String ENCODE = "UTF-8";
	/**
	 * Delay in milliseconds, used both between retry attempts and before reconnecting after a lost
	 * connection.
	 */
	private final long CONNECT_LOST_WAIT = 15000;
	/**
	 * With clean session off, the broker keeps this client id's subscriptions and queued QoS 1
	 * messages across reconnects.
	 */
	private final boolean CLEANSESSIONFLAG = false;
	private MqttDefaultFilePersistence mDataStore;
	private MqttConnectOptions mOpts;
	private MqttClient mClient;
	private Handler mConnHandler;
	private String userName;
	private String password;
	private String mDeviceId;
	private int reconnectTimes = 0;
	private String[] subject = null;
	private int[] qos = null;
	private boolean mStarted = false;
	/**
	 * Created with the service but started lazily in initMQTT, and quit in onDestroy.
	 */
	private HandlerThread MSGhandlerThread = new HandlerThread("MQTT_MSG_thread");
	private Handler MSGHandler = null;
	private IBinder mBinder;
	private ScreenOnBroadcastReciver sOffBroadcastReciver;
	private MemoryPersistence mMemStore ;
	private ActivityManager mActivityManager;
	private String mPackageName;
	private Handler mMainHandler = new Handler();
	
	/**
	 * Static and volatile because the receiver writes it on the main thread and the message thread
	 * reads it.
	 */
	public static volatile boolean isScreenOff = false;
	
	@Override
	public void onCreate() {
		Log.i(DEBUG_TAG, "oncreat");
		super.onCreate();
		mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		mPackageName = getPackageName();
		mBinder = new MqttBinder();
		sOffBroadcastReciver = new ScreenOnBroadcastReciver();
		IntentFilter recevierFilter = new IntentFilter();
		recevierFilter.addAction(Intent.ACTION_SCREEN_ON);
		recevierFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(sOffBroadcastReciver, recevierFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(DEBUG_TAG, "MqttService.onStartCommand()");
		super.onStartCommand(intent, flags, startId);
		// Each start command restores the full retry budget. The first start builds everything;
		// later starts only reconnect when the client is disconnected.
		reconnectTimes = 0;
		if (mClient == null) {
			startConnectPushService();
		} else if (!mClient.isConnected()) {
			connect();
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(sOffBroadcastReciver);
		if (mConnHandler != null) {
			// Disconnecting is queued on the connection thread behind any pending connect work,
			// and then that thread's looper is quit.
			mConnHandler.post(new Runnable() {
				public void run() {
					disconnect();
					mConnHandler.getLooper().quit();
				}
			});
		}
		MSGhandlerThread.quit();
		Log.v(DEBUG_TAG, "MqttService.onDestroy");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void initDate() {
		String field_project="smfr";
		// The session is restored before the user is read. The uid then serves as username, client
		// id and personal topic.
		ContextLogonManager.get(getApplicationContext()).restoreRememberedLoggedSession();
		String uid=ContextLogonManager.get(getApplicationContext()).getLoggedUser().getUid();
		String passwords=ContextLogonManager.get(getApplicationContext()).getLoggedUser().getPassword();
        // The auth code is read and discarded.
        ContextLogonManager.get(getApplicationContext()).getLoggedUser().getAuthCode();
		userName = uid;
		password = passwords;
		mqtt_broker = MobDitsConfig.get(this).pushXmppHost;
		mqtt_port = MobDitsConfig.get(this).pushXmppPort;
		mDeviceId = uid;

		// subscribe topics
		SubscribeEntry sub1 = new SubscribeEntry("publicTopic", 1);
		SubscribeEntry sub2 = new SubscribeEntry(uid, 1);
		ArrayList<SubscribeEntry> list = new ArrayList<SubscribeEntry>();
		list.add(sub1);
		list.add(sub2);
		// The entries are copied into parallel arrays as subscribe(String[], int[]) expects;
		// subject[i] pairs with qos[i].
		int SublistLength = list.size();
		subject = new String[SublistLength];
		qos = new int[SublistLength];
		for (int i = 0; i < SublistLength; i++) {
			subject[i] = list.get(i).getSubject();
			qos[i] = list.get(i).getQos();
		}

		Log.d(DEBUG_TAG, String.format("username = %s , project = %s , broker = %s , subject = [%s][%s]", userName, field_project, mqtt_broker, Arrays.toString(subject), Arrays.toString(qos)));
	}
	
	private void initMQTT() {//初始化
		//启动handler
		if(!MSGhandlerThread.isAlive()){
			MSGhandlerThread.start();
		    if(this.MSGHandler == null){
		    	MSGHandler = new Handler(MSGhandlerThread.getLooper(), new Handler.Callback() {
	    			@Override
	    			public boolean handleMessage(Message msg) {
	    				String topicname = msg.getData().getString(SEND_MSG_TOPIC);
	    				String send_msg = msg.getData().getString(SEND_MSG_KEY);
						// Messages arriving while the app is in the foreground with the screen on
						// are dropped here.
						if (!isAppOnForeground() || isScreenOff) {
							PushCallBack calback = new PushCallBack(getApplicationContext());
							try {
								calback.messageArrived(getApplicationContext(),	topicname, send_msg, false, mClient);
							} catch (Exception e) {
								e.printStackTrace();
							}						   
						}   
						return true;
					}
                });
		    }
		}
		
		Log.i(DEBUG_TAG, "mDeviceId:" + mDeviceId);

		try {
			// File persistence lives in the cache directory. If its constructor throws, the memory
			// store is used so the client can still be built.
			mDataStore = new MqttDefaultFilePersistence(getCacheDir().getAbsolutePath());
		}catch(Exception e){
			e.printStackTrace();
			mDataStore = null;
			mMemStore = new MemoryPersistence();
		}
		mOpts = new MqttConnectOptions();
		mOpts.setUserName(userName);
		mOpts.setPassword(password.toCharArray());
		mOpts.setCleanSession(CLEANSESSIONFLAG);
		// Paho reads the keep-alive interval in seconds.
		mOpts.setKeepAliveInterval(2000);// 设置心跳间隔
		String url = String.format(Locale.CHINA, MQTT_URL_FORMAT, mqtt_broker, mqtt_port);
		Log.i(DEBUG_TAG, "Connect url:" + url);
		try {
			if (mDataStore != null) {
				Log.i(DEBUG_TAG, "Connecting with DataStore");
				// The client id is mDeviceId, which equals the uid.
				mClient = new MqttClient(url, mDeviceId, mDataStore);
			} else {
				Log.i(DEBUG_TAG, "Connecting with MemStore");
				mClient = new MqttClient(url, mDeviceId, mMemStore);
			}

		} catch (MqttException e1) {
			e1.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs only when the session yields a username; otherwise mConnHandler and mClient stay null
	 * and the next start command tries again.
	 */
	private void startConnectPushService() {
		initDate();
		if (StringUtils.hasText(userName)) {
			HandlerThread connect_thread = new HandlerThread(MQTT_THREAD_NAME);
			connect_thread.start();
			mConnHandler = new Handler(connect_thread.getLooper());
			initMQTT();
			connect();
		}
	}

	private void connect() {
		Log.v(DEBUG_TAG, "MqttService.connect()");
		// All connect work runs in order on the connection thread.
		mConnHandler.post(new Runnable() {
			public void run() {
				try {
					mClient.setCallback(MyMqttService.this);
					mClient.connect(mOpts);
					mClient.subscribe(subject, qos);
					mStarted = true; // Service is now connected
					Log.i(DEBUG_TAG, "Successfully connected and subscribed starting keep alives");
				} catch (Exception e) {
					e.printStackTrace();
					mStarted = false; // Service is no longer connected
				} finally {
					// A failed attempt sleeps 15 s, which blocks the connection thread, and then
					// posts another attempt; with a cap of 5 that gives at most 6 attempts per
					// start command. connectionLost does not reset the counter, so an exhausted
					// budget also stops retries after a lost connection.
					if (!mClient.isConnected() && reconnectTimes < TOTAL_RECONNECT_TIMES) {
						reconnectTimes++;
						Log.w(DEBUG_TAG, "connection lost try connect ag " + reconnectTimes);
						sleep(CONNECT_LOST_WAIT);
						connect();
					}
				}
			}
		});
	}

	public void disconnect() {
		if (mClient != null) {
			try {
				mClient.disconnect();
				Log.v(DEBUG_TAG, "断开mqtt中");
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void connectionLost(Throwable e) {
		Log.i(DEBUG_TAG, "MyMqttService.connectionLost()");
		mStarted = false; // reset the flag
		// try to reconnect after 15sec
		mConnHandler.postDelayed(new Runnable() {
			public void run() {
				connect();
			}
		}, CONNECT_LOST_WAIT);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {

	}

	@Override
	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
		Log.i(DEBUG_TAG, "  Topic:\t" + topic + "  Message:\t"
				+ new String(message.getPayload()) + "  QoS:\t"
				+ message.getQos());
		// Handing off to the message thread keeps PushCallBack work off Paho's callback thread.
		// MSGHandler is non-null here because initMQTT runs before connect sets this callback.
		Message msg = MSGHandler.obtainMessage();
		
		Bundle b = new Bundle();
		// The bundle payload is decoded as UTF-8, while the log line above uses the platform's
		// default charset.
		b.putString(SEND_MSG_KEY,new String(message.getPayload(),ENCODE));
		b.putString(SEND_MSG_TOPIC, topic);
		msg.setData(b);
		msg.sendToTarget();
	}
	
	
	/**
	 * <p/>
	 * Title: updateServiceNotification
	 * <p/>
	 * Description: 更改后台运行通知显示
	 *
	 * @param message
	 */
	public void updateServiceNotification(String message) {
		//如果设置了通知
		if(IMPreferencesUtil.getInstance(this).getPreferences().getBoolean("foregroundService", true)){
			String title = IMPreferencesUtil.getInstance(this).getPreferences().getString("集成平台", "集成平台");
			Intent notificationIntent = new Intent(this,MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pendingIntent =
					PendingIntent.getActivity(this, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification.Builder build = new Notification.Builder(this)
					.setSmallIcon(R.drawable.launcher)
					.setContentTitle(title)
					.setContentText(message)
					.setTicker(title)
					.setContentIntent(pendingIntent);
			Notification n ;
			// API 16 and above use build(); older versions use getNotification().
			if (Build.VERSION.SDK_INT >= 16){
				n=build.build();
				
			}else{
				n=build.getNotification();
				
			}
			// The same id is used every time, so repeated calls replace the shown notification.
			startForeground(SERVICE_NOTIFICATION, n);
		}
	}

	/**
	 * Starts the service; repeated calls go to onStartCommand, which reconnects only when needed.
	 */
	public static void handAction(Context context) {
		Intent intent=new Intent(context,MyMqttService.class);
		context.startService(intent);
	}

	/**
	 * An interrupt is logged and the wait ends early.
	 */
	private void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
	
	class ScreenOnBroadcastReciver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				isScreenOff = false;
			}
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				isScreenOff = true;
			}
		}
	}
	
	public class MqttBinder extends Binder {
		public MyMqttService getService() {
			return MyMqttService.this;
		}
	}
	
	/**
	 * 程序是否在前台
	 * @return
	 */
	public boolean isAppOnForeground() {
		// Checks only the top task: the app counts as foreground when that task's top activity
		// belongs to this package and AppUtils.isProcessInFront agrees.
		List<ActivityManager.RunningTaskInfo> taskInfos = mActivityManager
				.getRunningTasks(1);
		
		if (taskInfos.size() > 0
				&& TextUtils.equals(this.getPackageName(), taskInfos.get(0).topActivity.getPackageName())
				&& AppUtils.isProcessInFront(mActivityManager)) {
			
			return true;
		}
		return false;
	}
	
	/**
	 * Each run first removes its own pending posts from the main handler. It then shows the
	 * foreground notification when the app is in the background, or calls stopForeground(true) to
	 * remove the notification otherwise.
	 */
	Runnable monitorStatus = new Runnable() {

		@Override
		public void run() {
			try {
				Log.i(DEBUG_TAG, "monitorStatus is running... " + mPackageName);
				mMainHandler.removeCallbacks(monitorStatus);
				if (!isAppOnForeground()) {
					Log.i(DEBUG_TAG, "app run in background...");
					MyMqttService.this.updateServiceNotification("正在后台运行");
				} else {
					MyMqttService.this.stopForeground(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		};
}
