/*
 * Header shown above the list for pull-down refresh. It holds an arrow, a hint text, a spinner and
 * a line for the last update time, all from its own inflated layout. The arrow turns to −180° when
 * the pull passes the threshold and turns back when the pull drops below it. During refreshing the
 * arrow is swapped for the spinner. onStateChanged first shows the arrow and hides the spinner, so
 * each state hook starts from that view.
 */
package com.ixmelor.smartfront.view.pullrefreshview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmelor.smartfront.R;

/**
 * Default header: an arrow that turns when the pull is far enough, a hint text, a spinner while
 * refreshing, and the time of the last refresh.
 */
public class HeaderLoadingLayout extends LoadingLayout {
	/**
	 * Rotation time in milliseconds for both arrow animations.
	 */
	private static final int ROTATE_ANIM_DURATION = 150;

	private RelativeLayout mHeaderContainer;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mHintTextView;
	private TextView mHeaderTimeView;
	private TextView mHeaderTimeViewTitle;
	private Animation mRotateUpAnim;
	private Animation mRotateDownAnim;

	public HeaderLoadingLayout(Context context) {
		super(context);
		init(context);
	}

	public HeaderLoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeaderContainer = (RelativeLayout) findViewById(R.id.pull_to_refresh_header_content);
		mArrowImageView = (ImageView) findViewById(R.id.pull_to_refresh_header_arrow);
		mHintTextView = (TextView) findViewById(R.id.pull_to_refresh_header_hint_textview);
		mProgressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_header_progressbar);
		mHeaderTimeView = (TextView) findViewById(R.id.pull_to_refresh_header_time);
		mHeaderTimeViewTitle = (TextView) findViewById(R.id.pull_to_refresh_last_update_time_text);

		// Rotation is about the arrow's own centre. setFillAfter keeps the arrow at the end angle
		// once the animation finishes, instead of snapping back.
		float pivotValue = 0.5f;
		float toDegree = -180f;
		mRotateUpAnim = new RotateAnimation(0.0f, toDegree, Animation.RELATIVE_TO_SELF, pivotValue,
				Animation.RELATIVE_TO_SELF, pivotValue);
		mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateUpAnim.setFillAfter(true);
		mRotateDownAnim = new RotateAnimation(toDegree, 0.0f, Animation.RELATIVE_TO_SELF, pivotValue,
				Animation.RELATIVE_TO_SELF, pivotValue);
		mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateDownAnim.setFillAfter(true);
	}

	/**
	 * An empty label hides the "last updated" line.
	 */
	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		// Only the caption line is hidden for an empty label. The time view takes the empty text,
		// so it shows blank.
		mHeaderTimeViewTitle.setVisibility(TextUtils.isEmpty(label) ? View.INVISIBLE : View.VISIBLE);
		mHeaderTimeView.setText(label);
	}

	@Override
	public int getContentSize() {
		// Falls back to 60 dp before the first layout, so 120 px at density 2, which lets
		// PullToRefreshBase hide the header right away.
		if (mHeaderContainer != null && mHeaderContainer.getHeight() > 0) {
			return mHeaderContainer.getHeight();
		}
		return (int) (getResources().getDisplayMetrics().density * 60);
	}

	@Override
	protected View createLoadingView(Context context, AttributeSet attrs) {
		return LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, null);
	}

	@Override
	protected void onStateChanged(State curState, State oldState) {
		mArrowImageView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		super.onStateChanged(curState, oldState);
	}

	@Override
	protected void onReset() {
		// Clearing the animation puts the arrow back at 0°, because the rotation exists only as
		// the animation kept by setFillAfter.
		mArrowImageView.clearAnimation();
		mHintTextView.setText("下拉可以刷新");
	}

	@Override
	protected void onPullToRefresh() {
		// The arrow only turns back when the pull drops below the threshold from
		// RELEASE_TO_REFRESH. Coming from RESET or NONE it is already at 0°.
		if (State.RELEASE_TO_REFRESH == getPreState()) {
			mArrowImageView.clearAnimation();
			mArrowImageView.startAnimation(mRotateDownAnim);
		}
		mHintTextView.setText("下拉可以刷新");
	}

	@Override
	protected void onReleaseToRefresh() {
		mArrowImageView.clearAnimation();
		mArrowImageView.startAnimation(mRotateUpAnim);
		mHintTextView.setText("松开后刷新");
	}

	@Override
	protected void onRefreshing() {
		mArrowImageView.clearAnimation();
		// The arrow is hidden here, after onStateChanged showed it, so the spinner takes its
		// place.
		mArrowImageView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mHintTextView.setText("正在加载...");
	}
}
