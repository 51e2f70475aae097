/*
 * Base activity that locks the app once a logged-in user leaves it in the background or turns the
 * screen off. When a user is logged in, onStop (with the app no longer in front) and the
 * screen-off receiver both schedule the shared LaunchProtectLockRunnable. After sleepTime that
 * runnable sets the global lock flag on SmartFront. For a logged-in user, onStart cancels any
 * pending countdown; if the flag was already set, onStart clears it and opens ReLoginActivity. On
 * restart or start it also asks the server in the background whether a QR-code login is active.
 * isUserLogged restores a remembered session before answering, so each check may reload session
 * state.
 */
package com.ixmelor.smartfront;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.uis.SecurityInterceptActivity;
import com.ixmelor.android.utils.AppUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.chat.util.IMNotificationHelper;
import com.ixmelor.smartfront.login.AppProtectedLock;
import com.ixmelor.smartfront.login.LoginActivity;
import com.ixmelor.smartfront.login.QRLoginActivity;
import com.ixmelor.smartfront.login.ReLoginActivity;
import com.ixmelor.smartfront.main.MainActivity;
import com.ixmelor.smartfront.mqtt.MyMqttService;

import java.util.List;
import java.util.Map;

public class AppProtectLockSecurityActivity extends SecurityInterceptActivity {
    private ScreenOnBroadcastReciver sOnBroadcastReciver; // 手机锁屏、解屏广播
    private IntentFilter recevierFilter; // 锁屏广播的Intent过滤器
    private LaunchProtectLockRunnable protectRunnable; // 休眠定时锁状态监视器
    /**
     * Delay in milliseconds between leaving the app (or screen-off) and the lock flag being set:
     * 20000 is 20 seconds.
     */
    private long sleepTime = 20000; // 休眠到锁屏时间

    /**
     * Reused intent that opens ReLoginActivity whenever onStart finds the lock flag set.
     */
    private Intent lockIntent;
    /**
     * 用于判断应用是否在前台
     */
    private ActivityManager mActivityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivityManager = (ActivityManager) this.getSystemService(Context
                .ACTIVITY_SERVICE);

        lockIntent = new Intent();
        lockIntent.setClass(this, ReLoginActivity.class);

        // The runnable is a process-wide singleton, so every activity built on this class
        // schedules and cancels the same pending task; a cancel in one screen's onStart removes a
        // task posted by another screen's onStop.
        protectRunnable = LaunchProtectLockRunnable
                .getInstance(AppProtectLockSecurityActivity.this);
        sOnBroadcastReciver = new ScreenOnBroadcastReciver();

        recevierFilter = new IntentFilter();
        recevierFilter.addAction(Intent.ACTION_SCREEN_ON);
        recevierFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered for the whole life of this instance and unregistered in onDestroy.
        registerReceiver(sOnBroadcastReciver, recevierFilter);
    }

    /**
     * Starts the MQTT service before the app lock service, then lets the superclass continue its
     * logged-in handling.
     */
    @Override
    protected void onLocalSessionLogged() {
        // 先启动MQTT服务
        MyMqttService.handAction(AppProtectLockSecurityActivity.this);
        // 启动软件锁定服务
        AppProtectedLock.handAction(AppProtectLockSecurityActivity.this);
        super.onLocalSessionLogged();
    }

    @Override
    protected Class<?> resolveLogonActivityClass() {
        // Tells the superclass which activity serves as the login screen.
        return LoginActivity.class;
    }

    /**
     * 判断扫码登录有没有激活
     */
    private void getActiveApplication() {
        // Runs the network call on a worker thread. Only when status is "1" and both token and
        // login_type are non-empty does it return to the UI thread to open QRLoginActivity. Any
        // exception is caught and dropped, so nothing is shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result;
                try {
                    // 调用接口，判断是否激活
                    ContextLogonManager agent =
                            ContextLogonManager.get(AppProtectLockSecurityActivity.this);
                    result = agent.getActiveApplication();
                    final String status = result.get("status");
                    final String loginType = result.get("login_type");
                    final String token = result.get("token");
                    if ("1".equals(status) && StringUtils.hasText(token) && StringUtils.hasText(loginType)) {
                        // Starting an activity is done on the UI thread, hence the hop back from
                        // the worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                QRLoginActivity.handAction(AppProtectLockSecurityActivity.this, token, loginType);
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    @Override
    protected void onRestart() {
        // Here only MainActivity runs the QR check, and only when logged in with no sleep lock
        // pending; other screens run it from onStart.
        super.onRestart();
        // 切换到前台
        if (!SmartFront.isProtectLockBySleep && isUserLogged()
                && getClass().equals(MainActivity.class))
            // 扫码登录
            getActiveApplication();
    }

    @Override
    protected void onStart() {
        // Order matters: IM notifications are cleared, the QR check runs for screens other than
        // MainActivity and QRLoginActivity, a pending lock countdown is cancelled, and finally a
        // flag already set by the timer sends the user to ReLoginActivity.
        super.onStart();
        // 清除通知栏全部IM通知
        IMNotificationHelper.getInstance(getApplicationContext())
                .clearAllIMNotification();
        // 离开登录界面后发送判断扫码激活
        if (!SmartFront.isProtectLockBySleep && isUserLogged()
                && !getClass().equals(MainActivity.class)
                && !getClass().equals(QRLoginActivity.class))
            getActiveApplication();
        // Returning before sleepTime elapses removes the countdown, so the lock flag is never set.
        if (isUserLogged()) {
            Log.d("手术密码锁:", "任务取消");
            protectRunnable.removeRunnable();
        }
        // The flag is cleared before launching the relogin screen, so the next onStart of any
        // screen does not open it again.
        if (SmartFront.isProtectLockBySleep) {
            SmartFront.changeLockStatus(false);
            startActivity(lockIntent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // 已登录且应用进入后台时启动锁屏计时
        if (isUserLogged() && !isAppOnForeground()) {
            // Only when the whole app has left the foreground; moving between the app's own
            // activities keeps it in front, so no countdown starts.
            Log.d("手术密码锁:", "任务启动");
            protectRunnable.startRunnable(sleepTime);
        }

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would leak along with
        // this activity.
        unregisterReceiver(sOnBroadcastReciver);
        super.onDestroy();
    }

    /**
     * 解决sharedPreferences还原状态和实际状态冲突
     */
    protected boolean isUserLogged() {
        // 未登录时尝试还原已记住的登录会话
        if (!ContextLogonManager.get(this).isUserLogged()) {
            // Restoring the remembered session first makes the answer follow the saved login
            // state, not only the in-memory one.
            ContextLogonManager.get(this).restoreRememberedLoggedSession();
        }
        return ContextLogonManager.get(this).isUserLogged();
    }

    /**
     * True only when the top activity of the most recent task belongs to this package and AppUtils
     * also reports the process in front; a null or empty task list gives false.
     */
    public boolean isAppOnForeground() {
        List<ActivityManager.RunningTaskInfo> taskInfos = mActivityManager.getRunningTasks(1);
        if (taskInfos != null && taskInfos.size() > 0) {
            if (TextUtils.equals(getPackageName(), taskInfos.get(0).topActivity.getPackageName()))
                return AppUtils.isProcessInFront(mActivityManager);
        }
        return false;
    }

    /**
     * Only screen-off is acted on, starting the lock countdown for a logged-in user; screen-on
     * matches the filter but falls through with no action.
     */
    private class ScreenOnBroadcastReciver extends BroadcastReceiver { // 手机锁屏、解屏广播接收类

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.d("手术密码锁:", "屏幕又黑啦");
                if (isUserLogged()) {
                    Log.d("手术密码锁:", "任务启动");
                    protectRunnable.startRunnable(sleepTime);
                }
            }
        }
    }
}
