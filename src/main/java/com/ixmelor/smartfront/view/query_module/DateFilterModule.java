package com.ixmelor.smartfront.view.query_module;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

import com.ixmelor.android.uis.NumberUtils;
import com.ixmelor.smartfront.R;

import java.util.Calendar;

/**
 * Filter page with a date picker: the server value is the picked date as "yyyy-MM-dd" and the text
 * shown is that date followed by "之前". It is the root view of the module_date layout.
 */
public class DateFilterModule extends AbstractModule {

	private DatePicker mDatePicker;

	public DateFilterModule(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DateFilterModule(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DateFilterModule(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mDatePicker = (DatePicker) findViewById(R.id.date_picker);
		Calendar calendar = Calendar.getInstance();
		mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						updateResult(year, monthOfYear, dayOfMonth);
					}
				});
		updateResult(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
	}

	private void updateResult(int year, int monthOfYear, int dayOfMonth) {
		// DatePicker months start at 0.
		resultToServer = year + "-" + NumberUtils.format(monthOfYear + 1) + "-"
				+ NumberUtils.format(dayOfMonth);
		resultToShow = resultToServer + "之前";
	}

	/**
	 * Remembers the picked date, so closing the popup without confirming can go back to it.
	 */
	@Override
	public void saveDefaultVaue() {
		if (defaultValue == null) {
			defaultValue = new DefaultValue();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
		defaultValue.calendar = calendar;
		defaultValue.resultToServer = resultToServer;
		defaultValue.resultToShow = resultToShow;
	}

	/**
	 * Closed without confirming: back to the last confirmed date, or today when none was.
	 */
	@Override
	public void onModuleDismiss() {
		Calendar calendar = defaultValue != null && defaultValue.calendar != null ? defaultValue.calendar
				: Calendar.getInstance();
		mDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		updateResult(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
	}
}
