/*
 * Application class that on startup caches the WebView user agent and restores a remembered
 * session, starting the phone-state listener if a user is logged in. It installs a crash handler
 * chained to the previous default and asks for a location fix. Each fix goes to the single
 * listener set through requestLocation, then updates are removed, so a REQUEST_LOCATION broadcast
 * must re-register for the next fix. Static flags control the password protection lock.
 */
package com.ixmelor.smartfront;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;
import android.webkit.WebView;

import com.ixmelor.android.MobDits;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.utils.MobileInfoUtils;
import com.ixmelor.smartfront.contact.PhoneStateService;
import com.ixmelor.smartfront.deamon.CrashHandler;
import com.ixmelor.smartfront.deamon.LogUploadManager;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

public  class SmartFront extends MobDits implements TencentLocationListener{
	
	private TencentLocationManager locationManager;
	private TencentLocationRequest request;
	private LocationChangedListener mLocationChangedListener;
	public String city="";
	
	@Override
	protected void initCommonObjects() {
		super.initCommonObjects();
	}
	//用于指定是否进行密码保护锁
	public static boolean isProtectLock = true;
	
	//用于标记是否需要保护锁已按休眠应用
	public static boolean isProtectLockBySleep = false;
	
	//定义休眠时长
	public static final long lockSleepTime = 20 * 1000;
	
	/**
	 * Sets both lock flags to the same value, so turning the lock off also clears the sleep flag.
	 */
	public static void changeLockStatus(boolean isLock) {
		isProtectLockBySleep = isLock;
		isProtectLock = isLock;
	}
	    
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install belongs in attachBaseContext so secondary dex files are loaded before
		// any of their classes are used.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		// A throwaway WebView is built only to read the default user-agent string and is destroyed
		// right away; this runs on the main thread during application start.
		WebView webView = new WebView(this);
		String userAgent = webView.getSettings().getUserAgentString();
		webView.destroy();
		MobileInfoUtils.mUserAgent = userAgent;

		ContextLogonManager.get(this).restoreRememberedLoggedSession();
		if (ContextLogonManager.get(this).isUserLogged()) {
			PhoneStateService.actionPhoneStateListener(this);
		}

		//日志记录
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
		//启动定位服务
		request=TencentLocationRequest.create();
		request.setRequestLevel(3);//地址信息
		locationManager = TencentLocationManager.getInstance(this);
		locationManager.requestLocationUpdates(request, this);//注册回调监听器
		// The receiver is registered on the application itself, so it stays active for the life of
		// the process.
		IntentFilter ift = new IntentFilter(REQUEST_LOCATION);
		RequestLocationBroadcastReceiver br = new RequestLocationBroadcastReceiver();
		registerReceiver(br,ift);
		//log上传
		LogUploadManager.get(SmartFront.this).uploadLog();
		super.onCreate();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	class RequestLocationBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(REQUEST_LOCATION.equals(intent.getAction())){
				locationManager.requestLocationUpdates(request, SmartFront.this);
			}
		}
	}
	
	
	public interface LocationChangedListener{
		void onLocationChanged(TencentLocation location);
	}
	
	public void requestLocation(LocationChangedListener l) {
		// Keeps only one listener; a later call replaces the earlier one. The listener is not
		// cleared after notification, so it also receives fixes triggered by later broadcasts.
		mLocationChangedListener = l;
	}
	
	public static final String REQUEST_LOCATION = "com.ixmelor.smartfront.REQUEST_LOCATION";
	
	@Override
	public void onLocationChanged(TencentLocation location, int error,
			String reason) {
		// The listener gets the location whatever the error code is. Updates are then removed, so
		// each request delivers one fix.
		if(mLocationChangedListener!=null){
			mLocationChangedListener.onLocationChanged(location);
		}
		locationManager.removeUpdates(this);
	}

	@Override
	public void onStatusUpdate(String name, int status, String desc) {
		
	}
	
}
