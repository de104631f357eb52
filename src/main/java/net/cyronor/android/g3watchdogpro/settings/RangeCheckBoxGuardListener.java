/*
 * Shows its layout while checked and hides it when unchecked, but refuses an uncheck while any of
 * the range start, end or all boxes is still checked.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

final class RangeCheckBoxGuardListener implements CompoundButton.OnCheckedChangeListener {

	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

		// Cannot be unchecked while any of the range options is still checked.
		if (!isChecked && (activity.rangeStartCheckBox.isChecked() || activity.rangeEndCheckBox.isChecked() || activity.rangeAllCheckBox.isChecked())) {
			// Re-checking the same button fires this listener again with isChecked true, which
			// takes the else branch and leaves the layout visible.
			buttonView.setChecked(true);
		}
		else {
			layout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}
	}

	RangeCheckBoxGuardListener(final SettingsActivity activity1, final LinearLayout layout1) {
		activity = activity1;
		layout =  layout1;
	}

	final SettingsActivity activity;
	final LinearLayout layout;
}
