/*
 * Background task that asks, by broadcast, for the given rx and tx counter values to be assigned,
 * then waits for a completion broadcast. The UI thread shows the hourglass and registers
 * CompletionReceiver before the worker thread sends the request, so the reply cannot arrive before
 * anyone is listening. The worker then blocks on assignedSignal for at most refreshIntervalMillis.
 * The receiver fills result and opens the signal, and the UI thread finally shows either the
 * success string or the failure message.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.ConditionVariable;

import net.cyronor.android.g3watchdogpro.util.OperationResult;
import net.cyronor.android.g3watchdogpro.util.Util2;

final class UsageReportsActivity$42 extends AsyncTask
{

	UsageReportsActivity$42(UsageReportsActivity usagereportsactivity, String s, long l, long l1, int i)
	{
		assignedSignal = new ConditionVariable(false);
		activity = usagereportsactivity;
		action = s;
		rxValue = l;
		txValue = l1;
		successMessageId = i;
	}

	@Override
	protected Object doInBackground(Object aobj[])
	{
		Intent intent = new Intent(action);
		intent.putExtra("rxValue", rxValue).putExtra("txValue", txValue);
		activity.sendBroadcast(intent);
		// block returns false only when the wait times out; in that case result is marked failed
		// with a timeout message.
		boolean flag = assignedSignal.block(UsageReportsActivity.refreshIntervalMillis);
		if (!flag)
		{
			result.success = false;
			result.message = "Usage counters assignment timed out";
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object obj)
	{
		OperationResult operationresult = (OperationResult)obj;
		String s;
		try
		{
			Util2.dismissHourglassFragment();
		}
		catch (Exception exception) { }
		try
		{
			// The receiver also unregisters itself when it gets the reply, and unregistering an
			// already removed receiver throws IllegalArgumentException, which this catch swallows.
			activity.unregisterReceiver(receiver);
		}
		catch (Exception exception2) { }
		if (operationresult.success)
		{
			s = activity.getString(successMessageId);
		} else
		{
			s = operationresult.message;
		}
		try
		{
			Util2.showToastDialog(activity, s, 1000L);
		}
		catch (Exception exception1) { }
	}

	@Override
	protected void onPreExecute()
	{
		Util2.showHourglassFragment(activity);
		assignedSignal = new ConditionVariable(false);
		result = new OperationResult();
		receiver = new CompletionReceiver();
		activity.registerReceiver(receiver, new IntentFilter("net.cyronor.android.g3watchdogpro.ACTION_SET_CTRS_COMPLETED"));
	}

	private BroadcastReceiver receiver;
	final UsageReportsActivity activity;
	private ConditionVariable assignedSignal;
	final String action;
	final long rxValue;
	final long txValue;
	final int successMessageId;
	private OperationResult result;

	// Signals the waiting task once the counters assignment has been processed.
	private class CompletionReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A reply without an "ok" extra counts as success.
			result.success = intent.getBooleanExtra("ok", true);
			if (!result.success)
			{
				result.message = "Unable to assign usage counters";
			}
			assignedSignal.open();
			activity.unregisterReceiver(receiver);
		}
	}
}
