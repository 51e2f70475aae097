package com.ixmelor.smartfront.view.swipelistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A list row made of the adapter's view and, to its right, the menu. Swiping moves the row view
 * left and pulls the menu in after it.
 */
class SwipeMenuLayout extends FrameLayout {

	private static final int STATE_CLOSE = 0;
	private static final int STATE_OPEN = 1;

	private View mContentView;
	private SwipeMenuView mMenuView;
	private int mOffset;
	private int mState = STATE_CLOSE;
	private int mBaseOffset;
	private Scroller mScroller;

	SwipeMenuLayout(View contentView, SwipeMenuView menuView) {
		super(contentView.getContext());
		mScroller = new Scroller(getContext());
		setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(contentView);
		setMenuView(menuView);
	}

	void setContentView(View contentView) {
		if (mContentView != null) {
			removeView(mContentView);
		}
		mContentView = contentView;
		if (mContentView.getLayoutParams() instanceof AbsListView.LayoutParams
				|| mContentView.getLayoutParams() == null) {
			mContentView.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		addView(mContentView, 0);
	}

	void setMenuView(SwipeMenuView menuView) {
		if (mMenuView != null) {
			removeView(mMenuView);
		}
		mMenuView = menuView;
		addView(mMenuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mOffset = 0;
		mState = STATE_CLOSE;
		requestLayout();
	}

	View getContentView() {
		return mContentView;
	}

	SwipeMenuView getMenuView() {
		return mMenuView;
	}

	boolean isOpen() {
		return mState == STATE_OPEN;
	}

	boolean canSwipe() {
		return !mMenuView.isEmpty();
	}

	int getMenuWidth() {
		return mMenuView.getMeasuredWidth();
	}

	/**
	 * Starts a swipe from the current offset.
	 */
	void startSwipe() {
		mScroller.abortAnimation();
		mBaseOffset = mOffset;
	}

	/**
	 * Moves the row by dx (negative = left) from where the swipe started.
	 */
	void swipe(int dx) {
		int offset = mBaseOffset - dx;
		if (offset < 0) {
			offset = 0;
		}
		if (offset > getMenuWidth()) {
			offset = getMenuWidth();
		}
		setOffset(offset);
	}

	/**
	 * Ends a swipe: opens the menu when more than half of it shows, else closes it.
	 */
	void endSwipe() {
		if (mOffset > getMenuWidth() / 2) {
			smoothOpenMenu();
		} else {
			smoothCloseMenu();
		}
	}

	void smoothOpenMenu() {
		mState = STATE_OPEN;
		mScroller.startScroll(mOffset, 0, getMenuWidth() - mOffset, 0, 250);
		postInvalidate();
	}

	void smoothCloseMenu() {
		mState = STATE_CLOSE;
		mScroller.startScroll(mOffset, 0, -mOffset, 0, 250);
		postInvalidate();
	}

	void closeMenu() {
		mScroller.abortAnimation();
		mState = STATE_CLOSE;
		setOffset(0);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			setOffset(mScroller.getCurrX());
			postInvalidate();
		}
	}

	private void setOffset(int offset) {
		mOffset = offset;
		layoutChildren();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChild(mContentView, widthMeasureSpec, heightMeasureSpec);
		int height = mContentView.getMeasuredHeight();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = mContentView.getMeasuredWidth();
		}
		mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren();
	}

	private void layoutChildren() {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		mContentView.layout(-mOffset, 0, width - mOffset, height);
		mMenuView.layout(width - mOffset, 0, width - mOffset + mMenuView.getMeasuredWidth(),
				height);
	}
}
