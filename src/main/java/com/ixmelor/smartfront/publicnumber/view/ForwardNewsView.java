/*
 * Shows a vertical news card: a single-line title above a row holding a 50dp picture, a
 * description of at most two lines and a hidden arrow. setContent binds the Content, keeps it for
 * later use and loads the picture at 100 by 100 through FirstNewsContentView.loadImage. No click
 * listener is attached here. The owning code must call beClick, which opens the stored URL in
 * WebActivity only when that URL has text.
 */
package com.ixmelor.smartfront.publicnumber.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.WebActivity;
import com.ixmelor.smartfront.chat.smack.Content;

public class ForwardNewsView extends LinearLayout {

	private TextView mTitleView;
	private TextView mArrowView;
	private ImageView mImageView;
	private TextView mDescriptionView;
	/**
	 * Set by setContent and read by beClick, so beClick must not run before setContent.
	 */
	private Content mContent;
	
	public ForwardNewsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public ForwardNewsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ForwardNewsView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		
		setOrientation(VERTICAL);
		int padding8 = MathUtil.dip2px(context, 8);
		setPadding(padding8, padding8, padding8, padding8);
		
		mImageView = new ImageView(context);
		mTitleView = new TextView(context);
		mArrowView = new TextView(context);
		mDescriptionView = new TextView(context);
		
		LinearLayout subLayout = new LinearLayout(context);
		// The fallback drawable is set as the background. A loaded bitmap set with setImageBitmap
		// is drawn over it rather than replacing it.
		mImageView.setBackgroundResource(R.drawable.pic_recevie_fail);
		mArrowView.setBackgroundResource(R.drawable.btn_item_forward);
		mImageView.setScaleType(ScaleType.CENTER_CROP);
		// setTextSize with a single float argument uses scaled pixels.
		mTitleView.setTextSize(18);
		mDescriptionView.setTextSize(16);
		mTitleView.setSingleLine(true);
		mDescriptionView.setMaxLines(2);
		// Half of padding8 under the title separates it from the picture row.
		mTitleView.setPadding(0, 0, 0, padding8 / 2);
		
		LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
				MathUtil.dip2px(context, 50), MathUtil.dip2px(context, 50));
		// A width of 0 with weight 1 lets the view that uses these params fill the row between the
		// 50dp picture and the arrow, with 4dp-derived margins on both sides.
		LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(
				0, LayoutParams.WRAP_CONTENT);
		titleViewParams.weight = 1;
		titleViewParams.setMargins(MathUtil.dip2px(context, 4), 0, MathUtil.dip2px(context, 4), 0);
		
		addView(mTitleView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(subLayout, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		subLayout.addView(mImageView, imageViewParams);
		subLayout.addView(mDescriptionView, titleViewParams);
		subLayout.addView(mArrowView);
		// GONE hides the arrow without leaving any gap in the row.
		mArrowView.setVisibility(View.GONE);
		subLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		setBackgroundResource(R.color.white);
	}
	
	public void setContent(final Content content) {
		mTitleView.setText(content.title);
		mDescriptionView.setText(content.description);
		mContent = content;
		FirstNewsContentView.loadImage(content, mImageView, 100, 100, getContext());
	}
	
	public void beClick() {
		if (StringUtils.hasText(mContent.url)) {
			WebActivity.handAction(getContext(), mContent.url, WebActivity.FROM_URL);
		}
	}
}
