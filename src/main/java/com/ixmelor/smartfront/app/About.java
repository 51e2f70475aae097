/*
 * Shows an about screen whose version label is filled from the package manager's record for the
 * running package, and a button that hands control to MainActivity's close-panel action. Both the
 * top-bar back action and the system back key leave with the same slide-left/slide-right
 * transition. Other screens open it through handleAction.
 */
package com.ixmelor.smartfront.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.main.MainActivity;
import com.ixmelor.smartfront.view.TopBar;

public class About extends MySecurityInterceptActivity{
	private TopBar mTopBar;
	private Button backHome;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		mTopBar = (TopBar) findViewById(R.id.top_bar);
		mTopBar.setPageTitle("关于");
		mTopBar.setTopBarListener(new TopBar.TopBarListener() {
			
			@Override
			public void onPageHelpClick(){
				
			}
			
			@Override
			public void onPageBackClick() {
				// overridePendingTransition is called right after finish so that the slide
				// animations replace the default exit animation for this finish.
				About.this.finish();   
				About.this.overridePendingTransition(android.R.anim.slide_in_left,  
						android.R.anim.slide_out_right);  
			}
		});
		PackageManager packageManager = this.getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo;
		try {
			// Flags 0 ask only for basic package data. If NameNotFoundException is thrown, the
			// trace is printed and the version label keeps whatever text the layout gave it.
			packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			//获取版本名字  
			String version = packInfo.versionName;  
			//获取版本号
			int versionCode = packInfo.versionCode;  
			TextView versionName = (TextView)findViewById(R.id.versionName);
			// For versionName "1.2" and versionCode 5, the label reads "当前版本：1.2(r5)".
			versionName.setText("当前版本："+version+"(r"+versionCode+")");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		backHome = (Button)findViewById(R.id.about_home);
		backHome.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MainActivity.handMainActivityActionClosePanel(About.this);
			}
		});
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left,  
				android.R.anim.slide_out_right);  
	}
	/**
	 * Any Context can start this screen. A non-Activity context would need FLAG_ACTIVITY_NEW_TASK,
	 * which is not added here.
	 */
	public static void handleAction(Context context) {
		Intent intent = new Intent(context,About.class);
		context.startActivity(intent);
	}
}
