/*
 * Opens the activity's date picker on the stored start date and, through a PickedDateListener,
 * writes the chosen date back to the activity and to this button's label.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.Button;

final class DatePickerClickListener implements View.OnClickListener {

	public void onClick(final View v) {
		activity.showDatePicker(activity.startDate, true, new PickedDateListener(DatePickerClickListener.this));
	}

	DatePickerClickListener(final SettingsActivity activity, final Button dateButton) {
		this.activity = activity;
		this.dateButton =  dateButton;
	}

	final SettingsActivity activity;
	final Button dateButton;
}
