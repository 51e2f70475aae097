/*
 * Reacts to the platform's logout broadcast. If the IM and MQTT services are already running, it
 * disconnects them. It then finishes all activities and opens the main screen in a new task kept
 * out of recents; other actions are ignored.
 */
package com.ixmelor.smartfront;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixmelor.android.uis.BaseActivity;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.main.MainActivity;
import com.ixmelor.smartfront.mqtt.MyMqttService;

public class SmartLogoutBroadcastReciver extends BroadcastReceiver {

	private Context mContext;
	private IMService mIMService;
	private MyMqttService mMqttService;
	public SmartLogoutBroadcastReciver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stored in a field because both disconnect helpers read it.
		mContext = context;
		if("com.ixmelor.mobdit.logout.broadcast_intent".equals(intent.getAction())){
			Log.d("登出广播接收", "集成平台登出了");
			//断开链接IM
			disconnectIM();
			//断开Mqtt
			disconnectMqtt();
			BaseActivity.finishAllActivity();
			//重新登录
			Intent i = new Intent(context,MainActivity.class);
			// NEW_TASK is required because a receiver's context is not an activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(i);
		}
	}

	private void disconnectIM() {
		Intent bindIntent = new Intent(mContext, IMService.class);
		// peekService only returns a binder for a service that is already bound; it never starts
		// one, so a stopped service is simply skipped.
		IBinder imobj = peekService(mContext, bindIntent);
		if (imobj != null) {
			mIMService = ((IMService.IMBinder) imobj).getService();
			if (mIMService != null) {
				mIMService.disConnectToServer();
			}
		}
	}

	private void disconnectMqtt() {
		Intent bindIntent = new Intent(mContext, MyMqttService.class);
		// Casting a null binder is allowed, so the null check below still covers the case where
		// the service is not running.
		MyMqttService.MqttBinder mqobj = (MyMqttService.MqttBinder) peekService(mContext, bindIntent);
		if (mqobj != null) {
			mMqttService = mqobj.getService();
			if (mMqttService != null) {
				mMqttService.disconnect();
			}
		}
	}
}
