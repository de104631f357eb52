/*
 * Records the spinner's selected item id as the activity's reportPeriodIndex and refreshes
 * reportPeriodName from UsageReportsActivity.volumeUnitMultiplier for that index.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;

import net.cyronor.android.g3watchdogpro.report.UsageReportsActivity;

final class ReportPeriodSelectedListener implements AdapterView.OnItemSelectedListener {

	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Selecting the index already stored does nothing, so reportPeriodName is recomputed only
		// when the selection really changes.
		if (id != activity.reportPeriodIndex) {
			activity.reportPeriodIndex = (int) id;
			activity.reportPeriodName = UsageReportsActivity.volumeUnitMultiplier(activity.reportPeriodIndex);
		}
	}

	public void onNothingSelected(final AdapterView<?> parent) {
	}

	ReportPeriodSelectedListener(final SettingsActivity activity) {
		this.activity = activity;
	}

	final SettingsActivity activity;
}
