/*
 * Turns broadcast intents into calls on one NetworkMonitor, choosing by the intent's action
 * string. A SIM switch runs four monitor steps in a fixed order. Both storage-replacement actions
 * share one handler. A settings change refreshes the mobile state. A VPN connectivity broadcast
 * goes to a static handler with the whole intent. Any action not matched is ignored.
 */
package net.cyronor.android.g3watchdogpro.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives, for a {@link NetworkMonitor}:
 * <ul>
 * <li>ACTION_SIM_SWITCHED: reload usages and internal counters;
 * <li>ACTION_SIM_MIGRATED and ACTION_DATABASE_RESTORED: storage was replaced;
 * <li>ACTION_SETTINGS_CHANGED: refresh the mobile state;
 * <li>"vpn.connectivity": VPN connectivity change.
 * </ul>
 */
final class NetworkMonitorReceiver
	extends BroadcastReceiver
{
	///////////////////////////////////////////////////////////////////////////
	// Attributes
	///////////////////////////////////////////////////////////////////////////
	final NetworkMonitor monitor;
	
	
	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////
	NetworkMonitorReceiver(NetworkMonitor monitor)
	{
		this.monitor = monitor;
	}
	

	///////////////////////////////////////////////////////////////////////////
	// Overriden BroadcastReceiver Methods
	///////////////////////////////////////////////////////////////////////////
	@Override
	public final void onReceive(Context ctx, Intent i)
	{
		final String action = i.getAction();
		
		if (action.equals("net.cyronor.android.g3watchdogpro.ACTION_SIM_SWITCHED"))
		{
			// The settings are told of the new SIM first, so the usage reload and forced refresh
			// that follow run after it, and the Wi-Fi counters are synced last.
			monitor.settings.onSimCardChanged();
			monitor.reloadUsage();
			monitor.refreshUsage(true, true);
			monitor.syncWifiCounters();
			
			if (Log.isLoggable("3gwp.NetworkMonitor", Log.DEBUG))
				Log.d("3gwp.NetworkMonitor",
					"SIM card was changed => Reload usages in mem "
				  + "and set rxLast/txLast to current internal counter values");
		} 
		else if (action.equals("net.cyronor.android.g3watchdogpro.ACTION_SIM_MIGRATED"))
		{
			// SIM migration and database restore both replace the stored data, so they share this
			// handler.
			monitor.handleStorageReplaced();
		}
		else if (action.equals("net.cyronor.android.g3watchdogpro.ACTION_DATABASE_RESTORED"))
		{
			monitor.handleStorageReplaced();
		}
		else if (action.equals("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED"))
		{
			monitor.refreshMobileState();
		}
		else if (action.equals("vpn.connectivity"))
		{
			// handleVpnChange is static and takes the whole intent, so this branch does not use
			// the receiver's monitor.
			NetworkMonitor.handleVpnChange(i);
		}
		
	} // onReceive()
	
	
} // END CLASS
