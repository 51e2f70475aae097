/*
 * Runs a background service that checks the foreground task every 50 ms and reopens a re-login
 * screen when this app comes back to the front after a home launcher was in front, or after the
 * screen was turned on. A worker thread started in onCreate reads the flags isLocked,
 * isScreenTurnToLight and isScreenOn, which a screen on/off receiver sets. prePackageName keeps
 * the previous check's foreground package, so a return from a launcher can be recognised. One
 * other fixed package gets the same treatment through a separate protect activity. When destroyed,
 * the service starts itself again.
 */
package com.ixmelor.smartfront.login;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.ixmelor.android.agents.ContextLogonManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 软件锁定服务
 */
public class AppProtectedLock extends Service {

	/**
	 * 用于查询当前运行的任务
	 */
	public ActivityManager mActivityManager;
	/**
	 * 软件开启后的主界面Activity类名
	 */
	private String launchActivityName;
	/**
	 * 软件被锁定后，显示的界面（重新登录界面）
	 */
	public Intent lockIntent;
	public Intent otherAppLockIntent;
	/**
	 * Starts true so the first check never locks; it turns false whenever a foreign package is in
	 * front.
	 */
	public boolean isLocked = true;
	public volatile boolean isScreenOn = true;
	public volatile boolean isScreenTurnToLight = false;
	private long startTime = 0;
	private Thread protectThread;
	private List<String> homeNames;
	private String prePackageName;
	private ScreenOnBroadcastReciver sOnBroadcastReciver;
	private volatile boolean isTimerStart = false;
	private long sleepTime = 10000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
		// The main launch activity's class name, over which the lock screen is never shown.
		launchActivityName = intent.getComponent().getClassName();
		mActivityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		lockIntent = new Intent();
		lockIntent.setClass(this, ReLoginActivity.class);
		lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		otherAppLockIntent = new Intent();
		otherAppLockIntent.setClass(this, OtherAppProtectActivity.class);
		otherAppLockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 获取开启时间
		startTime = System.currentTimeMillis();

		protectThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The loop only ends when interrupt() from onDestroy hits the sleep.
					while (true) {
						// 获取当前运行的任务
						List<ActivityManager.RunningTaskInfo> runningTask = mActivityManager.getRunningTasks(1);
						if (runningTask != null && runningTask.size() > 0) {
							// 获取当前最前面的任务
							ActivityManager.RunningTaskInfo info = runningTask.get(0);
							// 获取对应的包名
							String packageName = info.baseActivity
									.getPackageName();
							// 判断是不是在本包名下
							if (packageName.equals(getPackageName())) {
								// 如果不是登陆进入的,并且当登陆状态发生变化才启动登陆
								if ((!isLocked && isHome(prePackageName)
								|| isScreenTurnToLight)
										&& isUserLogged()) {

									// 设置为登陆锁定状态
									isLocked = true;
									// Cleared so that one screen-on broadcast causes at most one
									// lock.
									isScreenTurnToLight = false;

									long endTime = System.currentTimeMillis();
									long loginSpanTime = endTime - startTime;
									// Skipped when the top activity is the launch activity or the
									// other-app protect activity, so neither is covered by the
									// re-login screen.
									if (!launchActivityName.equals(info.topActivity.getClassName())
											&& !OtherAppProtectActivity.class.getName()
													.equals(info.topActivity.getClassName())) {
										startActivity(lockIntent);
									}
								}
								// 屏幕关闭后记录开始计时的时间
								if (!isScreenOn && !isTimerStart) {
									isTimerStart = true;
									startTime = System.currentTimeMillis();
								}

								if (isScreenOn) {
									startTime = System.currentTimeMillis();
								}
							} else if (packageName.equals("com.tobacco.hnzydc")) {
								// Unlike this app's own branch, no login check is made before the
								// protect screen is shown.
								if (!isLocked && isHome(prePackageName) || isScreenTurnToLight) {
									isScreenTurnToLight = false;
									isLocked = true;
									otherAppLockIntent.putExtra("com.ixmelor.smartfront.login.OtherAppProtectActivity.APP_NAME", "com.tobacco.hnzydc");
									startActivity(otherAppLockIntent);
								}
							} else {

								// Any other foreground package unlocks, so a later return through
								// a launcher triggers the lock.
								isLocked = false;
								if (getPackageName().equals(prePackageName))
									startTime = System.currentTimeMillis();
							}

							// Remembered so the next check can tell which package was in front
							// just before.
							prePackageName = packageName;

						}
						Thread.sleep(50);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		protectThread.setName("保护密码线程");
		protectThread.start();

		sOnBroadcastReciver = new ScreenOnBroadcastReciver();
		IntentFilter recevierFilter = new IntentFilter();
		recevierFilter.addAction(Intent.ACTION_SCREEN_ON);
		recevierFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(sOnBroadcastReciver, recevierFilter);
		super.onCreate();
	}

	private List<String> getHomes() {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}

	/**
	 * 判断当前用户是否已经登录（初步验证）
	 * 
	 * @return
	 */
	protected boolean isUserLogged() {
		// Tries to restore a remembered session first, so the lock appears only when some session
		// exists.
		if (!ContextLogonManager.get(this).isUserLogged()) {
			ContextLogonManager.get(this).restoreRememberedLoggedSession();
		}
		return ContextLogonManager.get(this).isUserLogged();
	}

	/**
	 * 判断包名是否属于桌面（Launcher）应用
	 * 
	 * @param packageName
	 * @return
	 */
	private boolean isHome(String packageName) {
		boolean isHomePkg = false;
		// The launcher list is queried once and cached, so launchers installed later are not
		// recognised.
		if (homeNames == null)
			homeNames = getHomes();
		if (homeNames != null) {
			for (String homeNmae : homeNames) {
				if (homeNmae.equals(packageName)) {
					isHomePkg = true;
					break;
				}
			}
		}

		return isHomePkg;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(sOnBroadcastReciver);
		protectThread.interrupt();
		super.onDestroy();
		// Starting the service again here means that stopping it brings it straight back.
		handAction(this);

	}

	/**
	 * Runs on the main thread and writes the volatile screen flags that the check thread reads.
	 */
	class ScreenOnBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Intent.ACTION_SCREEN_ON.equals(action)) {

				isScreenOn = true;
				// 手机屏幕点亮
				isScreenTurnToLight = true;
				isTimerStart = false;

			}
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				isScreenOn = false;

			}

		}

	}

	public static void handAction(Context context) {
		Intent intent = new Intent(context, AppProtectedLock.class);
		context.startService(intent);
	}
}
