/*
 * Shows a horizontal news row: a 50dp picture, a title of at most two lines filling the remaining
 * width, and a hidden arrow. setContent stores the Content, sets the title and loads the picture
 * at 100 by 100 through FirstNewsContentView.loadImage. When hasBG is true, the row also gets a
 * card background and a tap that runs beClick. beClick opens the URL in WebActivity when it has
 * text.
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

public class NewsContentView extends AbstractLinearLayout {

	private TextView mTitleView;
	private TextView mArrowView;
	private ImageView mImageView;
	private Content mContent;

	public NewsContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public NewsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public NewsContentView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {

		int padding8 = MathUtil.dip2px(context, 8);
		// Default inner padding; setNoPadding clears it.
		setPadding(padding8, padding8, padding8, padding8);

		mImageView = new ImageView(context);
		mTitleView = new TextView(context);
		mArrowView = new TextView(context);

		mImageView.setScaleType(ScaleType.CENTER_CROP);
		mImageView.setImageResource(R.drawable.pic_recevie_fail);
		mArrowView.setBackgroundResource(R.drawable.btn_item_forward);

		LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
				MathUtil.dip2px(context, 50), MathUtil.dip2px(context, 50));
		LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(
				0, LayoutParams.WRAP_CONTENT);
		titleViewParams.weight = 1;
		titleViewParams.setMargins(MathUtil.dip2px(context, 4), 0, MathUtil.dip2px(context, 4), 0);

		// Child order gives the layout from left to right: picture, title, arrow.
		addView(mImageView, imageViewParams);
		addView(mTitleView, titleViewParams);
		addView(mArrowView);

		mTitleView.setTextSize(18);
		mTitleView.setMaxLines(2);
		mArrowView.setVisibility(View.GONE);
		setGravity(Gravity.CENTER_VERTICAL);
	}
	
	public void setNoPadding() {
		setPadding(0, 0, 0, 0);
	}

	/**
	 * Sets the title and starts the picture load on every call. The background and click listener
	 * are attached only when hasBG is true.
	 */
	public void setContent(final Content content, boolean hasBG) {
		mContent = content;
		mTitleView.setText(content.title);
		// When hasBG is false, the containing view has to route taps to beClick itself.
		if (hasBG) {
			setBackgroundResource(R.drawable.newsview_bg);
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					beClick();
				}
			});
		}
		FirstNewsContentView.loadImage(content, mImageView, 100, 100, getContext());
	}
	
	/**
	 * Reads mContent, so setContent must have been called first.
	 */
	@Override
	public void beClick() {
		final String url = mContent.url;
		if (StringUtils.hasText(url)) {
			WebActivity.handAction(getContext(), url, WebActivity.FROM_URL);
		}
	}

}
