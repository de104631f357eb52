/*
 * Restores the usage database from a file on the AsyncTask worker thread while an hourglass is
 * shown. onPreExecute shows the hourglass, doInBackground does the restore, and onPostExecute runs
 * on the UI thread to dismiss it, reload section states, broadcast a tab refresh and show the
 * result message.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.util.Calendar;

import net.cyronor.android.g3watchdogpro.net.NetworkMonitor;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.util.AppUtils;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

final class DatabaseRestoreTask extends AsyncTask {
	final UsageReportsActivity activity;
	final File file;
	final Calendar mLimit;

	DatabaseRestoreTask(UsageReportsActivity activity, File file, Calendar mLimit) {
		this.activity = activity;
		this.file = file;
		this.mLimit = mLimit;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return this.restoreDatabase();
	}

	@Override
	protected final void onPostExecute( Object r) {
		OperationResult result = (OperationResult) r;
		AppUtils.dismissHourglass();
		activity.loadSectionStates();
		activity.sendBroadcast(new Intent("net.cyronor.android.g3watchdogpro.ACTION_REFRESH_TABS"));
		AppUtils.showAlert(this.activity, AppUtils.formatResultMessage(result.message));
	}

	@Override
	protected final void onPreExecute() {
		AppUtils.showHourglass(activity);
	}

	@SuppressWarnings("synthetic-access")
	private OperationResult restoreDatabase() {
		final OperationResult result;
		// Synchronize restore and network monitor service
		synchronized (NetMonitorService.getLock()) {
			// Restore database
			result = activity.backupManager.restore(file, mLimit);
			if (result.success) {
				// Force usage reload since database was updated
				NetworkMonitor monitor = NetworkMonitor.getInstance();
				// Runs only when the restore succeeded, and always before the restored broadcast
				// is sent.
				monitor.reloadUsage();
				// Notify other components about database update
				activity.sendBroadcast(new Intent("net.cyronor.android.g3watchdogpro.ACTION_DATABASE_RESTORED"));
			}
		}
		return result;
	}
}
