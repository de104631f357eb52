/*
 * When its policy box becomes checked, sets keep-MMS availability from this listener's policy and
 * unchecks the other two policy boxes.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;

import net.cyronor.android.g3watchdogpro.net.disabling.DisablingPolicy;

final class PolicyTwoCheckedListener implements CompoundButton.OnCheckedChangeListener {
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (isChecked) {
			// Uncheck the other policies
			activity.keepMmsCheckBox.setEnabled(policy.canKeepMms());
			// Unlike the other two policy listeners, this also resets the keep-MMS check state to
			// the value saved in settingsManager.
			activity.keepMmsCheckBox.setChecked(activity.settingsManager.isKeepMmsEnabled());
			activity.policyOneCheckBox.setChecked(false);
			activity.policyThreeCheckBox.setChecked(false);
		}
	}

	PolicyTwoCheckedListener(final SettingsActivity activity1, final DisablingPolicy policy1) {
		activity = activity1;
		policy = policy1;
	}

	final SettingsActivity activity;
	final DisablingPolicy policy;
}
