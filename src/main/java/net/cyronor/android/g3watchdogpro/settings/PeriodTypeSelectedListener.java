/*
 * Maps the spinner's selected item id to a NotifUsageDisplayMode constant and hands it to the
 * activity's selectPeriodType.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;

final class PeriodTypeSelectedListener implements AdapterView.OnItemSelectedListener {

	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The id is used as an ordinal, so item ids must run from 0 in enum order; id 1 selects
		// the second constant.
		activity.selectPeriodType(SettingsManager.NotifUsageDisplayMode.values()[(int) id]);
	}

	public void onNothingSelected(final AdapterView<?> parent) {
	}

	PeriodTypeSelectedListener(final SettingsActivity activity) {
		this.activity = activity;
	}

	final SettingsActivity activity;
}
