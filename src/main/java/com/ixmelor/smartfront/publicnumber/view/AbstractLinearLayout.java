/*
 * Base LinearLayout that passes the three standard view constructors through to LinearLayout and
 * requires subclasses to supply beClick, a click action that callers can run directly.
 */
package com.ixmelor.smartfront.publicnumber.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class AbstractLinearLayout extends LinearLayout{

	public AbstractLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AbstractLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractLinearLayout(Context context) {
		super(context);
	}
	
	public abstract void beClick();

}
