package com.ptashek.widgets.datetimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Stand-in for the outside DateTimePicker widget (com.ptashek.widgets.datetimepicker): a date
 * picker and a time picker in one view, one shown at a time, with the members the app calls.
 * Its children come from the layout that holds it: a DatePicker, a TimePicker and the buttons
 * with ids SwitchToDate and SwitchToTime, which show the date or the time picker.
 */
public class DateTimePicker extends LinearLayout implements TimePicker.OnTimeChangedListener,
		DatePicker.OnDateChangedListener {

	/** The time picker. */
	public TimePicker a;
	private DatePicker datePicker;
	private final Calendar calendar = Calendar.getInstance();

	public DateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findPickers(this);
		a.setOnTimeChangedListener(this);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
		switchButton("SwitchToDate", true);
		switchButton("SwitchToTime", false);
		showDate(true);
	}

	private void findPickers(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof DatePicker) {
				datePicker = (DatePicker) child;
			} else if (child instanceof TimePicker) {
				a = (TimePicker) child;
			} else if (child instanceof ViewGroup) {
				findPickers((ViewGroup) child);
			}
		}
	}

	private void switchButton(String idName, final boolean toDate) {
		int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
		View button = id != 0 ? findViewById(id) : null;
		if (button != null) {
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDate(toDate);
				}
			});
		}
	}

	private void showDate(boolean date) {
		datePicker.setVisibility(date ? VISIBLE : GONE);
		a.setVisibility(date ? GONE : VISIBLE);
	}

	/** Returns the given Calendar field (YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE) shown. */
	public int a(int field) {
		return calendar.get(field);
	}

	/** Shows the date and time of the given calendar. */
	public void a(Calendar cal) {
		calendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
		datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		a.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		a.setCurrentMinute(cal.get(Calendar.MINUTE));
	}

	public void setIs24HourView(boolean is24HourView) {
		a.setIs24HourView(is24HourView);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		calendar.set(year, monthOfYear, dayOfMonth);
	}
}
