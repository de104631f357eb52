/*
 * Stores the hour and minute picked in the time dialog as the range end, converting each through
 * toEndTimeValue, then refreshes the end box label for the held time zone.
 */
package net.cyronor.android.g3watchdogpro.settings;

import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.util.TimePickerDialog2;

final class RangeEndTimeSetListener implements TimePickerDialog2.TimeSetListener {

	public void onTimeSet(final Object h, final Object m) {
		// Both arguments are cast to Integer, so the dialog must pass Integer values or a
		// ClassCastException is thrown.
		Integer hour = (Integer) h;
		Integer minute = (Integer) m;
		activity.rangeEndHour = SettingsActivity.toEndTimeValue(hour);
		activity.rangeEndMinute = SettingsActivity.toEndTimeValue(minute);
		SettingsActivity.updateEndTimeLabel(activity, activity.rangeEndCheckBox, zone);
	}

	RangeEndTimeSetListener(final SettingsActivity activity1, final TimeZone zone1) {
		activity = activity1;
		zone = zone1;
	}

	final SettingsActivity activity;
	final TimeZone zone;
}
