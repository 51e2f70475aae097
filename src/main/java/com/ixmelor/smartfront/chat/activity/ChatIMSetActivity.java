/*
 * Shows the IM settings screen: the user's avatar and name, the sizes of the picture and file
 * caches, and five notification switches. Each switch writes its own preference key through one
 * shared editor and commits at once. The clear buttons hand the deletion to IMFileManager through
 * a ClearHandle, and on success they re-read the cache size on the UI thread. The IM service is
 * bound while the window has focus, so the relogin action can call it when it is connected.
 */
package com.ixmelor.smartfront.chat.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.service.IMService;
import com.ixmelor.smartfront.chat.smack.ChatUserInfo;
import com.ixmelor.smartfront.chat.util.AvatarHelper;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.IMFileManager;
import com.ixmelor.smartfront.chat.util.IMFileOperationCallback;
import com.ixmelor.smartfront.chat.util.IMPreferencesUtil;
import com.ixmelor.smartfront.chat.util.IMSessionManager;
import com.ixmelor.smartfront.chat.util.ImageCache;
import com.ixmelor.smartfront.chat.view.swicher.Switch;

import java.io.IOException;

/**
 * 即时通讯设置页面
 */
public class ChatIMSetActivity extends MySecurityInterceptActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	// 头像
	private ImageView iv_face;
	/**
	 * Shared chat database, used to look up the logged-in user's avatar string.
	 */
	private ChatDBHelper dbHelper;
	// 显示用户的名字
	private TextView tv_userName;
	// 显示图片所占空间
	private TextView tv_picSpace;
	// 显示文件所占空间
	private TextView tv_fileSpace;
	private String userName;
	/**
	 * One editor from the IM preferences serves every switch. onCheckedChanged commits after each
	 * change.
	 */
	private SharedPreferences.Editor editor;
	private Button btnBack;
	private Button btnIMRelogin;
	private Button btnCleanPic;
	private Button btnCleanFile;
	/**
	 * Each switch maps to exactly one preference key in onCheckedChanged. The sound switch is
	 * stored inverted.
	 */
	private Switch mNotifyRunBackgroundSwitch,mNewMsgSoundSwitch,mNewMsgVibratorSwitch,mNewMsgLedSwitch,mVisiableNewMsgSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_im_set);
		// initView must run first, because readDate uses dbHelper and the switch fields it
		// assigns.
		initView();
		readDate();
	}

	/**
	 * 初始化View
	 * 
	 */
	private void initView() {
		tv_userName = (TextView) findViewById(R.id.nick);
		iv_face = (ImageView) findViewById(R.id.face);
		tv_picSpace = (TextView) findViewById(R.id.IM_set_picSpace);
		tv_fileSpace = (TextView) findViewById(R.id.IM_set_fileSpace);
		btnBack = (Button) findViewById(R.id.IM_set_pageback);
		btnIMRelogin = (Button) findViewById(R.id.btn_IM_relogin);
		btnCleanPic = (Button) findViewById(R.id.btn_cleanIMPic);
		btnCleanFile = (Button) findViewById(R.id.btn_cleanIMFile);
		mNotifyRunBackgroundSwitch = (Switch) findViewById(R.id.notify_run_background_switch);
		mNewMsgSoundSwitch = (Switch) findViewById(R.id.new_msg_sound_switch);
		mNewMsgVibratorSwitch = (Switch) findViewById(R.id.new_msg_vibrator_switch);
		mNewMsgLedSwitch = (Switch) findViewById(R.id.new_msg_led_switch);
		mVisiableNewMsgSwitch = (Switch) findViewById(R.id.visiable_new_msg_switch);
		// Listeners are attached before readDate sets the initial states, so a setChecked that
		// changes a switch there also runs onCheckedChanged and writes the value it just read back
		// to preferences.
		mNotifyRunBackgroundSwitch.setOnCheckedChangeListener(this);
		mNewMsgSoundSwitch.setOnCheckedChangeListener(this);
		mNewMsgVibratorSwitch.setOnCheckedChangeListener(this);
		mNewMsgLedSwitch.setOnCheckedChangeListener(this);
		mVisiableNewMsgSwitch.setOnCheckedChangeListener(this);
		btnBack.setOnClickListener(this);
		btnIMRelogin.setOnClickListener(this);
		btnCleanPic.setOnClickListener(this);
		btnCleanFile.setOnClickListener(this);
		// The relogin button is hidden, so its click case in onClick does not run while it stays
		// gone.
		btnIMRelogin.setVisibility(Button.GONE);
		editor = IMPreferencesUtil.getInstance(this).getPreferences().edit();
		dbHelper = ChatDBHelper.getInstant(this);
	}

	/**
	 * 读取并显示用户信息、缓存大小和通知设置
	 */
	private void readDate() {
		initAvatar();
		userName = ContextLogonManager.get(this).getLoggedUser().getName();
		tv_userName.setText(userName);
		// Cache sizes are read once here. After that, only a successful clean updates them.
		tv_picSpace.setText(FileUtils.FormetFileSize(IMFileManager.getIMPicSpace()));
		tv_fileSpace.setText(FileUtils.FormetFileSize(IMFileManager.getIMFileSpace()));
		// 获取程序后台运行配置
		mNotifyRunBackgroundSwitch.setChecked(IMPreferencesUtil.getInstance(this).getPreferences().getBoolean("foregroundService", true));
		// 获取程序声音推送配置
		mNewMsgSoundSwitch.setChecked(!IMPreferencesUtil.getInstance(this).getPreferences().getBoolean("silientnotify", true));
		// 获取程序振动推送配置
		mNewMsgVibratorSwitch.setChecked(IMPreferencesUtil.getInstance(this).getPreferences().getBoolean("vibration", false));
		// 获取程序指示灯推送配置
		mNewMsgLedSwitch.setChecked(IMPreferencesUtil.getInstance(this).getPreferences().getBoolean("led", true));
		// 获取程序通知栏消息显示配置
		mVisiableNewMsgSwitch.setChecked(IMPreferencesUtil.getInstance(this).getPreferences().getBoolean("ticker", true));
	}

	/**
	 * 初始化头像
	 * 
	 */
	private void initAvatar() {
		// A built-in avatar array gives two entries: index 0 when the user is online and index 1
		// when offline. The chosen bitmap is cached under its asset name. Any other id is treated
		// as a custom avatar file and shown only if it exists.
		String uid = ContextLogonManager.get(this).getLoggedUser().getUid();
		ChatUserInfo userInfo = dbHelper.getIMUserInfoByUid(uid);
		String avatarId = userInfo.getAvatarStr();
		if (avatarId != null) {
			String[] defaultAvatars = AvatarHelper.getDefaultAvatarArray(avatarId);
			if (defaultAvatars != null) {
				String str;
				if (userInfo.isOnLine()) {
					str = defaultAvatars[0];
				} else {
					str = defaultAvatars[1];
				}
				Bitmap bitmap = ImageCache.getInstance().get(str);
				if (bitmap == null) {
					bitmap = AvatarHelper.getAssetsAvatar(this, str);
					ImageCache.getInstance().put(str, bitmap);
				}
				iv_face.setImageBitmap(bitmap);
			} else {
				if (AvatarHelper.checkCustomAvatarExists(avatarId)) {
					iv_face.setImageBitmap(AvatarHelper.getOnlineAvatarFromSd(avatarId));
				}
			}

		}
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * BIND_AUTO_CREATE starts IMService if it is not running. mService is set only once
	 * onServiceConnected fires, which is later.
	 */
	private void bindIMService() {
		Intent serviceIntent = new Intent(this, IMService.class);
		bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	private void unBindIMService() {
		// Focus loss can come without a matching bind, and unbinding a connection that is not
		// registered throws an IllegalArgumentException. That is swallowed here.
		try {
			unbindService(mServiceConnection);
		} catch (Exception e) {
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Binding is requested each time the window gains focus, so mService can become available
		// for relogin, and released each time it loses it.
		if (hasFocus)
			bindIMService();
		else
			unBindIMService();
	}

	/**
	 * Keeps mService pointing at the bound service. It is cleared on disconnect, which is why the
	 * relogin path checks it for null.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ((IMService.IMBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	/**
	 * Null until the service connects. It is only read by the relogin click.
	 */
	private IMService mService;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.IM_set_pageback:
			finish();
			break;
		case R.id.btn_cleanIMFile:
			// The label names the cache in the result message. The ClearHandle does the actual
			// deletion. The callbacks switch to the UI thread with runOnUiThread before they touch
			// the views or show a toast.
			IMFileManager.cleanSpace("即时通讯文件缓存", new IMFileOperationCallback() {
				@Override
				public void onSuccess(final String resultMsg) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Measures the directory again instead of setting zero, so the label
							// shows what the clean actually left.
							tv_fileSpace.setText(FileUtils.FormetFileSize(IMFileManager.getIMFileSpace()));
							showToast(resultMsg);
						}
					});
				}

				@Override
				public void onProgress(int progress) {
				}

				@Override
				public void onPreExcute() {
				}

				@Override
				public void onError(final String errMsg) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast(errMsg);
						}
					});
				}
			}, new ClearIMFileHandle());
			break;
		case R.id.btn_cleanIMPic:
			IMFileManager.cleanSpace("即时通讯图片缓存", new IMFileOperationCallback() {

				@Override
				public void onSuccess(final String resultMsg) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tv_picSpace.setText(FileUtils.FormetFileSize(IMFileManager.getIMPicSpace()));
							showToast(resultMsg);
						}
					});
				}

				@Override
				public void onProgress(int progress) {
				}

				@Override
				public void onPreExcute() {
				}

				@Override
				public void onError(final String errMsg) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast(errMsg);
						}
					});
				}
			}, new ClearIMPicHandle());

			break;
		case R.id.btn_IM_relogin:
			// Uses the stored IM credentials. If the service is not bound yet, the tap does
			// nothing.
			String uid = IMSessionManager.getIMUid(this);
			String password = IMSessionManager.getIMPasswords(this);
			if (mService != null) {
				mService.imLogin(uid, password);
			}
			break;

		}
	}

	/**
	 * Deletes the picture cache directory. An IOException is only printed and does not reach the
	 * callback, so IMFileManager decides whether onSuccess or onError follows.
	 */
	private class ClearIMPicHandle implements IMFileManager.ClearHandle {
		@Override
		public void excute() {
			try {
				IMFileManager.cleanIMPicDirectory();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does the same as the picture handle, but for the file cache directory.
	 */
	private class ClearIMFileHandle implements IMFileManager.ClearHandle {
		@Override
		public void excute() {
			try {
				IMFileManager.cleanIMFileDirectory();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Maps each switch to its preference key. An unknown id falls to default, and the editor
		// is still committed.
		switch (buttonView.getId()) {
		case R.id.notify_run_background_switch:
			editor.putBoolean("foregroundService", isChecked);
			break;
		case R.id.new_msg_sound_switch:
			// The switch turns the sound on, and "silientnotify" true means no sound.
			editor.putBoolean("silientnotify", !isChecked);
			break;
		case R.id.new_msg_vibrator_switch:
			editor.putBoolean("vibration", isChecked);
			break;
		case R.id.new_msg_led_switch:
			editor.putBoolean("led", isChecked);
			break;
		case R.id.visiable_new_msg_switch:
			editor.putBoolean("ticker", isChecked);
			break;
		default:
			break;
		}
		// commit() writes to disk at once, on the UI thread, every time a switch changes.
		editor.commit();
	}
}
