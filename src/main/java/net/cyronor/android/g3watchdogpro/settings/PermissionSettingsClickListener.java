/*
 * Click handler that calls SmsHelper.openMarketListing with the settings screen as context; the
 * clicked view is not used.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

import net.cyronor.android.g3watchdogpro.sms.SmsHelper;

final class PermissionSettingsClickListener implements View.OnClickListener {
	final SettingsActivity activity;

	PermissionSettingsClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View v) {
		SmsHelper.openMarketListing(activity);
	}
}
