/*
 * Raises the shared minimum-usage value by one per click up to 30, writing the pre-incremented
 * value so field and text stay equal.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

final class MinimumUsageIncrementListener implements View.OnClickListener {

	public void onClick(final View v) {
		if (activity.enforceMinimumUsageValue < 30) {
			activity.enforceMinimumUsageText.setText(Integer.toString(++activity.enforceMinimumUsageValue));
		}
	}

	MinimumUsageIncrementListener(final SettingsActivity activity1) {
		activity = activity1;
	}

	final SettingsActivity activity;
}
