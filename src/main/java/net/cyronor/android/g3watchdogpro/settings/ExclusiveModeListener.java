/*
 * Makes its box exclusive with the three mode boxes: checking it clears all three, while
 * unchecking it changes nothing, so all four can end up unchecked.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;

final class ExclusiveModeListener implements CompoundButton.OnCheckedChangeListener {

	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (isChecked) {
			activity.modeOneCheckBox.setChecked(false);
			activity.modeTwoCheckBox.setChecked(false);
			activity.modeThreeCheckBox.setChecked(false);
		}
	}

	ExclusiveModeListener(final SettingsActivity activity1) {
		activity = activity1;
	}

	final SettingsActivity activity;
}
