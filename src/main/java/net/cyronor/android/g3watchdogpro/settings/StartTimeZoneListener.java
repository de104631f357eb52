/*
 * Receives a picked pair of integers and converts each with SettingsActivity.toStartUnit. It
 * stores them as the activity's startFirst and startSecond, then reapplies the start zone to
 * startZoneBox using the time zone given at construction.
 */
package net.cyronor.android.g3watchdogpro.settings;

import net.cyronor.android.g3watchdogpro.util.PairCallback;

import java.util.TimeZone;

final class StartTimeZoneListener implements PairCallback {

	StartTimeZoneListener(SettingsActivity activity, TimeZone zone) {
		this.activity = activity;
		this.zone = zone;
	}

	public final void onPairSet(Object o1, Object o2) {
		// Both values must be Integer, or the casts throw ClassCastException.
		Integer first = (Integer) o1;
		Integer second = (Integer) o2;
		activity.startFirst = SettingsActivity.toStartUnit(first);
		activity.startSecond = SettingsActivity.toStartUnit(second);
		SettingsActivity.applyStartZone(activity, activity.startZoneBox, zone);
	}

	final TimeZone zone;

	final SettingsActivity activity;
}
