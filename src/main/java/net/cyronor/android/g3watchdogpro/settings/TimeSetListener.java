/*
 * Stores a picked time as minutes since midnight and shows it formatted in a text view.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
	final SettingsActivity settings;
	final TextView text;

	TimeSetListener(SettingsActivity settings, TextView text) {
		this.settings = settings;
		this.text = text;
	}

	public final void onTimeSet(TimePicker view, int hour, int minute) {
		// Example: 14:30 gives 14 * 60 + 30 = 870; hours 0 to 23 keep the value between 0 and
		// 1439.
		settings.timeMinutes = hour * 60 + minute;
		text.setText(SettingsActivity.formatTime(settings.timeMinutes));
	}
}
