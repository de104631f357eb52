/*
 * Receives a picked pair of integers and converts each with SettingsActivity.toEndUnit. It stores
 * them as the activity's endFirst and endSecond, then reapplies the end zone to endZoneBox using
 * the time zone given at construction.
 */
package net.cyronor.android.g3watchdogpro.settings;

import net.cyronor.android.g3watchdogpro.util.PairCallback;

import java.util.TimeZone;

final class EndTimeZoneListener implements PairCallback {

	EndTimeZoneListener(SettingsActivity activity, TimeZone zone) {
		this.activity = activity;
		this.zone = zone;
	}

	public final void onPairSet(Object o1, Object o2) {
		// Both values must be Integer, or the casts throw ClassCastException.
		Integer first = (Integer) o1;
		Integer second = (Integer) o2;
		activity.endFirst = SettingsActivity.toEndUnit(first);
		activity.endSecond = SettingsActivity.toEndUnit(second);
		SettingsActivity.applyEndZone(activity, activity.endZoneBox, zone);
	}

	final TimeZone zone;

	final SettingsActivity activity;
}
