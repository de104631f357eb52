/*
 * Background task that restores usage data from a backup file for a given Calendar. The worker
 * thread runs the restore while holding NetMonitorService's lock; on success it reloads the
 * monitor's state and broadcasts ACTION_DATABASE_RESTORED. The UI thread shows the hourglass
 * first. Afterwards it hides the hourglass, reloads the section expanded states, asks the tabs to
 * refresh and shows the result message shortened for display.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.util.Calendar;

import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.util.OperationResult;
import net.cyronor.android.g3watchdogpro.util.Util2;

final class UsageReportsActivity$24 extends AsyncTask {
	final UsageReportsActivity activity;

	UsageReportsActivity$24(UsageReportsActivity usagereportsactivity, File file1, Calendar calendar1) {
		activity = usagereportsactivity;
		file = file1;
		calendar = calendar1;
	}

	private OperationResult restoreInBackground() {
		OperationResult operationresult;
		// Holding this lock across both the restore and the state reload keeps any code
		// synchronized on the same lock from running between them.
		synchronized (NetMonitorService.getLock()) {
			operationresult = activity.backupManager.restore(file, calendar);
			if (operationresult.success) {
				NetworkMonitor2.requireInstance().reloadState();
				activity.sendBroadcast(new Intent("net.cyronor.android.g3watchdogpro.ACTION_DATABASE_RESTORED"));
			}
		}
		return operationresult;
	}

	@Override
	protected Object doInBackground(Object[] aobj) {
		return restoreInBackground();
	}

	@Override
	protected void onPostExecute(Object obj) {
		OperationResult operationresult = (OperationResult) obj;
		Util2.dismissHourglassFragment();
		// This step and the tab-refresh broadcast run whether or not the restore succeeded.
		activity.loadSectionExpandedStates();
		activity.sendBroadcast(new Intent("net.cyronor.android.g3watchdogpro.ACTION_REFRESH_TABS"));
		Util2.showAlertDialog(activity, Util2.truncateForDisplay(operationresult.message), new Object[0]);
	}

	@Override
	protected void onPreExecute() {
		Util2.showHourglassFragment(activity);
	}

	final File file;
	final Calendar calendar;
}
