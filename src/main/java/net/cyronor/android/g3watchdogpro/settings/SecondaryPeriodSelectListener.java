/*
 * Records the secondary unit picked in a spinner and recomputes its unit size from it.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;

import net.cyronor.android.g3watchdogpro.report.UsageReportsActivity;

final class SecondaryPeriodSelectListener implements AdapterView.OnItemSelectedListener {
	final SettingsActivity settings;

	SecondaryPeriodSelectListener(SettingsActivity activity) {
		this.settings = activity;
	}

	public final void onItemSelected(final AdapterView<?> aparent, final View aview,
			final int aposition, final long aid) {
		// Choosing the row already stored skips both assignments; otherwise secondaryUnit is set
		// first because getUnitSize is given the new value.
		if (aid != settings.secondaryUnit) {
			settings.secondaryUnit = (int) aid;
			settings.secondaryUnitSize = UsageReportsActivity.getUnitSize(settings.secondaryUnit);
		}
	}

	public final void onNothingSelected(final AdapterView<?> aparent) {}
}
