/*
 * Task that waits for the monitoring service to go idle before the activity's first refresh. The
 * UI thread swaps the hourglass for a progress dialog naming the 90 s limit, and the worker polls
 * the service. On completion the dialog is dismissed and startInitialRefresh runs; on cancellation
 * only the dialog is dismissed.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.util.Util2;

final class UsageReportsActivity$44 extends AsyncTask
{

	UsageReportsActivity$44(UsageReportsActivity usagereportsactivity)
	{
		activity = usagereportsactivity;
	}

	// Polls every second, for at most 90 s, until the service is no longer busy.
	private Boolean waitForServiceStop()
	{
		boolean flag = true;
		long l = System.currentTimeMillis() + 90000L;
		boolean busy;
		do
		{
			try
			{
				Thread.sleep(1000L);
			}
			catch (InterruptedException interruptedexception)
			{
				Thread.currentThread().interrupt();
			}
			// A null serviceBinder counts as idle. For example, a service busy for 2.5 s is seen
			// idle at the third one-second poll, and the loop ends.
			busy = activity.serviceBinder != null && NetMonitorService.isBusy(activity.serviceBinder.activity);
		}
		while (!isCancelled() && !activity.refreshTask.isCancelled() && busy && System.currentTimeMillis() < l);
		// The flag is true only if the service was idle at the last poll; onPostExecute does not
		// read it.
		return busy ? false : flag;
	}

	@Override
	protected Object doInBackground(Object aobj[])
	{
		return waitForServiceStop();
	}

	@Override
	protected void onCancelled()
	{
		activity.dismissProgress();
	}

	@Override
	protected void onPostExecute(Object obj)
	{
		activity.dismissProgress();
		activity.startInitialRefresh();
	}

	@Override
	protected void onPreExecute()
	{
		try
		{
			Util2.dismissHourglassFragment();
		}
		catch (Exception exception) { }
		String s = activity.getString(R.string.clockWaitingMsg, new Object[] {
			Util2.humanizeDuration(activity, 90000L)
		});
		activity.progressDialog = ProgressDialog.show(activity, activity.getString(R.string.clockWaitingTitle), s, true);
	}

	final UsageReportsActivity activity;
}
