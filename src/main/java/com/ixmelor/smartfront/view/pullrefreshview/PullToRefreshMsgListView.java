package com.ixmelor.smartfront.view.pullrefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Message list of a chat: pulling down at the top loads older messages. Its header shows only a
 * spinner (MsglistViewHeader), and there is no pull-up.
 */
public class PullToRefreshMsgListView extends PullToRefreshBase<ListView> {

	public PullToRefreshMsgListView(Context context) {
		super(context);
	}

	public PullToRefreshMsgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshMsgListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}

	@Override
	protected LoadingLayout createHeaderLoadingLayout(Context context, AttributeSet attrs) {
		return new MsglistViewHeader(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		return PullToRefreshListView.isListFirstItemVisible(mRefreshableView);
	}

	@Override
	protected boolean isReadyForPullUp() {
		return false;
	}
}
