/*
 * Dialog button handler that calls SmsHelper.openMarketListing with the settings screen; neither
 * the dialog nor the pressed button index is read.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdogpro.sms.SmsHelper;

final class PermissionSettingsDialogListener implements
DialogInterface.OnClickListener {
	final SettingsActivity settings;

	PermissionSettingsDialogListener(SettingsActivity settings) {
		this.settings = settings;
	}

	public final void onClick(DialogInterface dialog, int which) {
		SmsHelper.openMarketListing(settings);
	}
}
