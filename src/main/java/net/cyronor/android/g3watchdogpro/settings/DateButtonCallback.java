package net.cyronor.android.g3watchdogpro.settings;

import android.widget.Button;

import net.cyronor.android.g3watchdogpro.util.AppUtils;

import java.util.Calendar;

/**
 * Callback called when a new date was picked by date picker.
 */
final class DateButtonCallback implements DateSelectedListener {

	DateButtonCallback(DateButtonClickListener2 parent) {
		this.parent = parent;
	}

	public final void onDateSet(Calendar date) {
		Button dateButton = parent.button;
		// The stored date and the button label are updated together, so the label always shows the
		// stored date.
		parent.activity.selectedDate = date;
		dateButton.setText(AppUtils.formatLongDate(date));
	}

	final DateButtonClickListener2 parent;
}
