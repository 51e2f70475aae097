/*
 * Shows a splash screen where the logo fades in over one second each time the activity starts.
 * When the fade ends, it shows a long toast if no network is reachable and opens the main screen
 * either way. It then finishes itself.
 */
package com.ixmelor.smartfront;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixmelor.android.uis.BaseActivity;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.smartfront.main.MainActivity;

public class Logo extends BaseActivity {
	
	private View mRootView;
	private ImageView imgLogo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log);
		mRootView = this.findViewById(R.id.rootView);
		imgLogo = (ImageView)this.findViewById(R.id.ImgLogo);
	}
	
	private void startAni(){
		// The fade goes from fully transparent to opaque over 1000 ms, and the listener below
		// reacts only to its end.
		AlphaAnimation aa = new AlphaAnimation(0.0f,1.0f);
		aa.setDuration(1000);
		imgLogo.startAnimation(aa);
		aa.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imgLogo.clearAnimation();
				//判断网络是否可用
					if(!NetUtils.isNetworkAlive(Logo.this)){
						Toast.makeText(Logo.this, "网络连接不可用，请检查网络", Toast.LENGTH_LONG).show();
					}
					//跳转至应用第一个界面
					Intent intent = new Intent(Logo.this,MainActivity.class);
					startActivity(intent);
					// Finishing removes the splash from the back stack, so pressing back on the
					// main screen does not return here.
					Logo.this.finish();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Started from onStart rather than onCreate, so the fade plays again whenever the activity
		// becomes visible again before it has finished.
		startAni();
	}
	
	

}
