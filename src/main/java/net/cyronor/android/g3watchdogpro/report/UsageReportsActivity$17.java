/*
 * Positive-button handler of the backup confirmation: it records a "Backup Usages" analytics
 * event, then backs usages up to the file in the activity's backupFile field.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.Context;
import android.content.DialogInterface;

import net.cyronor.android.g3watchdogpro.util.Analytics;

final class UsageReportsActivity$17 implements DialogInterface.OnClickListener {
	final UsageReportsActivity activity;

	UsageReportsActivity$17(UsageReportsActivity usagereportsactivity) {
		activity = usagereportsactivity;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int i) {
		Analytics.trackEvent((Context) activity, "Backup Usages");
		// backupFile is read when the button is pressed, not when the listener is built.
		UsageReportsActivity.backupUsages(activity, activity.backupFile);
	}
}
