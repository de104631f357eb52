/*
 * When its policy box becomes checked, sets whether keep-MMS is enabled from this listener's
 * policy and unchecks the other two policy boxes, so the three act like radio buttons; unchecking
 * does nothing.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;

import net.cyronor.android.g3watchdogpro.net.disabling.DisablingPolicy;

final class PolicyOneCheckedListener implements CompoundButton.OnCheckedChangeListener {

	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (isChecked) {
			// Uncheck the other policies
			activity.keepMmsCheckBox.setEnabled(policy.canKeepMms());
			activity.policyTwoCheckBox.setChecked(false);
			activity.policyThreeCheckBox.setChecked(false);
		}
	}

	PolicyOneCheckedListener(final SettingsActivity activity1, final DisablingPolicy policy1) {
		activity = activity1;
		policy = policy1;
	}

	final SettingsActivity activity;
	final DisablingPolicy policy;
}
