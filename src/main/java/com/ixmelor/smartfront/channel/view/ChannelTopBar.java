/*
 * A FrameLayout top bar that finds its back, title and help children by id and forwards back and
 * help clicks to one TopBarListener. The lookups happen in init, which each setter runs on demand
 * while its view field is still null. Child views with those ids must already be inside this
 * layout when init runs, or the later calls on them fail.
 */
package com.ixmelor.smartfront.channel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixmelor.smartfront.R;

public class ChannelTopBar extends FrameLayout implements View.OnClickListener {
	private View mPageBack;
	private TextView mPageTitle;
	private View mPageHelp;

	private TopBarListener mListener;

	public ChannelTopBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChannelTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChannelTopBar(Context context) {
		super(context);
	}

	/**
	 * Also registers this view as the click listener, so until init runs, either called directly
	 * or through a setter, back and help clicks are not forwarded.
	 */
	public void init() {
		mPageBack = findViewById(R.id.page_back);
		mPageTitle = (TextView) findViewById(R.id.page_title);
		mPageHelp = findViewById(R.id.page_help);
		mPageBack.setOnClickListener(this);
		mPageHelp.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// With no listener set, clicks are dropped, and any other id falls through the switch with
		// no effect.
		if (mListener != null) {
			switch (v.getId()) {
			case R.id.page_back:
				mListener.onPageBackClick();
				break;
			case R.id.page_help:
				mListener.onPageHelpClick();
				break;

			}
		}
	}

	public void setPageTitle(String title) {
		if (mPageTitle == null) {
			init();
		}
		mPageTitle.setText(title);
	}

	public void setPageBackVisible(int visiableConst) {
		if (mPageBack == null) {
			init();
		}
		mPageBack.setVisibility(visiableConst);

	}

	public void setPageHelpVisible(int visiableConst) {
		if (mPageHelp == null) {
			init();
		}
		mPageHelp.setVisibility(visiableConst);

	}

	public void setBackButtonBackground(int id) {
		if (mPageBack == null) {
			init();
		}
		mPageBack.setBackgroundResource(id);
	}

	/**
	 * Does not call init; the listener is read when a click happens, so it can be set before or
	 * after init.
	 */
	public void setTopBarListener(TopBarListener listener) {
		mListener = listener;
	}

	public interface TopBarListener {
		public void onPageBackClick();

		public void onPageHelpClick();
	}

}
