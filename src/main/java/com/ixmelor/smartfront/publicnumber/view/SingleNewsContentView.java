/*
 * Builds a vertical news card in code, made of a bold title, a cropped image and a description,
 * and fills it from a chat Content. Subclasses decide only the image's layout params. setContent
 * sets the texts, makes the card open the content url in WebActivity when one is present, and
 * loads the image through FirstNewsContentView.loadImage at 640 by 320.
 */
package com.ixmelor.smartfront.publicnumber.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.WebActivity;
import com.ixmelor.smartfront.chat.smack.Content;

public abstract class SingleNewsContentView extends LinearLayout {

	private ImageView mNewsImage;
	private TextView mTitleView;
	private TextView mDescriptionView;

	public SingleNewsContentView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public SingleNewsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SingleNewsContentView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		int padding8 = MathUtil.dip2px(context, 8);
		mTitleView = new TextView(context);
		mDescriptionView = new TextView(context);
		mNewsImage = new ImageView(context);
		mTitleView.setTextSize(18);
		mTitleView.getPaint().setFakeBoldText(true);
		// padding8 / 2 * 3 is one and a half times the 8dp padding, so 16px gives 24px; integer
		// division rounds an odd value down first, so 17px also gives 24px.
		mTitleView.setPadding(0, 0, 0, padding8 / 2 * 3);
		mDescriptionView.setPadding(0, padding8 / 2 * 3, 0, 0);
		mDescriptionView.setTextSize(16);
		mNewsImage.setImageResource(R.drawable.pic_recevie_fail);
		mNewsImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(mTitleView, textParams);
		addView(mNewsImage, getImageViewLayoutParams());
		addView(mDescriptionView, textParams);
		setPadding(padding8, padding8 * 2, padding8, padding8 * 2);
		setBackgroundResource(R.drawable.newsview_bg);
	}

	/**
	 * Called from initView during construction, before a subclass's own field initialisers have
	 * run, so implementations must not depend on subclass instance fields.
	 */
	protected abstract LinearLayout.LayoutParams getImageViewLayoutParams();

	public void setContent(Content content) {
		mTitleView.setText(content.title);
		mDescriptionView.setText(content.description);
		final String url = content.url;
		// Without a url the card gets no click listener.
		if (StringUtils.hasText(url)) {
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					WebActivity.handAction(getContext(), url, WebActivity.FROM_URL);
				}
			});
			
		}
		FirstNewsContentView.loadImage(content, mNewsImage, 640, 320, getContext());
	}
	
}
