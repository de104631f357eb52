/*
 * Dismissal handler for a cancelled choice: it shows the cancelled string for 500 ms as a
 * toast-style dialog and leaves all data untouched.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.Util2;

final class UsageReportsActivity$22 implements DialogInterface.OnClickListener {
	final UsageReportsActivity activity;

	UsageReportsActivity$22(UsageReportsActivity usagereportsactivity) {
		activity = usagereportsactivity;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int i) {
		Util2.showToastDialog(activity, R.string.cancelled, 500L);
	}
}
