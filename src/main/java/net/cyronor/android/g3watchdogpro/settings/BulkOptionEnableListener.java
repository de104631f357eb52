/*
 * Keeps the bulk option box enabled only while local settings are enabled and at least one of the
 * four bulk sub-options is checked.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;

final class BulkOptionEnableListener implements CompoundButton.OnCheckedChangeListener {
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// The state is read again from all four boxes rather than from isChecked, so one instance
		// can serve any of them.
		activity.bulkOptionCheckBox.setEnabled(activity.localEnabled &&
				(activity.bulkOptionOneCheckBox.isChecked() ||
				activity.bulkOptionTwoCheckBox.isChecked() ||
				activity.bulkOptionThreeCheckBox.isChecked() ||
				activity.bulkOptionFourCheckBox.isChecked()));
	}

	BulkOptionEnableListener(final SettingsActivity activity1) {
		activity = activity1;
	}

	final SettingsActivity activity;
}
