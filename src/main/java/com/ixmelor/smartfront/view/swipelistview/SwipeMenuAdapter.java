/*
 * Wraps a ListAdapter so each row view is a SwipeMenuLayout holding the wrapped adapter's row and
 * a menu filled by the list's SwipeMenuCreator. Data, ids, view types and observers go straight to
 * the wrapped adapter, so its change notifications reach the list unchanged. Menu button taps come
 * back through onItemClick and are forwarded to the list with the row position stored on the menu
 * view.
 */
package com.ixmelor.smartfront.view.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps the list's adapter so every row comes with its swipe menu. Everything else is passed to
 * the wrapped adapter.
 */
class SwipeMenuAdapter implements WrapperListAdapter, SwipeMenuView.OnItemClickListener {

	private final ListAdapter mAdapter;
	private final Context mContext;
	private final SwipeMenuListView mListView;

	SwipeMenuAdapter(Context context, ListAdapter adapter, SwipeMenuListView listView) {
		mAdapter = adapter;
		mContext = context;
		mListView = listView;
	}

	@Override
	public int getCount() {
		return mAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SwipeMenuLayout layout;
		// A recycled row is closed first, so a menu left open at another position does not show
		// here, and its inner content view goes to the wrapped adapter for reuse.
		if (convertView instanceof SwipeMenuLayout) {
			layout = (SwipeMenuLayout) convertView;
			layout.closeMenu();
			View content = mAdapter.getView(position, layout.getContentView(), parent);
			// The wrapped adapter may return a new view instead of reusing the one given, and only
			// then is the content replaced.
			if (content != layout.getContentView()) {
				layout.setContentView(content);
			}
			// Menus that depend on the row are built again for every position.
			if (mListView.isMenuChangeable()) {
				// Without changeable menus the recycled menu is kept, since the list recycles
				// views by the view type this adapter passes through.
				layout.setMenuView(createMenuView(position));
			}
		} else {
			View content = mAdapter.getView(position, null, parent);
			// A new row builds its content with no view to reuse.
			layout = new SwipeMenuLayout(content, createMenuView(position));
		}
		// Set on every call because a recycled menu view still holds its previous row's position,
		// which onItemClick reads.
		layout.getMenuView().setPosition(position);
		return layout;
	}

	private SwipeMenuView createMenuView(int position) {
		SwipeMenu menu = new SwipeMenu(mContext);
		// View type and position are set before create so the creator can pick buttons from them.
		menu.setViewType(mAdapter.getItemViewType(position));
		menu.setPosition(position);
		SwipeMenuCreator creator = mListView.getMenuCreator();
		// With no creator the menu stays empty.
		if (creator != null) {
			creator.create(menu);
		}
		SwipeMenuView menuView = new SwipeMenuView(menu);
		menuView.setOnItemClickListener(this);
		return menuView;
	}

	@Override
	public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
		// The position comes from the menu view because the SwipeMenu of a kept, recycled menu
		// still holds the row it was built for.
		mListView.onMenuItemClick(view.getPosition(), menu, index);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mAdapter.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return mAdapter.isEnabled(position);
	}

	@Override
	public boolean hasStableIds() {
		return mAdapter.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return mAdapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return mAdapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return mAdapter.isEmpty();
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return mAdapter;
	}
}
