package com.ixmelor.smartfront.view.pullrefreshview;

/**
 * Contract for a header or footer view of the pull-to-refresh widget: it reports its size, follows
 * the pull scale and holds one State.
 */
public interface ILoadingLayout {

	public enum State {
		/**
		 * Initial state
		 */
		NONE,
		/**
		 * When the UI is in a state which means that user is not interacting
		 * with the Pull-to-Refresh function.
		 */
		RESET,

		/**
		 * When the UI is being pulled by the user, but has not been pulled far
		 * enough so that it refreshed when released.
		 */
		PULL_TO_REFRESH,

		/**
		 * When the UI is being pulled by the user, and <strong>has</strong>
		 * been pulled far enough so that it will refresh when released.
		 */
		RELEASE_TO_REFRESH,

		/**
		 * When the UI is currently refreshing, caused by a pull gesture.
		 */
		REFRESHING,

		/**
		 * When the UI is currently overscrolling, caused by a fling gesture.
		 */
		@Deprecated
		LOADING,

		/**
		 * When there is no more data to load.
		 */
		NO_MORE_DATA,
	}

	/**
	 * Return the size of the view container, used as the padding to layout.
	 */
	public int getContentSize();

	/**
	 * Called when the UI has been pulled by the user. This call can be used to
	 * indicate the view should change.
	 * 
	 * @param scaleOfLayout
	 *            - The scale which the user has pulled.
	 */
	public void onPull(float scaleOfLayout);

	/**
	 * Switches the layout to the given state; the view is expected to update its look to match.
	 */
	public void setState(State state);

	/**
	 * Get current state
	 */
	public State getState();

}
