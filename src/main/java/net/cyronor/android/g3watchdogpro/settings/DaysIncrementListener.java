/*
 * Raises the shared day count by one per click up to 365; at 365 a click changes neither the value
 * nor the text.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

final class DaysIncrementListener implements View.OnClickListener {

	public void onClick(final View v) {
		if (activity.daysValue < 365) {
			activity.daysText.setText(Integer.toString(++activity.daysValue));
		}
	}

	DaysIncrementListener(final SettingsActivity activity1) {
		activity = activity1;
	}

	final SettingsActivity activity;
}
