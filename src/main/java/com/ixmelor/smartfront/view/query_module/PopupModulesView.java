/*
 * A full-screen popup that hosts query modules in a ModulesView. It reports their combined result
 * through OnQueryModulesListener. Confirming, or selecting in a module set through setView, runs
 * setResult. okDissmised tells a confirmed dismissal apart from cancel, outside touch or
 * background tap. In those other cases every module's onModuleDismiss restores its saved state.
 */
package com.ixmelor.smartfront.view.query_module;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;

import java.util.ArrayList;

/**
 * On confirm, every module is checked with verified(); if all pass, the
 * results of all modules are collected with getResultToServer().
 */
public class PopupModulesView extends PopupWindow implements
		View.OnClickListener {

	public interface OnQueryModulesListener {
		public void onQueryModulesSeted(String[] resultShow,
				String resultToServer, ArrayList<DefaultValue> defaultValues);

		public void onDismiss();
	}

	private OnQueryModulesListener mListener;
	private boolean okDissmised = false;

	private ModulesView mModulesView;

	public PopupModulesView(Context context) {
		super(context);
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
				R.color.ten_transparent_black)));
		update();
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

		setAnimationStyle(R.style.anim_top);
		View view = LayoutInflater.from(context).inflate(R.layout.modules_view,
				null);
		setContentView(view);
		// A tap on the background outside the inner controls closes the popup.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mModulesView = (ModulesView) getContentView().findViewById(
				R.id.scroll_view);

		getContentView().findViewById(R.id.cancel).setOnClickListener(this);
		getContentView().findViewById(R.id.ok).setOnClickListener(this);
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// The listener hears every dismissal, confirmed or not, before the modules are
				// restored.
				if (mListener != null) {
					mListener.onDismiss();
				}
				if (okDissmised) {
					// The flag is consumed here, so the next dismissal is treated as unconfirmed
					// unless OK sets it again.
					okDissmised = false;
				} else {
					int modulesCount = mModulesView.getChildCount();
					for (int i = 0; i < modulesCount; i++) {
						AbstractModule module = (AbstractModule) mModulesView
								.getChildAt(i);
						module.onModuleDismiss();
					}
				}
			}
		});
	}

	public void setQueryModuleChangedListener(OnQueryModulesListener listener) {
		mListener = listener;
	}

	public void setView(AbstractModule view) {
		mModulesView.removeAllViews();
		mModulesView.addView(view);
		// A selection collects the results and closes at once. okDissmised stays false on this
		// path, so onModuleDismiss follows. Because getResultToServer has already saved the
		// default value, that restores the choice just made.
		view.setListener(new AbstractModule.OnSelectedListener() {

			@Override
			public void onSelected() {
				setResult();
				dismiss();
			}
		});
	}

	public void setBottomButtonVisiable(boolean visiable) {
		// Passing true leaves the current visibility unchanged.
		if (!visiable) {
			getContentView().findViewById(R.id.bottom_buttons).setVisibility(
					View.GONE);
		}
	}

	public void setCurrentItem(int index) {
		mModulesView.setcurrentItem(index);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			dismiss();
		} else if (v.getId() == R.id.ok) {
			// The popup stays open when verification fails, and setResult has already switched to
			// the failing module.
			if (setResult()) {
				okDissmised = true;
				dismiss();
			}
		}
	}

	protected boolean setResult() {
		int modulesCount = mModulesView.getChildCount();
		// The first module that fails verification is brought into view, and nothing is reported.
		for (int i = 0; i < modulesCount; i++) {
			IModule module = (IModule) mModulesView.getChildAt(i);
			if (!module.verified()) {
				mModulesView.setcurrentItem(i);
				return false;
			}
		}
		String[] modulesResultShow = new String[modulesCount];
		StringBuffer resultToServer = new StringBuffer();
		boolean isFirst = true;
		ArrayList<DefaultValue> defaultValues = new ArrayList<DefaultValue>();
		for (int i = 0; i < modulesCount; i++) {
			IModule module = (IModule) mModulesView.getChildAt(i);
			modulesResultShow[i] = module.getResultToShow();
			String toServer = module.getResultToServer();
			// Each module's snapshot is added, even a null one, so the list lines up with
			// modulesResultShow by index.
			defaultValues.add(module.getDefaultValue());
			// Empty results are skipped and the rest are joined with "|". For example, "a", "" and
			// "b" give "a|b".
			if (StringUtils.hasText(toServer)) {
				if (isFirst) {
					isFirst = false;
				} else {
					resultToServer.append("|");
				}
				resultToServer.append(toServer);
			}
		}
		if (mListener != null) {
			mListener.onQueryModulesSeted(modulesResultShow,
					resultToServer.toString(), defaultValues);
		}
		return true;
	}

	// Build.VERSION.SDK_INT>=24
	public void show(View view) {
		// The height is set so the popup ends at the screen bottom below the anchor. For example,
		// 1920 px of screen height, an anchor bottom of 300 and 1 dp equal to 3 px give 1617.
		if (Build.VERSION.SDK_INT >= 24) {
			Rect rect = new Rect();
			view.getGlobalVisibleRect(rect);
			int h = view.getResources().getDisplayMetrics().heightPixels
					- rect.bottom
					- MathUtil.dip2px(getContentView().getContext(), 1);
			this.setHeight(h);
		}
		showAsDropDown(view, 0, MathUtil.dip2px(getContentView().getContext(),
				1));
	}
}
