/*
 * Background task that backs up usage data. Before it starts, the UI thread shows the hourglass
 * and saves the section expanded states. The worker thread then writes the backup to the first
 * File passed to execute, and the UI thread hides the hourglass and shows the result message in an
 * alert.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.os.AsyncTask;

import java.io.File;

import net.cyronor.android.g3watchdogpro.util.OperationResult;
import net.cyronor.android.g3watchdogpro.util.Util2;

final class UsageReportsActivity$19 extends AsyncTask {
	final UsageReportsActivity activity;

	UsageReportsActivity$19(UsageReportsActivity usagereportsactivity) {
		activity = usagereportsactivity;
	}

	@Override
	protected Object doInBackground(Object[] aobj) {
		File afile[] = (File[]) aobj;
		OperationResult operationresult = activity.backupManager.backup(afile[0]);
		return operationresult;
	}

	@Override
	protected void onPostExecute(Object obj) {
		OperationResult operationresult = (OperationResult) obj;
		Util2.dismissHourglassFragment();
		Util2.showAlertDialog(activity, operationresult.message, new Object[0]);
	}

	@Override
	protected void onPreExecute() {
		Util2.showHourglassFragment(activity);
		activity.saveSectionExpandedStates();
	}
}
