/*
 * Takes over uncaught exceptions and shows the user a toast. It stores one row describing the
 * crash in the T_CLIENTLOG table of the agent database, then finishes all activities and passes
 * the exception on to the previous handler. The row holds the full stack trace, the root-cause
 * message, user id, device, OS, app and database versions, network type and time.
 */
package com.ixmelor.smartfront.deamon;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.apps.UpgradeManager;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.uis.BaseActivity;
import com.ixmelor.android.utils.AppUtils;
import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.DbUtils;
import com.ixmelor.android.utils.MobileInfoUtils;
import com.ixmelor.android.utils.NetUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.UUID;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录错误日志.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * The handler is called without a null check at the end of every crash, so it must be
	 * non-null.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context context;
	private String TAG = "crashHandler";
	/**
	 * The pause gives the toast time to appear before the process is handed to the default
	 * handler.
	 */
	private long sleepTime = 3000;

	/**
	 * 构造
	 * 
	 * @param pContext
	 *            上下文
	 * @param pDefaultHandler
	 *            handler
	 */
	public CrashHandler(Context pContext, Thread.UncaughtExceptionHandler pDefaultHandler) {
		this.context = pContext;
		this.mDefaultHandler = pDefaultHandler;
	}

	@Override
	public void uncaughtException(Thread pThread, Throwable pThrowable) {
		// The finally block makes sure the activities are finished and the default handler is
		// called even if collecting or saving the log throws.
		try {
			this.collectErrMessage(pThrowable);
		} finally {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				Log.e(TAG, "error : ", e);
			}
			BaseActivity.finishAllActivity();
			mDefaultHandler.uncaughtException(pThread, pThrowable);
		}
	}

	/**
	 * 
	 * 自定义错误收集,提示用户并保存错误日志
	 * 
	 * 
	 * @param ex
	 */
	private void collectErrMessage(final Throwable ex) {
		String errmsg = getRootCauseMessage(ex);
		UpgradeManager.get(context).cancelAllNotification();
		// Toast needs a Looper on its thread, and the crashing thread may be the main thread,
		// whose loop can no longer run. Looper.loop keeps this helper thread alive while the toast
		// is shown.
		new Thread()
		{
		  public void run() {
		    Looper.prepare();
		    Toast.makeText(context, "很抱歉,集成平台出现异常\n某些服务需要重启应用程序后才能正常使用", Toast.LENGTH_LONG).show();
		    Looper.loop();
		  }
		}.start();
		
		Throwable cause = null ;
		String content = null;
		if ( ex != null ) {
			ex.printStackTrace();
			cause = ex.getCause();
			
			Writer writer = new StringWriter();
			PrintWriter pw = new PrintWriter(writer);
			ex.printStackTrace(pw);
			
			// Each cause in the chain is printed as its own trace after the top trace.
			while ( cause != null ) {
				cause.printStackTrace(pw);
				cause = cause.getCause();
			}
			content = writer.toString();
			pw.close();
		}
		saveErrorMessage(content,errmsg);
	}

	/**
	 * 返回异常错误根源<code>Throwable</code>消息.
	 * 
	 * @param t
	 *            异常<code>Throwable</code>错误.
	 * 
	 * @return <code>String</code>异常错误消息.
	 */
	private static String getRootCauseMessage(Throwable t) {
		// Follows getCause until none is left and returns the last throwable's toString. For
		// example, a RuntimeException caused by IOException("x") gives "java.io.IOException: x".
		String result;
		if (null == t) {
			result = "应用程序中未捕获的异常";
		} else {
			Throwable cause;
			Throwable tmp = t;
			do {
				cause = tmp.getCause();
				if (null != cause) {
					tmp = cause;
				}
			} while (null != cause);
			result = tmp.toString();
		}
		return result;
	}

	/**
	 * The toast parameter receives the full trace and is stored as INFORMATION, while description
	 * holds the root-cause message and is stored as DESCRIPTION.
	 */
	private void saveErrorMessage(String toast,String description ) {
		// 获取UID
		String uid = this.getUid();
		// 获取PhoneModel
		String phoneModel = MobileInfoUtils.getMobileModel();
		// 获取phoneOS
		String phoneOSVersion  = MobileInfoUtils.getOSVersion();
		String phoneos  = "Android" + phoneOSVersion;
		// 获取AppVersion
		String appVersion = String.valueOf(AppUtils.getVersionCode(this.context));
		// 获取DBVersion
		String dbVersion = String.valueOf(AppUtils.getDBVersion(this.context));
		// 获取NetState
		String netstate = "无网络连接";
		// The label is the no-network text when the network is down, the Wi-Fi text on Wi-Fi, and
		// the mobile-network text otherwise.
		if ( NetUtils.isNetworkAlive(this.context)) {
			if ( NetUtils.isWifiAlive(this.context)) {
				netstate = "WIFI网络";
			} else {
				netstate = "3G网络";
			}
		}
		
		//LogLevel
		String loglevel = "1";
		String logtype = "error";
		
		// Datetime
		String datetime = DateUtils.toDisplayDateTime(new Date());
		ContentValues values = new ContentValues();
		// A fresh random UUID gives each crash row its own TID.
		values.put("TID", UUID.randomUUID().toString());
		values.put("UID", uid);
		values.put("PHONEMODEL", phoneModel);
		values.put("PHONEOS", phoneos);
		values.put("APPVERSION", appVersion);
		values.put("DBVERSION", dbVersion);
		values.put("NETSTATE", netstate);
		values.put("LOGLEVEL", loglevel);
		values.put("LOGTYPE", logtype);
		values.put("INFORMATION", toast);
		values.put("DESCRIPTION", description);
		values.put("DATETIME", datetime);
		
		DbUtils.saveDataToTableByKeyValue(AgentDataDbHelper.get(this.context).getWritableDatabase(), 
				"T_CLIENTLOG",
				"", 
				values);
	}
	
	private String getUid() {
		User user = ContextLogonManager.get(this.context).getLoggedUser();
		// A fixed label stands in for the uid when nobody is logged in.
		return user.isLogged() ? user.getUid() : "无用户登录";
	}
	
}
