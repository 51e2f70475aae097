/*
 * Inflates its own three-button layout into itself and routes each click to one listener method by
 * comparing the clicked view with the stored buttons. All three constructors run the same init, so
 * the bar works the same when built from XML or in code. Clicks before setlistener are dropped,
 * and callers can hide the refresh button or disable it while a refresh runs.
 */
package com.ixmelor.smartfront.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ixmelor.smartfront.R;

/**
 * Bottom bar of the list screens with a home button, a search button and a refresh button.
 * Clicks are forwarded to a CMSBottomBarListener.
 */
public class CMSBottomBar extends FrameLayout implements View.OnClickListener {
	private View mHomePage;
	private View mSearch;
	private View mRefresh;

	private CMSBottomBarListener mListener;

	public CMSBottomBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CMSBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CMSBottomBar(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// attachToRoot true makes the inflated layout a child of this frame, so the findViewById
		// calls below search it.
		LayoutInflater.from(context).inflate(R.layout.cms_bottom_bar, this, true);
		mHomePage = findViewById(R.id.home_page);
		mSearch = findViewById(R.id.cms_search);
		mRefresh = findViewById(R.id.cms_refresh);
		mHomePage.setOnClickListener(this);
		mSearch.setOnClickListener(this);
		mRefresh.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (mListener == null) {
			return;
		}
		// The clicked view is matched by identity against the stored buttons; a click on any other
		// view does nothing.
		if (v == mHomePage) {
			mListener.doClickHomePage();
		} else if (v == mSearch) {
			mListener.doClickSearch();
		} else if (v == mRefresh) {
			mListener.doClickRefresh();
		}
	}

	public void setlistener(CMSBottomBarListener listener) {
		mListener = listener;
	}

	public void setRefreshButtonVisibility(boolean visible) {
		mRefresh.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * A refresh under way disables the button until it ends.
	 */
	public void setRefreshButtonClickable(boolean clickable) {
		mRefresh.setClickable(clickable);
		// Disabling also switches the button to its disabled drawable state, not only blocking
		// clicks.
		mRefresh.setEnabled(clickable);
	}

	public interface CMSBottomBarListener {
		public void doClickSearch();

		public void doClickRefresh();

		public void doClickHomePage();
	}
}
