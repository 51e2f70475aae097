package com.ixmelor.smartfront.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.uis.BaseActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.SmartFront;

/**
 * Lock screen shown when the user comes back to the app after it slept. The logged user unlocks it
 * with the gesture pattern; a user without a pattern draws a new one twice. Too many wrong
 * patterns, or "forgot", log the user out so the full login screen follows. Back leaves the app
 * but keeps the lock.
 */
public class ReLoginActivity extends BaseActivity {
	/**
	 * Wrong patterns allowed before the user is logged out.
	 */
	private static final int MAX_ERROR_TIMES = 5;

	private LocusPassWordView lpwv;
	private TextView mErrorRemainTimes;
	private TextView mErrorInfo;
	private TextView mSetPassword;
	private int mRemainTimes = MAX_ERROR_TIMES;
	/**
	 * While a new pattern is set: the first drawing, waiting for the confirming second one.
	 */
	private String mFirstPassword;
	private boolean mSetMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relogin_activity);
		ContextLogonManager logonManager = ContextLogonManager.get(this);
		if (!logonManager.isUserLogged()) {
			logonManager.restoreRememberedLoggedSession();
		}
		// Nobody is logged in, so there is nothing to protect.
		if (!logonManager.isUserLogged()) {
			SmartFront.changeLockStatus(false);
			finish();
			return;
		}
		User user = logonManager.getLoggedUser();
		TextView userView = (TextView) findViewById(R.id.userId);
		userView.setText(user.getName() != null ? user.getName() : user.getUid());
		mErrorRemainTimes = (TextView) findViewById(R.id.error_remain_times);
		mErrorInfo = (TextView) findViewById(R.id.error_info);
		mSetPassword = (TextView) findViewById(R.id.setPassword);
		lpwv = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
		lpwv.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			@Override
			public void onComplete(String password) {
				if (mSetMode) {
					onSetPassword(password);
				} else {
					onVerifyPassword(password);
				}
			}

			@Override
			public void onHelp() {
				mErrorInfo.setVisibility(View.VISIBLE);
				mErrorInfo.setText("至少连接" + LocusPassWordView.MIN_PASSWORD_LENGTH + "个点，请重新绘制");
			}
		});
		findViewById(R.id.losePassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmLosePassword();
			}
		});
		mSetMode = lpwv.isPasswordEmpty();
		if (mSetMode) {
			mSetPassword.setVisibility(View.VISIBLE);
			mErrorInfo.setVisibility(View.VISIBLE);
			mErrorInfo.setText("请绘制手势密码");
		} else {
			mSetPassword.setVisibility(View.GONE);
			mErrorInfo.setVisibility(View.INVISIBLE);
		}
		mErrorRemainTimes.setVisibility(View.INVISIBLE);
	}

	private void onSetPassword(String password) {
		if (mFirstPassword == null) {
			mFirstPassword = password;
			lpwv.clearPassword();
			mErrorInfo.setText("请再次绘制手势密码");
		} else if (mFirstPassword.equals(password)) {
			lpwv.resetPassWord(password);
			Toast.makeText(this, "手势密码设置成功", Toast.LENGTH_SHORT).show();
			unlock();
		} else {
			mFirstPassword = null;
			lpwv.error();
			mErrorInfo.setText("两次绘制不一致，请重新绘制");
		}
	}

	private void onVerifyPassword(String password) {
		if (lpwv.verifyPassword(password)) {
			unlock();
			return;
		}
		mRemainTimes--;
		lpwv.error();
		if (mRemainTimes <= 0) {
			Toast.makeText(this, "手势密码错误次数过多，请重新登录", Toast.LENGTH_LONG).show();
			logout();
		} else {
			mErrorInfo.setVisibility(View.VISIBLE);
			mErrorInfo.setText("密码错误");
			mErrorRemainTimes.setVisibility(View.VISIBLE);
			mErrorRemainTimes.setText("还可以再输入" + mRemainTimes + "次");
		}
	}

	private void confirmLosePassword() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("忘记手势密码需要重新登录，确定吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				logout();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Drops the pattern and the session; the logout broadcast brings up the login screen. The
	 * logout tells the server, so it runs off the main thread.
	 */
	private void logout() {
		lpwv.resetPassWord(null);
		SmartFront.changeLockStatus(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				ContextLogonManager.get(ReLoginActivity.this).userLogout();
			}
		}).start();
		finish();
	}

	private void unlock() {
		SmartFront.changeLockStatus(false);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Leaving goes to the home screen; the lock stays in front of the app.
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (lpwv != null) {
			lpwv.stopTimer();
			lpwv.recycleAllBitmap();
		}
		super.onDestroy();
	}
}
