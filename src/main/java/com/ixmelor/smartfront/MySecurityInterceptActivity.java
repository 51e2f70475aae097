/*
 * Adapts the lock-screen security base activity to this app: it names the login screen to redirect
 * to and saves the mail account after the first successful login. It also offers a network check
 * that prompts the user to open network settings when offline.
 */
package com.ixmelor.smartfront;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.smartfront.app.ChangePassword;
import com.ixmelor.smartfront.login.LoginActivity;

public class MySecurityInterceptActivity extends AppProtectLockSecurityActivity {

	@Override
	protected Class<?> resolveLogonActivityClass() {
		return LoginActivity.class;
	}
	
	@Override
	protected void onFirstSuccessAgentLogged() {
		super.onFirstSuccessAgentLogged();
		ChangePassword.saveMailAccount(this);
	}
	
	/**
	 * Returns true only when the network is reachable. Otherwise it shows a dialog whose confirm
	 * button opens the system network settings and returns false at once, without waiting for the
	 * user's choice.
	 */
	protected boolean isNetworkConnected() {
		boolean result = false;
		if (!NetUtils.isNetworkAlive(MySecurityInterceptActivity.this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.set_for_no_network);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					NetUtils.launchNetworkSetup(MySecurityInterceptActivity.this);
				}
			});
			builder.setNegativeButton("取消",null);
			builder.show();
		}
		else {
			result = true;
		}
		return result;
	}
}
