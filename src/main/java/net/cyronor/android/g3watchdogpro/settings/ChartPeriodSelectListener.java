/*
 * Records the chart unit picked in a spinner on the settings screen and recomputes the matching
 * unit size.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;

import net.cyronor.android.g3watchdogpro.report.UsageReportsActivity;

final class ChartPeriodSelectListener implements AdapterView.OnItemSelectedListener {
	final SettingsActivity activity;

	ChartPeriodSelectListener(SettingsActivity act) {
		activity = act;
	}

	public final void onItemSelected(final AdapterView<?> aparent, final View aview,
			final int aposition, final long aid) {
		// Only a different row id updates anything; chartUnit is assigned first because
		// getUnitSize is given the new value.
		if (aid != activity.chartUnit) {
			activity.chartUnit = (int) aid;
			activity.chartUnitSize = UsageReportsActivity.getUnitSize(activity.chartUnit);
		}
	}

	public final void onNothingSelected(final AdapterView<?> aparent) {}
}
