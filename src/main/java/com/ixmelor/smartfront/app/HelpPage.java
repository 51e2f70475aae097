/*
 * Shows a full-screen help image chosen by the caller. handAction passes a raw resource id in an
 * extra, and onCreate decodes that resource into a bitmap and sets it as the root view's
 * background. Tapping anywhere closes the page with a fade.
 */
package com.ixmelor.smartfront.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;

public class HelpPage extends MySecurityInterceptActivity {
	private final static String RESOURCE_ID = "com.ixmelor.smartfront.app.RESOURCEID"; 
	private View mRootView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_page);
		
		// 0 is the default when the extra is absent, and then no image is loaded.
		int resourceId=getIntent().getIntExtra(RESOURCE_ID, 0);
		mRootView=findViewById(R.id.rootView);
		if (resourceId!=0){
			InputStream helpStream = this.getResources().openRawResource(resourceId);
			Bitmap helpBitmap;
			try {
				helpBitmap = BitmapFactory.decodeStream(helpStream);
			} finally {
				// The stream is closed even if decoding throws.
				try {
					helpStream.close();
				} catch (IOException e) {
					// nothing more to do if closing fails
				}
			}
			Drawable bd=new BitmapDrawable(this.getResources(), helpBitmap);
			mRootView.setBackgroundDrawable(bd);			
			
		}
		
		mRootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HelpPage.this.finish();
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			}
		});
	}
	/**
	 * The context is cast to Activity to set the transition, so a non-Activity context throws
	 * ClassCastException after the start call.
	 */
	public static void handAction(Context context,int  resourceId){
		Intent intent=new Intent(context,
                HelpPage.class);
		intent.putExtra(RESOURCE_ID, resourceId);
		context.startActivity(intent);
		((Activity)context)
				.overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
		
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(
				android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

}
