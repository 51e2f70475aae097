/*
 * Serves single sign-on for another app. It shows the calling package's label and icon and reads
 * the stored login credentials. After a one-second pause it returns them to the caller as a
 * result, or, if uid or password is empty, opens the login screen for a result. When that login
 * reports success, the credentials are read again and returned the same way in the UID, PASSWORD,
 * AUTHCODE and SMS_AUTH_KEY extras.
 */
package com.ixmelor.smartfront;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.utils.PreferenceUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.login.LoginActivity;

/**
 * 第三方应用集成集团平台单点登录
 */
public class OtherAppVerify extends Activity {

	private String uid;
	private String password;
	private String packageName;
	private String authCode;
	private String smsAuthCode;
	/**
	 * Key of a boolean extra, set to true on the intent that opens the login screen from this
	 * flow.
	 */
	public static final String SENDINENT = "sendIntentToLogin";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_otherappverify);

		Intent intent = getIntent();
		packageName = intent.getStringExtra("PACKAGE_NAME");
		// The package name is optional: without it, or if no such package is installed, the label
		// and icon stay as the layout defines them and the flow goes on.
		if (StringUtils.hasText(packageName)) {
			System.out.print(packageName);
			try {
				PackageInfo packInfo = getPackageManager().getPackageInfo(packageName, 0);
				if (packInfo != null) {
					TextView mApkName = (TextView) findViewById(R.id.txtOtherAppName);
					mApkName.setText(packInfo.applicationInfo.loadLabel(getPackageManager()).toString());
					ImageView mApkImage = (ImageView) findViewById(R.id.ImgOtherAppIcon);
					mApkImage.setImageDrawable(packInfo.applicationInfo.loadIcon(getPackageManager()));
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		getUserMsg();

		new JumpThread().start();
	}

	private void getUserMsg() {

		// If the current user is not logged in, a remembered session is restored first. The user's
		// credentials are then copied into the fields that both result paths send back.
		User user = ContextLogonManager.get(this).getLoggedUser();
		if (!user.isLogged()) {
			ContextLogonManager.get(this).restoreRememberedLoggedSession();
		}
		uid = user.getUid();
		password = user.getPassword();
		authCode = user.getAuthCode();
		// The SMS auth key comes from shared preferences and defaults to an empty string when
		// absent.
		smsAuthCode = PreferenceUtils.getPreferences(OtherAppVerify.this).getString("com.ixmelor.android.agents", "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK returns credentials; the request code is not checked. A cancelled login
		// leaves this screen open.
		if (resultCode == RESULT_OK) {
			getUserMsg();

			Intent intent = new Intent();
			intent.putExtra("UID", uid);
			intent.putExtra("PASSWORD", password);
			intent.putExtra("AUTHCODE", authCode);
			intent.putExtra("SMS_AUTH_KEY", smsAuthCode);
			setResult(RESULT_OK, intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 稍作停留后，已登录则直接返回凭据，否则跳转登录界面
	private class JumpThread extends Thread {
		/**
		 * Runs off the main thread after a 1000 ms sleep; an interrupt only cuts the wait short.
		 * The fields it reads were filled by getUserMsg in onCreate before the thread started.
		 */
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Both uid and password must have text to skip the login screen. The auth code and SMS
			// key may be empty and are sent as they are.
			if (StringUtils.hasText(uid) && StringUtils.hasText(password)) {
				Intent intent = new Intent();
				intent.putExtra("UID", uid);
				intent.putExtra("PASSWORD", password);
				intent.putExtra("AUTHCODE", authCode);
				intent.putExtra("SMS_AUTH_KEY", smsAuthCode);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Intent intent = new Intent(OtherAppVerify.this, LoginActivity.class);
				intent.putExtra(SENDINENT, true);
				startActivityForResult(intent, 1);
			}
		}
	}
}
