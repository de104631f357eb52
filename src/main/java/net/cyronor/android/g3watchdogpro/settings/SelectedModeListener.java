/*
 * Passes each spinner selection to SettingsActivity.setPlanCounterType, using the item id as an
 * index into PlanCounterType.values(). An id outside that range throws, and clearing the selection
 * does nothing.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;

final class SelectedModeListener implements AdapterView.OnItemSelectedListener {

	SelectedModeListener(SettingsActivity activity) {
		this.activity = activity;
	}

	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		SettingsActivity.setPlanCounterType(activity, PlanCounterType.values()[(int) id]);
	}

	public final void onNothingSelected(AdapterView parent) {
	}

	final SettingsActivity activity;
}
