/*
 * Stores the selected spinner item id as startPeriodIndex and, on a real change, refreshes the
 * button label from the activity's current startDate.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

final class StartPeriodSelectedListener implements AdapterView.OnItemSelectedListener {

	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Selecting the stored index changes nothing; this listener never alters startDate itself
		// and only redraws its label.
		if (id != activity.startPeriodIndex) {
			activity.startPeriodIndex = (int) id;
			button.setText(SettingsActivity.formatDateLabel(activity.startDate));
		}
	}

	public void onNothingSelected(final AdapterView<?> parent) {
	}

	StartPeriodSelectedListener(final SettingsActivity activity, final Button button) {
		this.activity = activity;
		this.button =  button;
	}

	final SettingsActivity activity;
	final Button button;
}
