/*
 * Pattern lock screen shown in front of a protected app. It decodes a downsampled background and,
 * when the intent names a package, shows that app's label. A correct pattern clears the lock flag
 * through SmartFront.changeLockStatus(false) and closes the screen. A wrong one flashes the error
 * state, clears the pattern and shows a toast. Leaving by the top bar or the back key also clears
 * the lock flag and sends the user to the home screen. onDestroy stops the pattern view's timer
 * and frees its bitmaps and the background.
 */
package com.ixmelor.smartfront.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import com.ixmelor.android.utils.BitmapUtil;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.AppProtectLockSecurityActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.SmartFront;
import com.ixmelor.smartfront.view.TopBar;

public class OtherAppProtectActivity extends AppProtectLockSecurityActivity {
	private LocusPassWordView lpwv;
	public static final String APP_NAME = "com.ixmelor.smartfront.login.OtherAppProtectActivity.APP_NAME";
	private TextView mAppName;
	private View mRootView;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.otherapp_protect_activity);

		mRootView = findViewById(R.id.rootView);
		mAppName = (TextView)findViewById(R.id.app_name);
		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setPageTitle("保护密码");
		topBar.setBackButtonBackText("退出");
		topBar.setPageHelpVisible(View.VISIBLE);
		// The second call wins, so the help button ends hidden.
		topBar.setPageHelpVisible(View.GONE);
		topBar.setTopBarListener(new TopBar.TopBarListener() {
			@Override
			public void onPageHelpClick() {
			}

			@Override
			public void onPageBackClick() {
				back();
			}
		});
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of 2 decodes at half width and half height, a quarter of the pixels.
		opts.inSampleSize = 2;
		InputStream bkStream = getResources().openRawResource(R.drawable.pattern_login_bg);
		Bitmap bkImage;
		try {
			bkImage = BitmapFactory.decodeStream(bkStream, null, opts);
		} finally {
			try {
				bkStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mRootView.setBackgroundDrawable(new BitmapDrawable(getResources(), bkImage));

		lpwv = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
		lpwv.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			@Override
			public void onComplete(String mPassword) {
				if (lpwv.verifyPassword(mPassword)) {
					SmartFront.changeLockStatus(false);
					OtherAppProtectActivity.this.finish();
				} else {
					lpwv.error();
					lpwv.clearPassword();
					Toast.makeText(OtherAppProtectActivity.this, "密码输入错误,请重新输入", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onHelp() {
			}
		});
		// The extra holds a package name; the label is replaced only when both it and the resolved
		// name have text, otherwise the layout's default text stays.
		String appPackageName = getIntent().getStringExtra(APP_NAME);
		if(StringUtils.hasText(appPackageName)){
			String appName = getProgramNameByPackageName(appPackageName);
			if(StringUtils.hasText(appName)){
				mAppName.setText(appName);
			}
		}

	}

	/**
	 * Returns null when the package is not installed, since NameNotFoundException is caught and
	 * name keeps its initial value.
	 */
	public String getProgramNameByPackageName(String packageName) {
		PackageManager pm = getPackageManager();
		String name = null;
		try {
			name = pm.getApplicationLabel(pm.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Starting the home intent with FLAG_ACTIVITY_NEW_TASK leaves the protected app in the
	 * background rather than returning to it.
	 */
	protected void back() {
		SmartFront.changeLockStatus(false);
		Intent backhome= new Intent(Intent.ACTION_MAIN);
		    backhome.addCategory(Intent.CATEGORY_HOME);
		    backhome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(backhome);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back() has already called finish(); the super call still runs and returns its usual
			// result for the key.
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Releases the pattern view's timer and bitmaps before the views go away.
		lpwv.stopTimer();
		lpwv.recycleAllBitmap();
		BitmapUtil.unbindDrawablesSelf(mRootView);
		super.onDestroy();
	}

	/**
	 * Sets no APP_NAME extra, so a screen opened this way keeps the default app label.
	 */
	public static void handAction(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, OtherAppProtectActivity.class);
		context.startActivity(intent);

	}

}
