/*
 * Dialog click handler that ignores which button or id was clicked and shows the cancelled string
 * as a toast on the reports activity, passing a duration argument of 500.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

final class CancelClickListener implements DialogInterface.OnClickListener {
	final UsageReportsActivity activity;

	CancelClickListener(UsageReportsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick( DialogInterface dialog, int id) {
		AppUtils.showToastDialogById(this.activity, R.string.cancelled, 500L);
	}
}
