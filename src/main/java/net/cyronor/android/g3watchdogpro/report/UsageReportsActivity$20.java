/*
 * List-dialog handler that restores usages from the file the user picked; the click index i
 * selects from files, so files must keep the same order as the shown items.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;

import java.io.File;

final class UsageReportsActivity$20 implements DialogInterface.OnClickListener {
	final UsageReportsActivity activity;

	UsageReportsActivity$20(UsageReportsActivity usagereportsactivity, File afile[]) {
		activity = usagereportsactivity;
		files = afile;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int i) {
		UsageReportsActivity.restoreUsages(activity, files[i]);
	}

	final File files[];
}
