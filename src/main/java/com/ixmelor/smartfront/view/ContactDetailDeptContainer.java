/*
 * Builds one row out of an inflated layout that holds two text views, and fills them on demand
 * with a department name and a position.
 */
package com.ixmelor.smartfront.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmelor.smartfront.R;

/**
 * One row of the contact card listing a further department of the person and the position held
 * there.
 */
public class ContactDetailDeptContainer extends LinearLayout {
	private TextView mDeptName;
	private TextView mTitleName;

	public ContactDetailDeptContainer(Context context) {
		super(context);
		init(context);
	}

	public ContactDetailDeptContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Both constructors run this. The row layout is inflated straight into this view with attach
	 * set to true, so the findViewById calls below find its children and initData can be used as
	 * soon as construction ends.
	 */
	private void init(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.contact_detail_dept_item, this, true);
		mDeptName = (TextView) findViewById(R.id.dept_name);
		mTitleName = (TextView) findViewById(R.id.contact_position);
	}

	/**
	 * A null or empty argument just leaves that text view blank. Nothing is hidden, so the row
	 * still takes its space.
	 */
	public void initData(String deptName, String titleName) {
		mDeptName.setText(deptName);
		mTitleName.setText(titleName);
	}
}
