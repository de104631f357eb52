/*
 * Receives the date chosen in the picker, stores it as the activity's startDate and shows its
 * formatted label on the button held by the DatePickerClickListener.
 */
package net.cyronor.android.g3watchdogpro.settings;

import java.util.Calendar;

final class PickedDateListener implements SettingsActivity.DateSetListener {

	public void onDateSet(final Calendar date) {
		outer.dateButton.setText(SettingsActivity.formatDateLabel(outer.activity.startDate = date));
	}

	PickedDateListener(final DatePickerClickListener datePickerClickListener) {
		outer = datePickerClickListener;
	}

	final DatePickerClickListener outer;
}
