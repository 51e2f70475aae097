package com.ixmelor.smartfront.view.swipelistview;

/**
 * Fills a row's swipe menu. A menu left empty means the row cannot be swiped.
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
