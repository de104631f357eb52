/*
 * Async task that loads a report file. The hourglass is shown and section states are saved before
 * the work starts, and backupManager.loadReport runs in the background. Afterwards the hourglass
 * is dismissed and the result's message id is shown as an alert.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.os.AsyncTask;

import net.cyronor.android.g3watchdogpro.util.AppUtils;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

import java.io.File;

final class ReportLoadTask extends AsyncTask<File, Integer, OperationResult> {
	final UsageReportsActivity activity;

	ReportLoadTask(UsageReportsActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected final void onPreExecute() {
		// Show hourglass
		AppUtils.showHourglass(activity);
		// Save state
		activity.saveSectionStates();
	}

	@Override
	protected final OperationResult doInBackground(File... params) {
		// Only params[0] is read, so execute must be given at least one file.
		return activity.backupManager.loadReport(params[0]);
	}

	@Override
	protected final void onPostExecute(OperationResult result) {
		AppUtils.dismissHourglass();
		AppUtils.showAlertById(activity, result.messageId);
	}
}
