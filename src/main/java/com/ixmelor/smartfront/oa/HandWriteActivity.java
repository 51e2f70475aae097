/*
 * Lets the user draw a signature and returns it to the starting screen. The top bar's back button
 * finishes without setting a result. Undo and redo go straight to HandWriteView. Sign either warns
 * and stays open when nothing is drawn, or scales the bitmap, returns it with the caller's tag as
 * RESULT_OK, and finishes.
 */
package com.ixmelor.smartfront.oa;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.view.HandWriteView;
import com.ixmelor.smartfront.view.TopBar;

/**
 * Handwritten signature for an OA signature element. The signature goes back to the caller as the
 * Parcelable "bitmap", together with the "view.tag" the caller passed in.
 */
public class HandWriteActivity extends MySecurityInterceptActivity implements View.OnClickListener {
	public static final String VIEW_TAG = "view.tag";
	public static final String BITMAP = "bitmap";
	/**
	 * Wider signatures are scaled down to this width before they are returned.
	 */
	private static final int MAX_WIDTH = 400;

	private HandWriteView mHandWriteView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oa_handwrite);
		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setPageTitle("手写签名");
		topBar.setTopBarListener(new TopBar.TopBarListener() {
			@Override
			public void onPageBackClick() {
				finish();
			}

			@Override
			public void onPageHelpClick() {
			}
		});
		mHandWriteView = (HandWriteView) findViewById(R.id.handtextview);
		findViewById(R.id.undo).setOnClickListener(this);
		findViewById(R.id.redo).setOnClickListener(this);
		findViewById(R.id.sign).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.undo) {
			mHandWriteView.undo();
		} else if (id == R.id.redo) {
			mHandWriteView.redo();
		} else if (id == R.id.sign) {
			Bitmap bitmap = mHandWriteView.getBitmap();
			// getBitmap returning null is treated as "nothing drawn", so the activity stays open.
			if (bitmap == null) {
				Toast.makeText(this, "请先签名", Toast.LENGTH_SHORT).show();
				return;
			}
			if (bitmap.getWidth() > MAX_WIDTH) {
				// Keeps the aspect ratio, multiplying before dividing so integer division loses
				// less. For example, 800×300 becomes 400×(300*400/800) = 400×150. A very flat
				// 2000×3 would give 0, so Math.max keeps it at 1, which createScaledBitmap
				// accepts.
				int height = Math.max(1, bitmap.getHeight() * MAX_WIDTH / bitmap.getWidth());
				bitmap = Bitmap.createScaledBitmap(bitmap, MAX_WIDTH, height, true);
			}
			Intent data = new Intent();
			data.putExtra(BITMAP, bitmap);
			// The tag is passed back unchanged so the caller can find the element it opened this
			// screen for. OAContentPage sets it in chooseSignature and reads it back in setBitmap.
			data.putExtra(VIEW_TAG, getIntent().getStringExtra(VIEW_TAG));
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
