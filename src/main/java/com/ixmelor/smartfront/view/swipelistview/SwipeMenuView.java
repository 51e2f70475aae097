package com.ixmelor.smartfront.view.swipelistview;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row of menu buttons shown behind a swiped row. A click on a button is reported with the
 * button's index in the menu.
 */
class SwipeMenuView extends LinearLayout implements View.OnClickListener {

	interface OnItemClickListener {
		void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
	}

	private SwipeMenu mMenu;
	private OnItemClickListener mListener;
	private int mPosition;

	SwipeMenuView(SwipeMenu menu) {
		super(menu.getContext());
		mMenu = menu;
		setOrientation(HORIZONTAL);
		int index = 0;
		for (SwipeMenuItem item : menu.getMenuItems()) {
			addItem(item, index++);
		}
	}

	private void addItem(SwipeMenuItem item, int index) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(item.getWidth(),
				ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout parent = new LinearLayout(getContext());
		parent.setId(index);
		parent.setGravity(Gravity.CENTER);
		parent.setOrientation(VERTICAL);
		parent.setLayoutParams(params);
		parent.setBackgroundDrawable(item.getBackground());
		parent.setOnClickListener(this);
		addView(parent);
		if (item.getIcon() != null) {
			ImageView icon = new ImageView(getContext());
			icon.setImageDrawable(item.getIcon());
			parent.addView(icon);
		}
		if (!TextUtils.isEmpty(item.getTitle())) {
			TextView title = new TextView(getContext());
			title.setText(item.getTitle());
			title.setGravity(Gravity.CENTER);
			if (item.getTitleSize() > 0) {
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
			}
			title.setTextColor(item.getTitleColor());
			parent.addView(title);
		}
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			mListener.onItemClick(this, mMenu, v.getId());
		}
	}

	SwipeMenu getMenu() {
		return mMenu;
	}

	boolean isEmpty() {
		return mMenu.getMenuItems().isEmpty();
	}

	void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}

	int getPosition() {
		return mPosition;
	}

	void setPosition(int position) {
		mPosition = position;
		mMenu.setPosition(position);
	}
}
