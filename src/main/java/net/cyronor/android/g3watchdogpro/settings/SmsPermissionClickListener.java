/*
 * Unchecks the send-report SMS box when the SMS permission check fails after the box is clicked.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

import net.cyronor.android.g3watchdogpro.R;

final class SmsPermissionClickListener implements View.OnClickListener {
	final SettingsActivity activity;

	SmsPermissionClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View v) {
		// Short-circuit evaluation means the permission check runs only while the box is checked.
		if (activity.sendReportSmsCheck.isChecked() && !activity.checkSmsPermission(R.string.lSendReportSms)) {
			activity.sendReportSmsCheck.setChecked(false);
		}
	}
}
