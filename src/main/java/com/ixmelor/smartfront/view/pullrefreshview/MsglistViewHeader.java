/*
 * A pull-refresh header that inflates the message_header layout and shows a progress indicator
 * instead of hint text. Its content size is the height of the header container, which serves as
 * the layout padding.
 */
package com.ixmelor.smartfront.view.pullrefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmelor.smartfront.R;

public class MsglistViewHeader extends LoadingLayout {

	private View mProgressBar;
	private TextView mHintTextView;
	private RelativeLayout mHeaderContainer;

	public MsglistViewHeader(Context context) {
		super(context);
		init(context);
	}

	public MsglistViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MsglistViewHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Looks up the header views after the superclass constructor has run. The progress view is
	 * made visible and the hint text is gone from the start, so the header only ever shows
	 * progress.
	 */
	public void init(Context context) {
		mHeaderContainer = (RelativeLayout) findViewById(R.id.msg_header_content);
		mHintTextView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		mProgressBar = findViewById(R.id.xlistview_header_progressbar);
		mProgressBar.setVisibility(View.VISIBLE);
		mHintTextView.setVisibility(View.GONE);
	}

	@Override
	public int getContentSize() {
		// Before layout getHeight returns 0. Without the container, the size falls back to 30 dp;
		// at density 2.0 that gives 60 px.
		if (mHeaderContainer != null) {
			return mHeaderContainer.getHeight();
		}
		return (int) (getResources().getDisplayMetrics().density * 30);
	}

	@Override
	protected View createLoadingView(Context context, AttributeSet attrs) {

		// With a null parent, the layout params of the XML root are not applied to the returned
		// view.
		View container = LayoutInflater.from(context).inflate(
				R.layout.message_header, null);
		return container;
	}

}
