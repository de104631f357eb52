/*
 * Dialog button handler that reports a cancellation: any click on any button asks AppUtils to show
 * the cancelled string resource over the reports activity.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

final class CancelDialogListener implements OnClickListener {
	final UsageReportsActivity activity;

	CancelDialogListener(UsageReportsActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The 500L argument is passed through as the display length, and neither the dialog nor
		// the button index is used.
		AppUtils.showToastDialogById(activity, R.string.cancelled,
				500L);
	}
}
