package com.ixmelor.smartfront.view.pullrefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Base of the header and footer views of PullToRefreshBase. The constructor adds the view returned
 * by createLoadingView as its child before any subclass code runs, so subclasses may look their
 * children up right after calling super. setState calls one hook per state.
 */
public abstract class LoadingLayout extends FrameLayout implements ILoadingLayout {

	private View mContainer;
	private State mCurState = State.NONE;
	private State mPreState = State.NONE;

	public LoadingLayout(Context context) {
		this(context, null);
	}

	public LoadingLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	protected void init(Context context, AttributeSet attrs) {
		mContainer = createLoadingView(context, attrs);
		if (mContainer == null) {
			throw new NullPointerException("Loading view can not be null.");
		}
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(mContainer, params);
	}

	/**
	 * Shows or hides the content; the layout itself keeps its place.
	 */
	public void show(boolean show) {
		if (show == (mContainer.getVisibility() == View.VISIBLE)) {
			return;
		}
		mContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Text telling when the data was last refreshed. Layouts without such a text ignore it.
	 */
	public void setLastUpdatedLabel(CharSequence label) {
	}

	@Override
	public void setState(State state) {
		if (mCurState != state) {
			mPreState = mCurState;
			mCurState = state;
			onStateChanged(state, mPreState);
		}
	}

	@Override
	public State getState() {
		return mCurState;
	}

	@Override
	public void onPull(float scale) {
	}

	protected State getPreState() {
		return mPreState;
	}

	protected void onStateChanged(State curState, State oldState) {
		switch (curState) {
		case RESET:
			onReset();
			break;
		case RELEASE_TO_REFRESH:
			onReleaseToRefresh();
			break;
		case PULL_TO_REFRESH:
			onPullToRefresh();
			break;
		case REFRESHING:
			onRefreshing();
			break;
		case NO_MORE_DATA:
			onNoMoreData();
			break;
		default:
			break;
		}
	}

	protected void onReset() {
	}

	protected void onPullToRefresh() {
	}

	protected void onReleaseToRefresh() {
	}

	protected void onRefreshing() {
	}

	protected void onNoMoreData() {
	}

	@Override
	public abstract int getContentSize();

	protected abstract View createLoadingView(Context context, AttributeSet attrs);
}
