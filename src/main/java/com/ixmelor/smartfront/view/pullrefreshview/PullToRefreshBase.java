/*
 * Stacks the header, a wrapper around the scrollable view and the footer in one vertical layout.
 * Negative top and bottom padding keeps the header and footer out of sight. A pull scrolls this
 * whole layout: a negative scrollY shows the header and a positive one shows the footer.
 * onInterceptTouchEvent decides when a gesture becomes a pull, and onTouchEvent moves the layout
 * and updates mPullDownState or mPullUpState, mirroring them into the LoadingLayouts. Releasing
 * past the threshold starts a refresh, and the listener runs after the scroll duration. The owner
 * must then call onPullDownRefreshComplete or onPullUpRefreshComplete to end it.
 */
package com.ixmelor.smartfront.view.pullrefreshview;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A vertical layout that wraps a scrollable view (made by createRefreshableView) between a header
 * and a footer. Pulling down at the top shows the header and, once released far enough, calls
 * onPullDownToRefresh; pulling up at the end does the same with the footer and onPullUpToRefresh.
 * The owner ends a refresh with onPullDownRefreshComplete / onPullUpRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Milliseconds used for each settling scroll, for the delay before the listener is called and
	 * for the delay before interception comes back.
	 */
	private static final int SCROLL_DURATION = 150;
	/**
	 * The content moves by the finger's distance divided by this.
	 */
	private static final float OFFSET_RADIO = 2.5f;

	/**
	 * Y of the last handled event. It is shared by onInterceptTouchEvent and onTouchEvent so the
	 * delta carries on across the handover.
	 */
	private float mLastMotionY = -1;
	private OnRefreshListener<T> mRefreshListener;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	/**
	 * Last measured content heights. They serve as the hiding padding, as the release threshold
	 * and as the resting scroll while refreshing.
	 */
	private int mHeaderHeight;
	private int mFooterHeight;
	private boolean mPullRefreshEnabled = true;
	private boolean mPullLoadEnabled = false;
	private boolean mScrollLoadEnabled = false;
	/**
	 * Turned off while a completed refresh scrolls away, so a new gesture cannot grab it
	 * mid-animation.
	 */
	private boolean mInterceptEventEnable = true;
	/**
	 * Set once a gesture has become a pull. Later moves are then intercepted without checks until
	 * the gesture ends.
	 */
	private boolean mIsHandledTouchEvent = false;
	private int mTouchSlop;
	/**
	 * REFRESHING in either field means that direction is busy. No new pull state is set for it
	 * until the matching complete method runs.
	 */
	private ILoadingLayout.State mPullDownState = ILoadingLayout.State.NONE;
	private ILoadingLayout.State mPullUpState = ILoadingLayout.State.NONE;
	/**
	 * Package-visible so subclasses in this package can read it directly.
	 */
	T mRefreshableView;
	private SmoothScrollRunnable mSmoothScrollRunnable;
	private FrameLayout mRefreshableViewWrapper;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * createRefreshableView and the create*LoadingLayout hooks run inside this constructor, before
	 * a subclass's own field initialisers. Overrides must therefore not depend on subclass fields.
	 */
	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderLayout = createHeaderLoadingLayout(context, attrs);
		mFooterLayout = createFooterLoadingLayout(context, attrs);
		mRefreshableView = createRefreshableView(context, attrs);
		if (mRefreshableView == null) {
			throw new NullPointerException("Refreshable view can not be null.");
		}
		addRefreshableView(context, mRefreshableView);
		// The content is added first. addHeaderAndFooter then inserts the header at index 0 and
		// appends the footer, giving header, content, footer.
		addHeaderAndFooter(context);

		// Content sizes are only known after layout, so they are read on every global layout. The
		// early return in refreshLoadingViewsSize keeps this cheap.
		getViewTreeObserver().addOnGlobalLayoutListener(
				new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						refreshLoadingViewsSize();
					}
				});
	}

	private void refreshLoadingViewsSize() {
		// A missing layout counts as 0 high, and negative sizes are clamped to 0.
		int headerHeight = (null != mHeaderLayout) ? mHeaderLayout.getContentSize() : 0;
		int footerHeight = (null != mFooterLayout) ? mFooterLayout.getContentSize() : 0;
		if (headerHeight < 0) {
			headerHeight = 0;
		}
		if (footerHeight < 0) {
			footerHeight = 0;
		}
		// Leaving out an unchanged setPadding avoids requesting another layout from inside the
		// layout listener.
		if (headerHeight == mHeaderHeight && footerHeight == mFooterHeight) {
			return;
		}
		mHeaderHeight = headerHeight;
		mFooterHeight = footerHeight;
		// The header and footer sit outside the visible area until pulled in.
		setPadding(getPaddingLeft(), -mHeaderHeight, getPaddingRight(), -mFooterHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refreshLoadingViewsSize();
		// The wrapper is given this layout's full height, so at rest the content fills the visible
		// area.
		refreshRefreshableViewSize(w, h);
		// The layout request is posted because this runs during a layout pass, where a new request
		// would not take effect.
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	@Override
	public void setOrientation(int orientation) {
		// init calls this with VERTICAL, so construction passes. Any other value throws.
		if (LinearLayout.VERTICAL != orientation) {
			throw new IllegalArgumentException("This class only supports VERTICAL orientation.");
		}
		super.setOrientation(orientation);
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isInterceptTouchEventEnabled()) {
			return false;
		}
		// With both directions off, no event is ever taken from the content.
		if (!isPullLoadEnabled() && !isPullRefreshEnabled()) {
			return false;
		}
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsHandledTouchEvent = false;
			return false;
		}
		// After the gesture is taken over, every later event comes straight to onTouchEvent.
		if (action != MotionEvent.ACTION_DOWN && mIsHandledTouchEvent) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = event.getY();
			mIsHandledTouchEvent = false;
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = event.getY() - mLastMotionY;
			final float absDiff = Math.abs(deltaY);
			// Only a clear vertical move starts a pull; while refreshing the event goes to the
			// content unless the header is already showing.
			if (absDiff > mTouchSlop || isPullRefreshing() || isPullLoading()) {
				// mLastMotionY only moves once the slop is passed, so small moves add up until
				// they clear it. With a slop of 16, moves of 10 and then 8 px pass on the second
				// one.
				mLastMotionY = event.getY();
				if (isPullRefreshEnabled() && isReadyForPullDown()) {
					// A visible header keeps the pull going even for an upward move, so the user
					// can push the header back. At rest only a downward move of more than half a
					// pixel starts a pull.
					mIsHandledTouchEvent = (Math.abs(getScrollYValue()) > 0 || deltaY > 0.5f);
					if (mIsHandledTouchEvent) {
						// The content also receives this move.
						mRefreshableView.onTouchEvent(event);
					}
				} else if (isPullLoadEnabled() && isReadyForPullUp()) {
					// The mirror rule for the footer: a visible footer or an upward move.
					mIsHandledTouchEvent = (Math.abs(getScrollYValue()) > 0 || deltaY < -0.5f);
				}
			}
			break;
		default:
			break;
		}
		return mIsHandledTouchEvent;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = ev.getY();
			mIsHandledTouchEvent = false;
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getY() - mLastMotionY;
			mLastMotionY = ev.getY();
			if (isPullRefreshEnabled() && isReadyForPullDown()) {
				// The finger's delta is damped by OFFSET_RADIO: a 50 px move scrolls 20 px.
				pullHeaderLayout(deltaY / OFFSET_RADIO);
				handled = true;
			} else if (isPullLoadEnabled() && isReadyForPullUp()) {
				pullFooterLayout(deltaY / OFFSET_RADIO);
				handled = true;
			} else {
				// Neither end is reachable, so the gesture is released and later events go back to
				// the content.
				mIsHandledTouchEvent = false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mIsHandledTouchEvent) {
				mIsHandledTouchEvent = false;
				// Pull-down readiness is checked first. Release at RELEASE_TO_REFRESH starts the
				// refresh before the reset, so resetHeaderLayout sees it refreshing and parks the
				// header at its full height.
				if (isReadyForPullDown()) {
					if (mPullRefreshEnabled && (mPullDownState == ILoadingLayout.State.RELEASE_TO_REFRESH)) {
						startRefreshing();
						handled = true;
					}
					resetHeaderLayout();
				} else if (isReadyForPullUp()) {
					if (isPullLoadEnabled() && (mPullUpState == ILoadingLayout.State.RELEASE_TO_REFRESH)) {
						startLoading();
						handled = true;
					}
					resetFooterLayout();
				}
			}
			break;
		default:
			break;
		}
		return handled;
	}

	public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
		mPullRefreshEnabled = pullRefreshEnabled;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
	}

	/**
	 * When set, reaching the end of the list starts loading without a pull.
	 */
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	public boolean isPullRefreshEnabled() {
		// A subclass whose create*LoadingLayout returns null has that direction off, whatever the
		// flag says.
		return mPullRefreshEnabled && (mHeaderLayout != null);
	}

	public boolean isPullLoadEnabled() {
		return mPullLoadEnabled && (mFooterLayout != null);
	}

	public boolean isScrollLoadEnabled() {
		return mScrollLoadEnabled;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	/**
	 * Ends a pull-down refresh: the header goes back out of sight.
	 */
	public void onPullDownRefreshComplete() {
		if (isPullRefreshing()) {
			// The state is set to RESET before resetHeaderLayout, so the header scrolls back to 0
			// instead of staying parked.
			mPullDownState = ILoadingLayout.State.RESET;
			onStateChanged(ILoadingLayout.State.RESET, true);
			// The header keeps its refreshing look while it slides out. Its RESET state and
			// interception come back only after the scroll duration.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					setInterceptTouchEventEnabled(true);
					mHeaderLayout.setState(ILoadingLayout.State.RESET);
				}
			}, getSmoothScrollDuration());
			resetHeaderLayout();
			setInterceptTouchEventEnabled(false);
		}
	}

	/**
	 * Ends a pull-up load: the footer goes back out of sight.
	 */
	public void onPullUpRefreshComplete() {
		if (isPullLoading()) {
			mPullUpState = ILoadingLayout.State.RESET;
			// Same sequence as onPullDownRefreshComplete, applied to the footer.
			onStateChanged(ILoadingLayout.State.RESET, false);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					setInterceptTouchEventEnabled(true);
					mFooterLayout.setState(ILoadingLayout.State.RESET);
				}
			}, getSmoothScrollDuration());
			resetFooterLayout();
			setInterceptTouchEventEnabled(false);
		}
	}

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public LoadingLayout getHeaderLoadingLayout() {
		return mHeaderLayout;
	}

	public LoadingLayout getFooterLoadingLayout() {
		return mFooterLayout;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		// Both layouts get the label. LoadingLayout ignores it unless a subclass, such as the
		// header, shows it.
		if (null != mHeaderLayout) {
			mHeaderLayout.setLastUpdatedLabel(label);
		}
		if (null != mFooterLayout) {
			mFooterLayout.setLastUpdatedLabel(label);
		}
	}

	/**
	 * Starts a refresh as if the user had pulled, after delayMillis.
	 */
	public void doPullRefreshing(final boolean smoothScroll, final long delayMillis) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// mHeaderHeight is read when the runnable runs, after the delay. If the header is
				// still unmeasured and the layout is at rest, the target is 0 and no scroll is
				// posted.
				int newScrollValue = -mHeaderHeight;
				// A zero duration makes SmoothScrollRunnable jump in a single step.
				int duration = smoothScroll ? SCROLL_DURATION : 0;
				startRefreshing();
				smoothScrollTo(newScrollValue, duration, 0);
			}
		}, delayMillis);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	/**
	 * Subclasses may return another layout, or null to turn pull-down off.
	 */
	protected LoadingLayout createHeaderLoadingLayout(Context context, AttributeSet attrs) {
		return new HeaderLoadingLayout(context);
	}

	protected LoadingLayout createFooterLoadingLayout(Context context, AttributeSet attrs) {
		return new FooterLoadingLayout(context);
	}

	protected long getSmoothScrollDuration() {
		return SCROLL_DURATION;
	}

	protected void refreshRefreshableViewSize(int width, int height) {
		if (null != mRefreshableViewWrapper) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRefreshableViewWrapper
					.getLayoutParams();
			// Only a changed height triggers a new layout, because onSizeChanged calls this on
			// every size change.
			if (lp.height != height) {
				lp.height = height;
				mRefreshableViewWrapper.requestLayout();
			}
		}
	}

	protected void addRefreshableView(Context context, T refreshableView) {
		int width = ViewGroup.LayoutParams.MATCH_PARENT;
		int height = ViewGroup.LayoutParams.MATCH_PARENT;
		// The wrapper is as high as this layout, so the content fills it whatever its own size.
		mRefreshableViewWrapper = new FrameLayout(context);
		mRefreshableViewWrapper.addView(refreshableView, width, height);
		// The wrapper starts 10 px high. onSizeChanged sets it to this layout's height once that
		// is known.
		height = 10;
		addView(mRefreshableViewWrapper, new LinearLayout.LayoutParams(width, height));
	}

	protected void addHeaderAndFooter(Context context) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final LoadingLayout headerLayout = mHeaderLayout;
		final LoadingLayout footerLayout = mFooterLayout;
		if (null != headerLayout) {
			// A view that already has a parent cannot be added again, so it is removed first. This
			// lets the method run more than once.
			if (this == headerLayout.getParent()) {
				removeView(headerLayout);
			}
			// Index 0 puts the header above the content, and −1 appends the footer at the end.
			addView(headerLayout, 0, params);
		}
		if (null != footerLayout) {
			if (this == footerLayout.getParent()) {
				removeView(footerLayout);
			}
			addView(footerLayout, -1, params);
		}
	}

	protected void pullHeaderLayout(float delta) {
		int oldScrollY = getScrollYValue();
		// An upward move that would carry the scroll past rest snaps to 0 instead. From scrollY
		// −10 with delta −15: −10 + 15 = 5 ≥ 0, so the layout scrolls to 0.
		if (delta < 0 && (oldScrollY - delta) >= 0) {
			setScrollTo(0, 0);
			return;
		}
		// scrollBy with the negated delta: a 20 px damped pull lowers scrollY by 20 and shows more
		// header. The int cast truncates, so a delta under 1 px moves nothing.
		setScrollBy(0, -(int) delta);
		if (null != mHeaderLayout && 0 != mHeaderHeight) {
			// scale is the share of the header revealed, for example 60/120 = 0.5. It passes 1
			// past the threshold.
			float scale = Math.abs(getScrollYValue()) / (float) mHeaderHeight;
			mHeaderLayout.onPull(scale);
		}
		int scrollY = Math.abs(getScrollYValue());
		// While refreshing, the state is frozen and the pull only moves the view.
		if (isPullRefreshEnabled() && !isPullRefreshing()) {
			// Strictly past the full header height counts as release-ready. Exactly 120 of 120 is
			// still PULL_TO_REFRESH.
			if (scrollY > mHeaderHeight) {
				mPullDownState = ILoadingLayout.State.RELEASE_TO_REFRESH;
			} else {
				mPullDownState = ILoadingLayout.State.PULL_TO_REFRESH;
			}
			mHeaderLayout.setState(mPullDownState);
			// The layout's setState only acts on a real change, but this hook is called on every
			// move.
			onStateChanged(mPullDownState, true);
		}
	}

	protected void pullFooterLayout(float delta) {
		int oldScrollY = getScrollYValue();
		// Mirror of pullHeaderLayout with the signs reversed: the footer shows at positive
		// scrollY, and a downward move that would pass rest snaps to 0.
		if (delta > 0 && (oldScrollY - delta) <= 0) {
			setScrollTo(0, 0);
			return;
		}
		setScrollBy(0, -(int) delta);
		if (null != mFooterLayout && 0 != mFooterHeight) {
			float scale = Math.abs(getScrollYValue()) / (float) mFooterHeight;
			mFooterLayout.onPull(scale);
		}
		int scrollY = Math.abs(getScrollYValue());
		if (isPullLoadEnabled() && !isPullLoading()) {
			if (scrollY > mFooterHeight) {
				mPullUpState = ILoadingLayout.State.RELEASE_TO_REFRESH;
			} else {
				mPullUpState = ILoadingLayout.State.PULL_TO_REFRESH;
			}
			mFooterLayout.setState(mPullUpState);
			onStateChanged(mPullUpState, false);
		}
	}

	protected void resetHeaderLayout() {
		final int scrollY = Math.abs(getScrollYValue());
		final boolean refreshing = isPullRefreshing();
		// With a 120 px header: while refreshing, a scroll of −80 (pushed partway back) goes to 0
		// and −150 goes to −120. When not refreshing the layout always returns to 0.
		if (refreshing && scrollY <= mHeaderHeight) {
			smoothScrollTo(0);
			return;
		}
		if (refreshing) {
			smoothScrollTo(-mHeaderHeight);
		} else {
			smoothScrollTo(0);
		}
	}

	protected void resetFooterLayout() {
		int scrollY = Math.abs(getScrollYValue());
		boolean isPullLoading = isPullLoading();
		if (isPullLoading && scrollY <= mFooterHeight) {
			smoothScrollTo(0);
			return;
		}
		if (isPullLoading) {
			// The refreshing footer rests at +mFooterHeight, the mirror of the header's
			// −mHeaderHeight.
			smoothScrollTo(mFooterHeight);
		} else {
			smoothScrollTo(0);
		}
	}

	protected boolean isPullRefreshing() {
		return (mPullDownState == ILoadingLayout.State.REFRESHING);
	}

	protected boolean isPullLoading() {
		return (mPullUpState == ILoadingLayout.State.REFRESHING);
	}

	protected void startRefreshing() {
		// Repeated calls, such as a release during doPullRefreshing, do not restart the refresh or
		// call the listener twice.
		if (isPullRefreshing()) {
			return;
		}
		mPullDownState = ILoadingLayout.State.REFRESHING;
		onStateChanged(ILoadingLayout.State.REFRESHING, true);
		if (null != mHeaderLayout) {
			mHeaderLayout.setState(ILoadingLayout.State.REFRESHING);
		}
		// The listener is posted once after the scroll duration, when the header has had time to
		// settle.
		if (null != mRefreshListener) {
			// The listener is called after the header has settled.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					mRefreshListener.onPullDownToRefresh(PullToRefreshBase.this);
				}
			}, getSmoothScrollDuration());
		}
	}

	protected void startLoading() {
		// Same guard and delayed call as startRefreshing, for the footer and onPullUpToRefresh.
		if (isPullLoading()) {
			return;
		}
		mPullUpState = ILoadingLayout.State.REFRESHING;
		onStateChanged(ILoadingLayout.State.REFRESHING, false);
		if (null != mFooterLayout) {
			mFooterLayout.setState(ILoadingLayout.State.REFRESHING);
		}
		if (null != mRefreshListener) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					mRefreshListener.onPullUpToRefresh(PullToRefreshBase.this);
				}
			}, getSmoothScrollDuration());
		}
	}

	/**
	 * Hook for subclasses; called for every change of the pull-down or pull-up state.
	 */
	protected void onStateChanged(ILoadingLayout.State state, boolean isPullDown) {
	}

	private void setScrollTo(int x, int y) {
		scrollTo(x, y);
	}

	private void setScrollBy(int x, int y) {
		scrollBy(x, y);
	}

	private int getScrollYValue() {
		return getScrollY();
	}

	private void smoothScrollTo(int newScrollValue) {
		smoothScrollTo(newScrollValue, getSmoothScrollDuration(), 0);
	}

	private void smoothScrollTo(int newScrollValue, long duration, long delayMillis) {
		// A running scroll is stopped first so that two runnables never fight over scrollY.
		if (null != mSmoothScrollRunnable) {
			mSmoothScrollRunnable.stop();
		}
		int oldScrollValue = this.getScrollYValue();
		// When already at the target nothing is posted. The stopped runnable stays in the field
		// and is harmless.
		boolean post = (oldScrollValue != newScrollValue);
		if (post) {
			mSmoothScrollRunnable = new SmoothScrollRunnable(oldScrollValue, newScrollValue, duration);
		}
		if (post) {
			if (delayMillis > 0) {
				postDelayed(mSmoothScrollRunnable, delayMillis);
			} else {
				post(mSmoothScrollRunnable);
			}
		}
	}

	private void setInterceptTouchEventEnabled(boolean enabled) {
		mInterceptEventEnable = enabled;
	}

	private boolean isInterceptTouchEventEnabled() {
		return mInterceptEventEnable;
	}

	/**
	 * Moves the layout's scroll position to a target over a short time.
	 */
	final class SmoothScrollRunnable implements Runnable {
		private final Interpolator mInterpolator;
		private final int mScrollToY;
		private final int mScrollFromY;
		private final long mDuration;
		private boolean mContinueRunning = true;
		private long mStartTime = -1;
		private int mCurrentY = -1;

		public SmoothScrollRunnable(int fromY, int toY, long duration) {
			mScrollFromY = fromY;
			mScrollToY = toY;
			mDuration = duration;
			mInterpolator = new DecelerateInterpolator();
		}

		@Override
		public void run() {
			// A zero or negative duration jumps straight to the target without reposting.
			if (mDuration <= 0) {
				setScrollTo(0, mScrollToY);
				return;
			}
			// The first run only records the start time. Movement begins on the next frame.
			if (mStartTime == -1) {
				mStartTime = SystemClock.uptimeMillis();
			} else {
				final long oneSecond = 1000;
				// Progress is measured in thousandths and clamped to 0–1000. Of 150 ms, 75 elapsed
				// gives 500, or 0.5.
				long normalizedTime = (oneSecond * (SystemClock.uptimeMillis() - mStartTime)) / mDuration;
				normalizedTime = Math.max(Math.min(normalizedTime, oneSecond), 0);
				// DecelerateInterpolator maps 0.5 to 0.75. From −120 to 0 this gives deltaY =
				// round(−120 × 0.75) = −90, so the scroll is −120 − (−90) = −30.
				final int deltaY = Math.round((mScrollFromY - mScrollToY)
						* mInterpolator.getInterpolation(normalizedTime / (float) oneSecond));
				mCurrentY = mScrollFromY - deltaY;
				setScrollTo(0, mCurrentY);
			}
			// Reposts until the target is reached exactly or stop has been called. At full
			// progress deltaY equals the whole distance, so the loop ends.
			if (mContinueRunning && mScrollToY != mCurrentY) {
				PullToRefreshBase.this.postDelayed(this, 16);
			}
		}

		public void stop() {
			// The flag stops a run that is already executing, and removeCallbacks drops a pending
			// one.
			mContinueRunning = false;
			removeCallbacks(this);
		}
	}
}
