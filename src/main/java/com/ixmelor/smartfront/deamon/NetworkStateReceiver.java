package com.ixmelor.smartfront.deamon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixmelor.android.utils.LogUtils;
import com.ixmelor.android.utils.NetUtils;

/**
 * On each received broadcast, asks LogUploadManager to upload logs only while Wi-Fi is up; the
 * manager's own time checks limit how often it posts.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		LogUploadManager manager = LogUploadManager.get(context);
		boolean isWifiNet = NetUtils.isWifiAlive(context);
		if (isWifiNet) {
			manager.uploadLog();
		}
		
		LogUtils.info("网络发生变化");
	 }
}
