/*
 * Dialog button handler that launches WelcomeActivity for a result, with request code 0.
 */
package net.cyronor.android.g3watchdogpro;

import android.content.DialogInterface;
import android.content.Intent;

/** Internal class that implements the {@link DialogInterface.OnClickListener} interface. */
final class StartWelcomeListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	StartWelcomeListener(final MainActivity theActivity) {
		this.activity = theActivity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.activity.startActivityForResult(new Intent(this.activity, WelcomeActivity.class), 0);
		// Runs right after the launch call, without waiting for a result, so the version is saved
		// whether the user later picks Next or Cancel.
		this.activity.settings.setLastInstalledVersion(this.activity.currentVersion);
	}
}
