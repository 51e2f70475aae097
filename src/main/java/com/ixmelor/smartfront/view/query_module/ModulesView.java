/*
 * A LinearLayout that shows one child at a time. The first child added stays visible and later
 * ones are hidden until selected.
 */
package com.ixmelor.smartfront.view.query_module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ModulesView extends LinearLayout {
	private int mCurrentItem = 0;

	public ModulesView(Context context) {
		super(context);
	}

	public ModulesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ModulesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void addView(View child) {
		if (getChildCount() > 0) {
			child.setVisibility(View.GONE);
		}
		super.addView(child);
	}

	/**
	 * Out-of-range positions and the current position are ignored. Otherwise the target is shown
	 * and the previous one hidden.
	 */
	public void setcurrentItem(int position) {
		if (position >= 0 && position < getChildCount()
				&& position != mCurrentItem) {
			getChildAt(position).setVisibility(View.VISIBLE);
			getChildAt(mCurrentItem).setVisibility(View.GONE);
			mCurrentItem = position;
		}
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		// Resets the index so the next first child counts as current.
		mCurrentItem = 0;
	}

}
