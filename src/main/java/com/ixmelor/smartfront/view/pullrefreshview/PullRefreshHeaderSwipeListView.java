/*
 * Plugs a HeaderSwipeListView into the pull-to-refresh frame, which creates it during its own
 * constructor. Whether pulling down or up may start is decided by PullToRefreshListView's static
 * list checks applied to the wrapped view.
 */
package com.ixmelor.smartfront.view.pullrefreshview;

import android.content.Context;
import android.util.AttributeSet;

import com.ixmelor.smartfront.view.swipelistview.HeaderSwipeListView;

/**
 * PullToRefreshBase around a HeaderSwipeListView (swipe menus and a pinned section header).
 */
public class PullRefreshHeaderSwipeListView extends PullToRefreshBase<HeaderSwipeListView> {

	public PullRefreshHeaderSwipeListView(Context context) {
		super(context);
	}

	public PullRefreshHeaderSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullRefreshHeaderSwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected HeaderSwipeListView createRefreshableView(Context context, AttributeSet attrs) {
		// Called from the base constructor. The attributes are not passed on, so the list is built
		// with defaults.
		return new HeaderSwipeListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		// mRefreshableView is the field the base fills with the view returned above.
		return PullToRefreshListView.isListFirstItemVisible(mRefreshableView);
	}

	@Override
	protected boolean isReadyForPullUp() {
		return PullToRefreshListView.isListLastItemVisible(mRefreshableView);
	}
}
