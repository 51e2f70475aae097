/*
 * Inflates a two-button zoom layout and turns clicks on its zoom-in and zoom-out views into calls
 * on a single ZoomListener. The owner can enable or disable each button separately, for example at
 * the zoom limits.
 */
package com.ixmelor.smartfront.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixmelor.smartfront.R;

/**
 * A pair of zoom in / zoom out buttons that report clicks to a ZoomListener.
 */
public class MyZoomControl extends LinearLayout implements View.OnClickListener {
	private View mZoomIn;
	private View mZoomOut;
	private ZoomListener mListener;

	public MyZoomControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyZoomControl(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Both constructors inflate into this view and then look up the buttons. The layout must
	 * contain the zoomin and zoomout ids, or the listener calls below fail.
	 */
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.zoom_control, this, true);
		mZoomIn = findViewById(R.id.zoomin);
		mZoomOut = findViewById(R.id.zoomout);
		mZoomIn.setOnClickListener(this);
		mZoomOut.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Until setZoomListener is called, clicks are dropped. Passing null turns them off again.
		if (mListener == null) {
			return;
		}
		if (v == mZoomIn) {
			mListener.onZoomInClick();
		} else if (v == mZoomOut) {
			mListener.onZoomOutClick();
		}
	}

	public void setZoomListener(ZoomListener listener) {
		mListener = listener;
	}

	/**
	 * A disabled button gets no clicks, so onClick is not reached for it.
	 */
	public void setZoomInEnable(boolean enable) {
		mZoomIn.setEnabled(enable);
	}

	public void setZoomOutEnable(boolean enable) {
		mZoomOut.setEnabled(enable);
	}

	public interface ZoomListener {
		public void onZoomInClick();

		public void onZoomOutClick();
	}
}
