/*
 * Lets the logged-in user change their password, with live hints on each field and a strength
 * rating from 0 to 3 computed by matchPassword. Tapping save runs checkInput and then hands the
 * old and new password to OADataDaemonTaskHelper. Its result comes back through
 * ChangePwdTaskListener, which restores the UI. On success it also writes the new password to the
 * logged user, to the remembered-password table and to the default mail account. A connectivity
 * receiver, registered in onCreate and unregistered in onDestroy, keeps the save button enabled
 * only while a network is alive.
 */
package com.ixmelor.smartfront.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.ConnectionSecurity;
import com.fsck.k9.mail.ServerSettings;
import com.fsck.k9.mail.Store;
import com.ixmelor.android.MobDitsConfig;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.DbUtils;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.deamon.OADataDaemonTaskHelper;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.view.TopBar;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePassword extends MySecurityInterceptActivity implements
		View.OnClickListener {
	private BroadcastReceiver mReceiver;
	private EditText mOldPassword;
	private EditText mNewPassword;
	private EditText mReNewPassword;
	private Button mClean;
	private Button mSave;
	private ProgressBar mProgressBar;
	private TextView mOldPasswordMsg, mNewPasswordMsg, mRePasswordMsg;
	private View mOldPasswordLinear, mNewPasswordLinear, mRePasswordLinear;
	/**
	 * Strength levels returned by matchPassword: 0 means missing or shorter than 8, 1 means weak
	 * and rejected, and 2 and 3 are both accepted, with 3 adding a special character.
	 */
	private static final int PWD_SAFETY_0 = 0, PWD_SAFETY_1 = 1,
			PWD_SAFETY_2 = 2, PWD_SAFETY_3 = 3;
	/**
	 * Counts connectivity broadcasts so the receiver can skip the first one; it never goes past 1.
	 */
	private int mBrocastTimes = 0;
	/**
	 * Trimmed new password captured at submit time, so the listener stores exactly the value that
	 * was sent even if the fields change meanwhile.
	 */
	private String mSavedPwd;

	/**
	 * Built once in onCreate with ChangePwdTaskListener, which receives the outcome of
	 * postChangePassword.
	 */
	private OADataDaemonTaskHelper mTaskHelper;

	/**
	 * The character class allows only printable ASCII from 0x21 to 0x7e, so a space or any
	 * non-ASCII character makes the whole match fail.
	 */
	private final Pattern PASSWORD_PATTERN = Pattern
			.compile("(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9])[\\x21-\\x7e]{8,16}");// 密码必须同时包含大写字母、小写字母和数字，且长度8~16
	/**
	 * Used with find(), so a single character from this set anywhere in the password is enough to
	 * rate it 3.
	 */
	private final Pattern SPECIALCHARTER_PATTERN = Pattern.compile(
			"[-`=\\\\\\[\\];',./~!@#$%^&*()_+|{}:\"<>?]+");
	/**
	 * Table holding remembered credentials, keyed by UID; updateLocalPassword writes the WPWD
	 * column here.
	 */
	private static final String TBNAME = "USER_REMS";
	private String warmingInfo = " 修改密码将会同时修改您的门户，邮箱以及其他应用系统密码";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		// Must exist before any click can reach onClick, which calls postChangePassword on it.
		mTaskHelper = new OADataDaemonTaskHelper(this,new ChangePwdTaskListener());

		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setPageTitle("更改密码");

		topBar.setTopBarListener(new TopBar.TopBarListener(){
			@Override
			public void onPageBackClick() {
				ChangePassword.this.finish();
				ChangePassword.this.overridePendingTransition(
						android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}

			@Override
			public void onPageHelpClick() {
			}});


		// The old-password checks compare input against the logged user's stored password, so a
		// remembered session is restored first if nothing is logged in.
		User user = ContextLogonManager.get(this).getLoggedUser();
		if (!user.isLogged()) {
			ContextLogonManager.get(this).restoreRememberedLoggedSession();
		}

		mOldPassword = (EditText) findViewById(R.id.old_password);
		mNewPassword = (EditText) findViewById(R.id.new_password);
		mReNewPassword = (EditText) findViewById(R.id.re_new_password);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		mClean = (Button) findViewById(R.id.clean);
		mClean.setOnClickListener(this);
		mSave = (Button) findViewById(R.id.ok);
		mSave.setOnClickListener(this);
		// Starts disabled when offline; after that, NetworkBroadCastReciver toggles it.
		if (!NetUtils.isNetworkAlive(this)) {
			mSave.setEnabled(false);
		}
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		mReceiver = new NetworkBroadCastReciver();
		this.registerReceiver(mReceiver, filter);
		mOldPasswordMsg = (TextView) findViewById(R.id.oldPasswordMessage);
		mNewPasswordMsg = (TextView) findViewById(R.id.newPasswordMessage);
		mRePasswordMsg = (TextView) findViewById(R.id.rePasswordMessage);
		mOldPasswordLinear = findViewById(R.id.oldPassword_linear);
		mNewPasswordLinear = findViewById(R.id.newPassword_linear);
		mRePasswordLinear = findViewById(R.id.rePassword_linear);

		mOldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mOldPasswordLinear.setVisibility(View.VISIBLE);
				if (hasFocus) {
					// On focus a generic hint is shown. On blur, a non-empty entry is compared
					// exactly, untrimmed, with the stored password, and a match clears and hides
					// the message row.
					ChangePersonalInfo.showMsg(
							getString(R.string.Warming, "旧密码"), hasFocus,
							mOldPasswordMsg, ChangePassword.this);
				} else if (StringUtils.hasText(mOldPassword.getText()
						.toString())) {
					if (!mOldPassword
							.getText()
							.toString()
							.equals(ContextLogonManager.get(ChangePassword.this)
									.getLoggedUser().getPassword())) {
						ChangePersonalInfo.showMsg("旧密码输入错误", hasFocus,
								mOldPasswordMsg, ChangePassword.this);
					} else {
						mOldPasswordMsg.setText(null);
						mOldPasswordLinear.setVisibility(View.GONE);
					}

				} else {
					ChangePersonalInfo.showMsg(
							getString(R.string.Notnull, "旧密码"), hasFocus,
							mOldPasswordMsg, ChangePassword.this);
				}
			}

		});

		mNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String newpwd = mNewPassword.getText().toString().trim();
				boolean hasText = StringUtils.hasText(newpwd);
				mNewPasswordLinear.setVisibility(View.VISIBLE);
				if (!hasText) {
					if (hasFocus) {
						ChangePersonalInfo.showMsg(
								getString(R.string.Warming, "新密码"), true,
								mNewPasswordMsg, ChangePassword.this);

					} else {
						ChangePersonalInfo.showMsg(
								getString(R.string.Notnull, "新密码"), hasFocus,
								mNewPasswordMsg, ChangePassword.this);
					}

				} else {
					// Only level 0 produces a message on focus change; for levels 1 to 3 the row
					// is left showing whatever the text watcher last set.
					int pwdSafety = matchPassword(newpwd);
					switch (pwdSafety) {
					case PWD_SAFETY_0:
						if (hasFocus) {
							ChangePersonalInfo.showMsg(
									getString(R.string.Warming, "新密码"), true,
									mNewPasswordMsg, ChangePassword.this);

						} else {
							ChangePersonalInfo.showMsg("密码长度不能小于8个字符",
									hasFocus, mNewPasswordMsg,
									ChangePassword.this);
						}

						return;
					}
				}

			}

		});
		mNewPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Re-rates on every edit. For example, "Abcdef12" shows the medium message, and
				// adding "!" moves it to strong.
				int pwdSafety = matchPassword(mNewPassword.getText().toString()
						.trim());
				switch (pwdSafety) {
				case PWD_SAFETY_0:
					ChangePersonalInfo.showMsg(getString(R.string.Warming, "新密码"),
							true, mNewPasswordMsg, ChangePassword.this);
					return;
				case PWD_SAFETY_1:
					ChangePersonalInfo.showMsg("！弱，密码不合乎示例集团安全规范",
							false, mNewPasswordMsg, ChangePassword.this);
					return;
				case PWD_SAFETY_2:
					ChangePersonalInfo.showMsg("！中，密码通过验证", true,
							mNewPasswordMsg, ChangePassword.this);
					return;
				case PWD_SAFETY_3:
					ChangePersonalInfo.showMsg("！强，密码通过验证", true,
							mNewPasswordMsg, ChangePassword.this);
					return;
				}
			}
		});

		mReNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mRePasswordLinear.setVisibility(View.VISIBLE);
				if (hasFocus) {
					ChangePersonalInfo.showMsg(
							getString(R.string.Warming, "重复新密码"), hasFocus,
							mRePasswordMsg, ChangePassword.this);
				} else {
					String reNewPwd = mReNewPassword.getText().toString().trim();
					String newPwd = mNewPassword.getText().toString().trim();
					boolean isReNewPwdNotNull = StringUtils
							.hasText(reNewPwd);
					if (isReNewPwdNotNull) {
						int pwdSafety = matchPassword(newPwd);
						// A mismatch is reported only when the new password itself rates 2 or 3;
						// for a weak new password the repeat row is simply hidden.
						if (pwdSafety == 2 || pwdSafety == 3) {
							if (!reNewPwd.equals(newPwd)) {
								ChangePersonalInfo.showMsg("两次输入密码不一致", hasFocus,
										mRePasswordMsg, ChangePassword.this);
							} else {
								mRePasswordMsg.setText(null);
								mRePasswordLinear.setVisibility(View.GONE);
							}
						} else {
							mRePasswordMsg.setText(null);
							mRePasswordLinear.setVisibility(View.GONE);
						}
					} else {
						ChangePersonalInfo.showMsg(
								getString(R.string.Notnull, "重复新密码"), hasFocus,
								mRePasswordMsg, ChangePassword.this);
					}
				}
			}

		});
		 setWarmingInfo();

	}



	/**
	 * Prefixes the warning with three placeholder characters and covers them with an ImageSpan, so
	 * the icon is drawn in their place. setBounds is needed because ImageSpan draws the drawable
	 * at its bounds, which start out empty.
	 */
	private void setWarmingInfo(){
		TextView tv = (TextView) findViewById(R.id.warming);
		String mImageTag="img";
		SpannableString ss = new SpannableString(mImageTag+warmingInfo);
		Drawable d = getResources().getDrawable(R.drawable.warming);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
		ss.setSpan(span, 0, mImageTag.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clean:
			clean();
			break;
		case R.id.ok:
			// checkInput runs first, so a network toast is shown only when the form is valid.
			if (checkInput() && isNetworkConnected()) {
				// Save stays disabled and the spinner visible until ChangePwdTaskListener.onResult
				// undoes both, which blocks a second submit.
				mSave.setEnabled(false);
				mProgressBar.setVisibility(View.VISIBLE);

				mSavedPwd = mNewPassword.getText().toString().trim();
				mTaskHelper.postChangePassword(mOldPassword.getText().toString()
						.trim(), mSavedPwd);
			}
			break;
		}

	}

	@Override
	protected void onDestroy() {
		if (mReceiver != null) {
			this.unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(
				android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	protected void clean() {
		mOldPassword.setText(null);
		mNewPassword.setText(null);
		mReNewPassword.setText(null);

	}

	/**
	 * The checks stop at the first failure, in this order: empty old, new or repeat field (focus
	 * moves there); untrimmed new and repeat differ (both cleared); trimmed new rates 0 or 1; old
	 * password differs from the stored one (old field cleared). valid becomes true only when every
	 * check passes.
	 */
	protected boolean checkInput() {
		boolean valid = false;
		if (!StringUtils.hasText(mOldPassword.getText().toString())) {
			mOldPassword.requestFocus();
		} else if (!StringUtils.hasText(mNewPassword.getText().toString())) {
			mNewPassword.requestFocus();
		} else if (!StringUtils.hasText(mReNewPassword.getText().toString())) {
			mReNewPassword.requestFocus();
		} else if (!mNewPassword.getText().toString()
				.equals(mReNewPassword.getText().toString())) {
			Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
			mNewPassword.setText(null);
			mReNewPassword.setText(null);
			mNewPassword.requestFocus();
		} else {
			String newpwd = mNewPassword.getText().toString().trim();
			int pwdSafety = matchPassword(newpwd);
			switch (pwdSafety) {
			case PWD_SAFETY_0:
				ChangePersonalInfo.showMsg("！密码长度不能小于8个字符", false,
						mNewPasswordMsg, ChangePassword.this);
				return valid;
			case PWD_SAFETY_1:
				ChangePersonalInfo.showMsg("！弱，密码不合乎示例集团安全规范", false,
						mNewPasswordMsg, ChangePassword.this);
				return valid;
			case PWD_SAFETY_2:
				ChangePersonalInfo.showMsg("！中，密码通过验证", true, mNewPasswordMsg,
						ChangePassword.this);
				break;
			case PWD_SAFETY_3:
				ChangePersonalInfo.showMsg("！强，密码通过验证", true, mNewPasswordMsg,
						ChangePassword.this);
				break;
			}
			if (!mOldPassword
					.getText()
					.toString()
					.equals(ContextLogonManager.get(this).getLoggedUser()
							.getPassword())) {
				mOldPassword.setText(null);
				ChangePersonalInfo.showMsg("旧密码输入错误",false,mOldPasswordMsg,ChangePassword.this);
			} else {
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * Checks are made in this order: length, then the full pattern, then the special-character
	 * search. Examples: "Abc1" gives 0, "abcdefgh" gives 1 (no upper case or digit), "Abcdef12"
	 * gives 2 and "Abcdef1!" gives 3. A 17-character password with all classes gives 1, because
	 * the pattern caps length at 16.
	 */
	private int matchPassword(String password) {
		int pwdSafety = PWD_SAFETY_0;
		if (password != null && password.length() >= 8) {
			Matcher matcher = PASSWORD_PATTERN.matcher(password);
			if (!matcher.matches()) {
				pwdSafety = PWD_SAFETY_1;
			} else {
				Matcher matchers = SPECIALCHARTER_PATTERN.matcher(password);
				if (matchers.find()) {
					pwdSafety = PWD_SAFETY_3;// 包含特殊字符
				} else {
					pwdSafety = PWD_SAFETY_2;
				}
			}
		}
		return pwdSafety;
	}

	/**
	 * Starts this screen with a plain intent that carries no extras.
	 */
	public static void handActionLeftIn (Context context){
		Intent intent=new Intent();
		intent.setClass(context, ChangePassword.class);
		context.startActivity(intent);
	}



	@Override
	protected boolean isNetworkConnected() {
		if (!NetUtils.isNetworkAlive(this)) {
			showToast(getString(R.string.no_network), Toast.LENGTH_SHORT);
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Posts to the UI thread, so it can be called from any thread and even while the activity is
	 * finishing.
	 */
	private void showToast(final String text, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ChangePassword.this, text, duration).show();
			}
		});
	}

	/**
	 * Every id gives the same success dialog; its only button closes the screen.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("提示");
		dialog.setMessage("密码修改成功");
		dialog.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ChangePassword.this.finish();
			}
		});
		return dialog.create();
	}

	/**
	 * setPassword must run before saveMailAccount, because that method reads the password back
	 * from the logged user. The database row is written only when the user chose to remember the
	 * password.
	 */
	public void updateLocalPassword(String savedPwd) {
		User user = ContextLogonManager.get(this).getLoggedUser();
		if (!user.isLogged()) {
			ContextLogonManager.get(this).restoreRememberedLoggedSession();
		}
		user.setPassword(savedPwd);
		if (user.isRemembePwd()) {
			ContentValues values = new ContentValues(2);
			values.put("UID", user.getUid());
			values.put("WPWD", savedPwd);
			DbUtils.saveDataToTableByKeyValue(
					AgentDataDbHelper.get(this).getWritableDatabase(), TBNAME,
					"UID", values);
		}
		saveMailAccount(this);

	}

	/**
	 * 保存邮箱密码
	 *
	 * @param context
	 */
	public static void saveMailAccount(Context context) {
		User loggedUser = ContextLogonManager.get(context).getLoggedUser();

		if (!loggedUser.isLogged()) {
			ContextLogonManager.get(context).restoreRememberedLoggedSession();
		}
		String user = loggedUser.getUid();
		String password = loggedUser.getPassword();
		Account localAccount = Preferences.getPreferences(context)
				.getDefaultAccount();


		if (localAccount != null) {


			try {
				String domain = "corp.example";
				// URL-encoding keeps characters such as ':' or '@' in the uid or password from
				// breaking the user-info part of the URI.
				String encodedUsername = URLEncoder.encode(user, "UTF-8");
				String encodedPassword = URLEncoder.encode(password, "UTF-8");
				URI uri = new URI("placeholder", encodedUsername
						+ ":" + encodedPassword,
						MobDitsConfig.get(context).mailSmtpHost, MobDitsConfig.get(context).mailSmtpPort, null, null, null);
				localAccount.setStoreUri(uri.toString());
				localAccount.setTransportUri(uri.toString());
			} catch (UnsupportedEncodingException enc) {
				Log.e("k9",
						"Couldn't urlencode username or password.", enc);
			} catch (URISyntaxException use) {
				/*
				 * If we can't set up the URL, don't do anything.
				 */
			}

			try {
				URI oldUri = new URI(localAccount.getStoreUri());

				// Keeps the user info, host and port from the first step and only swaps the
				// scheme, to imap for the store and smtp for the transport.
				URI newUri = new URI("imap", oldUri.getUserInfo(),
						oldUri.getHost(), oldUri.getPort(), null, null,
						null);
				localAccount.setStoreUri(newUri.toString());

				// And setup transport uri
				oldUri = new URI(localAccount.getTransportUri());
				newUri = new URI("smtp", oldUri.getUserInfo(), oldUri
						.getHost(), oldUri.getPort(), null, null, null);
				localAccount.setTransportUri(newUri.toString());
			} catch (URISyntaxException use) {
				/*
				 * If we can't set up the URL, don't do anything.
				 */
			}
			localAccount.setStoreUri(Store.createStoreUri(new ServerSettings(
					"IMAP", MobDitsConfig.get(context).mailStoreHost, MobDitsConfig.get(context).mailStorePort,
					ConnectionSecurity.NONE, "PLAIN", user, password)));
			localAccount.save(Preferences.getPreferences(context));


		}

	}
	/**
	 * Registering for CONNECTIVITY_ACTION immediately delivers the current sticky state, which is
	 * the first call skipped here; later calls enable save only while the network is alive.
	 */
	class NetworkBroadCastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 忽略注册时收到的第一次广播
			if (mBrocastTimes == 0) {
				mBrocastTimes++;
			} else {
				if (NetUtils.isNetworkAlive(context)) {
					mSave.setEnabled(true);
				} else {
					mSave.setEnabled(false);
				}
			}

		}

	}

	class ChangePwdTaskListener implements OADeamonTaskListener {
		@Override
		public void onResult(OADeamonTaskResult result) {
			// The UI is restored for every result type, but only while the activity is still live.
			if (!isFinishing()) {
				mSave.setEnabled(true);
				mProgressBar.setVisibility(View.GONE);
			}
			if (result.getTaskType() == OADeamonTaskResult.TASK_CHANGEPASSWORD) {
				switch (result.getResultCode()) {
				case OADeamonTaskResult.TaskComplete:

					updateLocalPassword(mSavedPwd);

					// If the screen is already closing, a toast replaces the dialog; showDialog(0)
					// shows the dialog from onCreateDialog.
					if (isFinishing()) {
						showToast("密码修改成功", Toast.LENGTH_SHORT);
					} else {
						showDialog(0);
					}
					if (!isFinishing()) {
						mOldPassword.setText(null);
						mNewPassword.setText(null);
						mReNewPassword.setText(null);
					}
					break;
				case OADeamonTaskResult.TaskError:
					// The exception message from the result is appended after the failure text.
					showToast("密码修改失败：" + result.getE().getMessage(),
							Toast.LENGTH_SHORT);
					break;
				}
			}
		}



	}

}
