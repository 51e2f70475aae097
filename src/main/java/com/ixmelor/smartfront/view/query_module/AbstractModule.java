/*
 * A base for query-filter panels shown inside a LinearLayout. Subclasses fill resultToServer and
 * resultToShow. They must implement saveDefaultVaue so the chosen state can be captured, and
 * onModuleDismiss so it can be restored. setSelected tells the one registered listener that a
 * choice was made.
 */
package com.ixmelor.smartfront.view.query_module;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class AbstractModule extends LinearLayout implements IModule {
	protected String resultToServer;
	protected String resultToShow;

	protected DefaultValue defaultValue;

	@Override
	public String getResultToShow() {
		return resultToShow;
	}

	public AbstractModule(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AbstractModule(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractModule(Context context) {
		super(context);
	}

	public void setListener(OnSelectedListener listener) {
		mListener = listener;
	}

	@Override
	public String getResultToServer() {
		// The snapshot is taken before returning, so the saved default value always matches the
		// result handed to the caller.
		saveDefaultVaue();
		return resultToServer;
	}

	@Override
	public DefaultValue getDefaultValue() {
		return defaultValue;
	}

	@Override
	public boolean verified() {
		// By default every module passes verification. A subclass can override this to block
		// confirmation.
		return true;
	}

	public abstract void saveDefaultVaue();

	public abstract void onModuleDismiss();

	private OnSelectedListener mListener;

	public void setSelected() {
		if (mListener != null) {
			mListener.onSelected();
		}
	}

	public interface OnSelectedListener {
		public void onSelected();
	}

}
