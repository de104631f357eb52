package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.Button;

/**
 * Listener for date button clicks. Opens a date picker on the selected date.
 */
final class DateButtonClickListener2 implements View.OnClickListener {

	DateButtonClickListener2(SettingsActivity activity, Button button) {
		this.activity = activity;
		this.button = button;
	}

	public final void onClick(View v) {
		// The picker opens on the stored selected date. The callback writes the picked date back
		// and relabels this button.
		activity.showDatePicker(activity.selectedDate, new DateButtonCallback(this) /* DateSelectedListener */);
	}

	final SettingsActivity activity;

	final Button button;
}
