package com.ixmelor.android.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Facts about the device, sent with the client registration and the logs.
 */
public class MobileInfoUtils {

	/**
	 * User agent of the WebView, set at start-up so HTTP requests present the same agent as the
	 * pages.
	 */
	public static String mUserAgent;

	private static MobileInfoUtils __INSTANCE__;

	private final Context context;

	private MobileInfoUtils(Context context) {
		this.context = context;
	}

	public static MobileInfoUtils getInstance(Context context) {
		synchronized (MobileInfoUtils.class) {
			if (__INSTANCE__ == null) {
				__INSTANCE__ = new MobileInfoUtils(context.getApplicationContext());
			}
			return __INSTANCE__;
		}
	}

	/**
	 * The WebView user agent when known, else the platform HTTP agent.
	 */
	public static String getUserAgent() {
		return mUserAgent != null ? mUserAgent : System.getProperty("http.agent");
	}

	/**
	 * The device id, or null when it may not be read (since Android 10 only privileged apps may).
	 */
	@SuppressWarnings("deprecation")
	public String getIMEI() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * The subscriber id, or null when it may not be read.
	 */
	public String getIMSI() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * The Wi-Fi MAC address as the platform reports it, or null.
	 */
	@SuppressWarnings("deprecation")
	public static String getMac(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm == null ? null : wm.getConnectionInfo();
			return info == null ? null : info.getMacAddress();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getMobileModel() {
		return Build.MODEL;
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

}
