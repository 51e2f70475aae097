/*
 * Footer shown below the list for pull-up loading. It inflates its own layout through
 * createLoadingView and looks up a spinner and a hint text. LoadingLayout calls one hook per state
 * change. onStateChanged here first hides the spinner and the hint, so each hook shows only what
 * its state needs.
 */
package com.ixmelor.smartfront.view.pullrefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmelor.smartfront.R;

/**
 * Default footer for pulling up to load more: a hint text and a spinner while loading.
 */
public class FooterLoadingLayout extends LoadingLayout {
	private View mContentView;
	private ProgressBar mProgressBar;
	private TextView mHintView;

	public FooterLoadingLayout(Context context) {
		super(context);
		init(context);
	}

	public FooterLoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The base constructor has already added the inflated footer as a child before this runs,
		// so these lookups succeed.
		mContentView = findViewById(R.id.pull_to_load_footer_content);
		mProgressBar = (ProgressBar) findViewById(R.id.pull_to_load_footer_progressbar);
		mHintView = (TextView) findViewById(R.id.pull_to_load_footer_hint_textview);
		// The state starts at NONE in the base, so moving to RESET really counts as a change and
		// runs onReset once.
		setState(State.RESET);
	}

	@Override
	protected View createLoadingView(Context context, AttributeSet attrs) {
		return LayoutInflater.from(context).inflate(R.layout.pull_to_load_footer, null);
	}

	@Override
	public int getContentSize() {
		// Before the first layout the content height is 0. The size then comes from the footer
		// height dimension, so PullToRefreshBase can hide the footer from the start.
		if (mContentView != null && mContentView.getHeight() > 0) {
			return mContentView.getHeight();
		}
		return getResources().getDimensionPixelSize(R.dimen.picture_pull_to_refresh_footer_height);
	}

	@Override
	protected void onStateChanged(State curState, State oldState) {
		mProgressBar.setVisibility(View.GONE);
		mHintView.setVisibility(View.INVISIBLE);
		// Hiding comes before super so the hook that super calls can make views visible again.
		super.onStateChanged(curState, oldState);
	}

	@Override
	protected void onReset() {
		// Sets the text but leaves the hint hidden, since onStateChanged just made it invisible.
		// The next refresh shows the text without a change.
		mHintView.setText("加载中...");
	}

	@Override
	protected void onPullToRefresh() {
		mHintView.setVisibility(View.VISIBLE);
		mHintView.setText("上拉加载更多");
	}

	@Override
	protected void onReleaseToRefresh() {
		mHintView.setVisibility(View.VISIBLE);
		mHintView.setText("松开加载更多");
	}

	@Override
	protected void onRefreshing() {
		// The only state that shows the spinner.
		mProgressBar.setVisibility(View.VISIBLE);
		mHintView.setVisibility(View.VISIBLE);
		mHintView.setText("加载中...");
	}

	@Override
	protected void onNoMoreData() {
		mHintView.setVisibility(View.VISIBLE);
		mHintView.setText("没有更多数据了");
	}
}
