/*
 * Broadcast receiver that, on any intent it receives, rebuilds the billing rule list from the
 * current settings and installs it through setRules, replacing the previous list.
 */
package net.cyronor.android.g3watchdogpro.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcast receiver for ACTION_SETTINGS_CHANGED events, posted when Settings have been
 * changed by user.
 */
final class SettingsChangedReceiver extends BroadcastReceiver {
	final BillingRules billingRules;

	SettingsChangedReceiver(final BillingRules theBillingRules) {
		this.billingRules = theBillingRules;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		// buildRules returns a fresh local list, and setRules assigns it only when it is complete,
		// so the rules field is never left holding a partly built list.
		this.billingRules.setRules(this.billingRules.buildRules(this.billingRules.settings));

		if (Log.isLoggable("3gwp.Biller", Log.DEBUG))
			Log.d("3gwp.Biller", "Reloaded billing rules on ACTION_SETTINGS_CHANGED received");
	}
}
