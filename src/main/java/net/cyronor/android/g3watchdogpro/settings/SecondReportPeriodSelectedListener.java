/*
 * Records the second spinner's selected item id as secondReportPeriodIndex and refreshes
 * secondReportPeriodName from UsageReportsActivity.volumeUnitMultiplier.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;

import net.cyronor.android.g3watchdogpro.report.UsageReportsActivity;

final class SecondReportPeriodSelectedListener implements AdapterView.OnItemSelectedListener {

	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Selecting the index already stored does nothing, so the name is recomputed only on a
		// real change.
		if (id != activity.secondReportPeriodIndex) {
			activity.secondReportPeriodIndex = (int) id;
			activity.secondReportPeriodName = UsageReportsActivity.volumeUnitMultiplier(activity.secondReportPeriodIndex);
		}
	}

	public void onNothingSelected(final AdapterView<?> parent) {
	}

	SecondReportPeriodSelectedListener(final SettingsActivity activity) {
		this.activity = activity;
	}

	final SettingsActivity activity;
}
