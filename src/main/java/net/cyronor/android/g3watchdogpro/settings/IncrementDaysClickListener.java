/*
 * Raises the activity's shared daysValue by one on each click and shows the new value in daysView,
 * never going above 365.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

/**
 * Increases the number of days, up to 365.
 */
final class IncrementDaysClickListener implements View.OnClickListener {

	IncrementDaysClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View v) {
		// At 365 the click does nothing.
		if (activity.daysValue < 365) {
			++activity.daysValue;
			activity.daysView.setText(Integer.toString(activity.daysValue));
		}
	}

	final SettingsActivity activity;
}
