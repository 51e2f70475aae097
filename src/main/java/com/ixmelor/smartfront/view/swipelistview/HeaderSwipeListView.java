package com.ixmelor.smartfront.view.swipelistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * SwipeMenuListView with a pinned section header: the view given to setHeaderView stays at the top
 * and shows the section of the first visible row; when the next section's header row comes up it
 * pushes the pinned header out. The adapter must implement HeaderAdapter.
 */
public class HeaderSwipeListView extends SwipeMenuListView {

	/**
	 * Implemented by adapters of a HeaderSwipeListView.
	 */
	public interface HeaderAdapter {
		/**
		 * Pinned header state for the first visible row: HEADER_GONE, HEADER_VISIBLE or
		 * HEADER_PUSHED_UP (the next row starts a new section). top is the first row's top edge,
		 * 0 when it is aligned with the list.
		 */
		int getHeaderState(int position, int top);

		/**
		 * Fills the pinned header for the section of the row at position.
		 */
		void configureHeader(View header, int position, int alpha);
	}

	public static final int HEADER_GONE = 0;
	public static final int HEADER_VISIBLE = 1;
	public static final int HEADER_PUSHED_UP = 2;
	private static final int MAX_ALPHA = 255;

	private View mHeaderView;
	private int mHeaderViewHeight;
	private int mHeaderViewWidth;
	private boolean mHeaderViewVisible;
	private int mHeaderTop;

	public HeaderSwipeListView(Context context) {
		super(context);
	}

	public HeaderSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderSwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the pinned header and its height in pixels.
	 */
	public void setHeaderView(View header, int heightPx) {
		mHeaderView = header;
		mHeaderViewHeight = heightPx;
		if (mHeaderView != null) {
			// The header is drawn by the list but never added to it, so it gets its size here.
			if (mHeaderView.getLayoutParams() == null) {
				mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
			}
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			mHeaderView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
					MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mHeaderViewHeight,
					MeasureSpec.EXACTLY));
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
		}
	}

	/**
	 * Works out where the pinned header goes for the rows now on screen.
	 */
	protected void configureHeaderView() {
		mHeaderViewVisible = false;
		ListAdapter adapter = getOriginalAdapter();
		if (mHeaderView == null || !(adapter instanceof HeaderAdapter) || getChildCount() == 0) {
			return;
		}
		int position = getFirstVisiblePosition() - getHeaderViewsCount();
		if (position < 0 || position >= adapter.getCount()) {
			return;
		}
		HeaderAdapter headerAdapter = (HeaderAdapter) adapter;
		View firstView = getChildAt(0);
		int state = headerAdapter.getHeaderState(position, firstView.getTop());
		switch (state) {
		case HEADER_GONE:
			break;
		case HEADER_VISIBLE:
			headerAdapter.configureHeader(mHeaderView, position, MAX_ALPHA);
			mHeaderTop = 0;
			mHeaderViewVisible = true;
			break;
		case HEADER_PUSHED_UP:
			int bottom = firstView.getBottom();
			int y;
			int alpha;
			if (bottom < mHeaderViewHeight) {
				y = bottom - mHeaderViewHeight;
				alpha = MAX_ALPHA * (mHeaderViewHeight + y) / mHeaderViewHeight;
			} else {
				y = 0;
				alpha = MAX_ALPHA;
			}
			headerAdapter.configureHeader(mHeaderView, position, alpha);
			mHeaderTop = y;
			mHeaderViewVisible = true;
			break;
		default:
			break;
		}
		if (mHeaderViewVisible && mHeaderView.isLayoutRequested()) {
			mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mHeaderViewHeight, MeasureSpec.EXACTLY));
			mHeaderView.layout(0, 0, getWidth(), mHeaderViewHeight);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		configureHeaderView();
		if (mHeaderViewVisible) {
			canvas.save();
			canvas.translate(0, mHeaderTop);
			mHeaderView.draw(canvas);
			canvas.restore();
		}
	}
}
