package com.ixmelor.smartfront.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixmelor.smartfront.R;

/**
 * Title bar of the app's screens: a back button on the left, the page title in the middle and a
 * help button on the right. The child views come from its own layout, and clicks are forwarded to
 * a TopBarListener.
 */
public class TopBar extends FrameLayout implements View.OnClickListener {
	private Button mPageBack;
	private TextView mPageTitle;
	/**
	 * The right-hand button. It shows nothing until a text or a background is given, so screens
	 * that need it only set its text.
	 */
	public TextView mPageHelp;

	private TopBarListener mListener;

	public TopBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TopBar(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.top_bar, this, true);
		mPageBack = (Button) findViewById(R.id.page_back);
		mPageTitle = (TextView) findViewById(R.id.top_bar_title);
		mPageHelp = (TextView) findViewById(R.id.page_help);
		mPageBack.setOnClickListener(this);
		mPageHelp.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored until a listener is set.
		if (mListener != null) {
			if (v == mPageBack) {
				mListener.onPageBackClick();
			} else if (v == mPageHelp) {
				mListener.onPageHelpClick();
			}
		}
	}

	public void setPageTitle(String title) {
		mPageTitle.setText(title);
	}

	public void setPageHelpVisible(int visiableConst) {
		mPageHelp.setVisibility(visiableConst);
	}

	/**
	 * Shows a text on the back button instead of its arrow.
	 */
	public void setBackButtonBackText(String text) {
		mPageBack.setText(text);
	}

	public void setBackButtonBackground(int resId) {
		mPageBack.setBackgroundResource(resId);
	}

	public void setTopBarListener(TopBarListener listener) {
		mListener = listener;
	}

	public interface TopBarListener {
		public void onPageBackClick();

		public void onPageHelpClick();
	}
}
