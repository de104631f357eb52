/*
 * Lowers the shared minimum-usage value by one per click, stopping at 1, and shows the result; the
 * activity field itself is changed in place.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

final class MinimumUsageDecrementListener implements View.OnClickListener {

	public void onClick(final View v) {
		if (activity.enforceMinimumUsageValue > 1) {
			activity.enforceMinimumUsageText.setText(Integer.toString(--activity.enforceMinimumUsageValue));
		}
	}

	MinimumUsageDecrementListener(final SettingsActivity activity1) {
		activity = activity1;
	}

	final SettingsActivity activity;
}
