/*
 * Dialog button handler that turns off the change-log flag, saves the activity's current version
 * as the last installed one, opens usage reports for the choice it was built with, and then
 * finishes the activity.
 */
package net.cyronor.android.g3watchdogpro;

import android.content.DialogInterface;

/** Internal class that implements the {@link DialogInterface.OnClickListener} interface. */
final class ApplyChoiceListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	final String choice;

	ApplyChoiceListener(final MainActivity theActivity, final String theChoice) {
		this.activity = theActivity;
		this.choice = theChoice;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.activity.settings.setShowChangeLog(false);
		this.activity.settings.setLastInstalledVersion(this.activity.currentVersion);
		this.activity.openUsageReports(this.choice);
		this.activity.finish();
	}
}
