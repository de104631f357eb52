/*
 * Shows an indeterminate progress dialog while a background loop polls whether the activity's
 * monitor service is busy, for at most 90 seconds. The dialog is then dismissed and the activity's
 * first refresh is requested, whatever the wait returned. Cancelling this task only dismisses the
 * dialog.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

final class WaitForCompletionTask extends AsyncTask {
	final UsageReportsActivity activity;

	WaitForCompletionTask(UsageReportsActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return this.waitForCompletion();
	}

	@Override
	protected final void onPostExecute( Object result) {
		activity.dismissProgressDialog();
		activity.requestFirstRefresh();
	}

	@Override
	protected final void onPreExecute() {
		try {
			AppUtils.dismissHourglass();
		} catch (Exception e) {
		}
		String timeStr = AppUtils.humanizeDuration(activity, 90000L);
		String msg = activity.getString(R.string.clockWaitingMsg, timeStr);
		activity.progressDialog = ProgressDialog.show(activity, 
				activity.getString(R.string.clockWaitingTitle), msg, true);
	}

	private Boolean waitForCompletion() {
		long deadline = System.currentTimeMillis() + 90000L;
		boolean x;
		do {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A null service counts as idle, which ends the loop after the first one-second sleep.
			// The loop also stops when this task or the activity's refresh task is cancelled. The
			// result is true only if the last check found the service idle.
			x = activity.monitorService != null && activity.monitorService
					.isBusy();
		} while (!isCancelled() && !activity.refreshTask.isCancelled() && x
				&& System.currentTimeMillis() < deadline);
		return !x;
	}

	@Override
	protected final void onCancelled() {
		activity.dismissProgressDialog();
	}
}
