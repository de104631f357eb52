/*
 * Switches a data limit setting between a fixed state and an editable one. Checking resets the
 * limit to zero with unit index 2, locks the limit field and unit spinner, and hides six related
 * layouts; unchecking unlocks them and shows the layouts again.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import net.cyronor.android.g3watchdogpro.report.UsageReportsActivity;

final class DataLimitToggleListener implements CompoundButton.OnCheckedChangeListener {
	final SettingsActivity settings;
	final Spinner unitSpinner;
	final LinearLayout firstLayout, secondLayout, thirdLayout, fourthLayout, fifthLayout,
			sixthLayout;

	DataLimitToggleListener(SettingsActivity settings, Spinner unitSpinner,
			LinearLayout firstLayout, LinearLayout secondLayout, LinearLayout thirdLayout,
			LinearLayout fourthLayout, LinearLayout fifthLayout, LinearLayout sixthLayout) {
		this.settings = settings;
		this.unitSpinner = unitSpinner;
		this.firstLayout = firstLayout;
		this.secondLayout = secondLayout;
		this.thirdLayout = thirdLayout;
		this.fourthLayout = fourthLayout;
		this.fifthLayout = fifthLayout;
		this.sixthLayout = sixthLayout;
	}

	public final void onCheckedChanged(CompoundButton abuttonView,
			boolean aisChecked) {
		if (aisChecked) {
			settings.limitEdit.setText("0");
			// limitUnit is set to 2 before the spinner moves to that row, and the unit size is
			// recomputed from it right after.
			unitSpinner.setSelection(settings.limitUnit = 2);
			settings.limitUnitSize = UsageReportsActivity.getUnitSize(settings.limitUnit);
		}
		// Unchecking does not restore the earlier limit or unit; the zero and index 2 stay until
		// the user edits them.
		settings.limitEdit.setEnabled(!aisChecked);
		unitSpinner.setEnabled(!aisChecked);
		// Checked gives GONE and unchecked gives VISIBLE, applied alike to all six layouts.
		int visibility = View.GONE;
		if (!aisChecked) {
			visibility = View.VISIBLE;
		}
		firstLayout.setVisibility(visibility);
		secondLayout.setVisibility(visibility);
		thirdLayout.setVisibility(visibility);
		fourthLayout.setVisibility(visibility);
		fifthLayout.setVisibility(visibility);
		sixthLayout.setVisibility(visibility);
	}
}
