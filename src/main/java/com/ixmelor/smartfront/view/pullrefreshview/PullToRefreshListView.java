/*
 * Supplies a plain ListView to the pull-to-refresh base and decides when a pull may start:
 * pull-down only when the list shows its top, pull-up only when it shows its end. Both checks read
 * the adapter and the laid-out children, and the message-list variant reuses the top check.
 */
package com.ixmelor.smartfront.view.pullrefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * PullToRefreshBase around a plain ListView.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		return isListFirstItemVisible(mRefreshableView);
	}

	@Override
	protected boolean isReadyForPullUp() {
		return isListLastItemVisible(mRefreshableView);
	}

	/**
	 * True when the list is empty or scrolled fully to its top.
	 */
	static boolean isListFirstItemVisible(ListView listView) {
		final Adapter adapter = listView.getAdapter();
		if (null == adapter || adapter.isEmpty()) {
			return true;
		}
		// Rows above position 0 have scrolled off, so the top is not reached.
		if (listView.getFirstVisiblePosition() > 0) {
			return false;
		}
		if (listView.getChildCount() > 0) {
			View firstChild = listView.getChildAt(0);
			// Row 0 is shown, but a negative top means it is partly scrolled off above the list.
			return firstChild.getTop() >= 0;
		}
		// The adapter has rows but none are laid out yet, which counts as at the top.
		return true;
	}

	/**
	 * True when the list is empty or scrolled fully to its end.
	 */
	static boolean isListLastItemVisible(ListView listView) {
		final Adapter adapter = listView.getAdapter();
		if (null == adapter || adapter.isEmpty()) {
			return true;
		}
		final int lastItemPosition = adapter.getCount() - 1;
		final int lastVisiblePosition = listView.getLastVisiblePosition();
		// The child is checked only when the last or second-to-last row is visible; with 10 rows,
		// a last visible position of 8 passes and 7 fails.
		if (lastVisiblePosition >= lastItemPosition - 1) {
			final int childIndex = lastVisiblePosition - listView.getFirstVisiblePosition();
			final int childCount = listView.getChildCount();
			// The child index counts from the first visible row and is capped at the last laid-out
			// child, so getChildAt gets an index within the children.
			final int index = Math.min(childIndex, childCount - 1);
			final View lastVisibleChild = listView.getChildAt(index);
			if (lastVisibleChild != null) {
				// A child's bottom is in the list's own coordinates, so it is compared with the
				// list's height.
				return lastVisibleChild.getBottom() <= listView.getBottom() - listView.getTop();
			}
		}
		return false;
	}
}
