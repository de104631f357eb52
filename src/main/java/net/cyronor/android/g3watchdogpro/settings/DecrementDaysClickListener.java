/*
 * Lowers the activity's shared daysValue by one on each click and shows the new value in daysView,
 * never going below 1.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

/**
 * Decreases the number of days, down to 1.
 */
final class DecrementDaysClickListener implements View.OnClickListener {

	DecrementDaysClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View v) {
		// At 1 the click does nothing.
		if (activity.daysValue > 1) {
			--activity.daysValue;
			activity.daysView.setText(Integer.toString(activity.daysValue));
		}
	}

	final SettingsActivity activity;
}
