/*
 * Stores the picked hour and minute as the range start through toTimeValue and refreshes the start
 * box label for the held time zone.
 */
package net.cyronor.android.g3watchdogpro.settings;

import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.util.TimePickerDialog2;

final class RangeStartTimeSetListener implements TimePickerDialog2.TimeSetListener {

	public void onTimeSet(final Object h, final Object m) {
		// Both arguments are cast to Integer; unlike the end listener, this uses toTimeValue and
		// updateTimeLabel.
		Integer hour = (Integer) h;
		Integer minute = (Integer) m;
		activity.rangeStartHour = SettingsActivity.toTimeValue(hour);
		activity.rangeStartMinute = SettingsActivity.toTimeValue(minute);
		SettingsActivity.updateTimeLabel(activity, activity.rangeStartCheckBox, zone);
	}

	RangeStartTimeSetListener(final SettingsActivity activity1, final TimeZone zone1) {
		activity = activity1;
		zone = zone1;
	}

	final SettingsActivity activity;
	final TimeZone zone;
}
