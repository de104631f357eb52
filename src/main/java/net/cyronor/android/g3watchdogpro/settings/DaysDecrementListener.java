/*
 * Lowers the activity's shared day count by one per click, never below 1, and shows the new value
 * in its text field.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

final class DaysDecrementListener implements View.OnClickListener {

	public void onClick(final View v) {
		if (activity.daysValue > 1) {
			activity.daysText.setText(Integer.toString(--activity.daysValue));
		}
	}

	DaysDecrementListener(final SettingsActivity activity1) {
		activity = activity1;
	}

	final SettingsActivity activity;
}
