/*
 * After a click on the SMS alert box, turns a new check back off when checkSmsPermission returns
 * false; an uncheck passes through untouched.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

import net.cyronor.android.g3watchdogpro.R;

final class SmsAlertClickListener implements View.OnClickListener {

	public void onClick(final View view) {
		// For a checkbox the click has already toggled the state, so isChecked here is the new
		// value.
		if (activity.smsAlertCheckBox.isChecked()) {
			if (!activity.checkSmsPermission(R.string.lSendAlertSms)) {
				activity.smsAlertCheckBox.setChecked(false);
			}
		}
	}

	SmsAlertClickListener(final SettingsActivity activity1) {
		activity = activity1;
	}

	final SettingsActivity activity;
}
