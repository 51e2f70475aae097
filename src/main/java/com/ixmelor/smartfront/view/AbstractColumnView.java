/*
 * Base for column views built on LinearLayout, which subclasses must teach to align right and hide
 * their line.
 */
package com.ixmelor.smartfront.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class AbstractColumnView extends LinearLayout {
	public AbstractColumnView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractColumnView(Context context) {
		super(context);
	}

	public abstract void setAlignRight();
	public abstract void setLineHide();
}
