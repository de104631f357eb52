package net.cyronor.android.g3watchdogpro.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Applies a changed auto-refresh interval from the settings to the
 * {@link AutoRefresher}.
 */
final class AutoRefreshIntervalReceiver extends BroadcastReceiver
{
	AutoRefreshIntervalReceiver(AutoRefresher owner) {this.owner = owner;}

	// Intercept any settings changes which affect auto refresh: interval!
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// e.g. 60 seconds in settings gives 60000; unlike a forced interval, no range check
		// applies.
		int now = owner.settings.getAutoRefreshIntervalSecs() * 1000;
		if(now != owner.intervalMs)
		{
			if(Log.isLoggable("3gwp.AutoRefresher", Log.INFO))
			{
				Log.i("3gwp.AutoRefresher", String.format("Changed auto-refresh interval to %s",
						Util2.humanizeDurationShort(context, now)));
			}
			// Interrupting the sleeping thread makes it request a refresh at once, then sleep with
			// the new interval.
			owner.intervalMs = now;
			// Interrupt refresh so that the auto-refresh interval change takes effect immediately
			if(owner.thread != null)
				owner.thread.interrupt();
		}
	}

	final AutoRefresher owner;

}
