package com.ixmelor.smartfront.main.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Switches fragments in one container from the buttons of a RadioGroup: the n-th button shows the
 * n-th fragment. A fragment is added the first time its tab is chosen and afterwards only hidden
 * and shown, so it keeps its views while another tab is in front.
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {
	private List<Fragment> fragments;
	private RadioGroup rgs;
	private Activity activity;
	private int fragmentContentId;
	private FragmentManager fragmentManager;
	private int currentTab = -1;
	private OnTabChangedListener onTabChangedListener;

	public FragmentTabAdapter(Activity activity, List<Fragment> fragments,
			int fragmentContentId, RadioGroup rgs, FragmentManager fragmentManager) {
		this.fragments = fragments;
		this.rgs = rgs;
		this.activity = activity;
		this.fragmentContentId = fragmentContentId;
		this.fragmentManager = fragmentManager;
		rgs.setOnCheckedChangeListener(this);
	}

	/**
	 * Checks the index-th button, which shows the index-th fragment.
	 */
	public void setCheck(int index) {
		RadioButton button = (RadioButton) rgs.getChildAt(index);
		if (button.isChecked()) {
			showTab(index);
		} else {
			button.setChecked(true);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		for (int i = 0; i < rgs.getChildCount(); i++) {
			if (rgs.getChildAt(i).getId() == checkedId) {
				showTab(i);
				break;
			}
		}
	}

	private void showTab(int index) {
		if (index == currentTab || index >= fragments.size() || activity.isFinishing()) {
			return;
		}
		Fragment fragment = fragments.get(index);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (currentTab >= 0) {
			ft.hide(getCurrentFragment());
		}
		if (fragment.isAdded()) {
			ft.show(fragment);
		} else {
			ft.add(fragmentContentId, fragment);
		}
		ft.commitAllowingStateLoss();
		currentTab = index;
		if (onTabChangedListener != null) {
			onTabChangedListener.onTabChanged(index);
		}
	}

	public int getCurrentTab() {
		return currentTab;
	}

	public Fragment getCurrentFragment() {
		return currentTab >= 0 ? fragments.get(currentTab) : null;
	}

	public void setOnTabChangedListener(OnTabChangedListener listener) {
		this.onTabChangedListener = listener;
	}

	public interface OnTabChangedListener {
		void onTabChanged(int index);
	}
}
