/*
 * Dialog button handler for confirming an import: it passes activity.backupFile to importModel, so
 * the file used is the one the field holds at click time.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class ConfirmClickListener implements OnClickListener {
	final UsageReportsActivity activity;

	ConfirmClickListener(UsageReportsActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.importModel(activity.backupFile);
	}
}
