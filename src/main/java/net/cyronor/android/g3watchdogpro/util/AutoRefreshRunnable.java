package net.cyronor.android.g3watchdogpro.util;

import android.content.Intent;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.service.ServiceBinder;

/**
 * Auto-refresh loop: requests a refresh every interval until stop is requested.
 */
/* package */final class AutoRefreshRunnable implements Runnable
{
	AutoRefreshRunnable(AutoRefresher owner) {this.owner = owner;}

	@Override
	public final void run()
	{
		if(Log.isLoggable("3gwp.AutoRefresher", Log.INFO))
			Log.i("3gwp.AutoRefresher", String.format("Auto-refresh started (every %s)",
					Util2.humanizeDurationShort(owner.context, owner.intervalMs)));
		// Called once, on this thread, before the first refresh request.
		if(owner.callback != null)
			owner.callback.onRefresh();
		while(!owner.stopRequested && owner.thread == Thread.currentThread())
		{
			// Request a refresh: through the service binder if bound, else by broadcast
			// Read once: the service may disconnect, and null the field, between the check and the call.
			ServiceBinder binder = owner.binder;
			if(binder != null)
			{
				if(Log.isLoggable("3gwp.AutoRefresher", Log.DEBUG))
					Log.d("3gwp.AutoRefresher", "Use BINDER to refresh");
				// The binder is read again on each pass, so a connection made or lost between
				// passes switches the refresh path.
				binder.setCountingMode(true);
			}
			else
			{
				if(Log.isLoggable("3gwp.AutoRefresher", Log.DEBUG))
					Log.d("3gwp.AutoRefresher", "Use BROADCAST ACTION_REFRESH_NOW to refresh");
				Intent refreshNow = new Intent("net.cyronor.android.g3watchdogpro.ACTION_REFRESH_NOW");
				refreshNow.putExtra("isAutoRefreshing", true);
				owner.context.sendBroadcast(refreshNow);
			}
			// Sleep for the interval, or go until stop() if interrupted
			try
			{
				// intervalMs is read on each pass, so a new value takes effect at the next sleep.
				Thread.sleep(owner.intervalMs);
			}
			catch(InterruptedException exception)
			{
				// Leave loop if stop() called or if interval changed
			}
		}
		if(Log.isLoggable("3gwp.AutoRefresher", Log.INFO))
			Log.i("3gwp.AutoRefresher", "Auto-refresh stopped");
		if(owner.callback != null)
		{
			// The callback is read but not notified when auto-refresh stops
			AutoRefreshCallback callback = owner.callback;
		}
	}
	
	final AutoRefresher owner;

}
