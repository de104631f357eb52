/*
 * Holds the fields a NetworkMonitor works with: a cache, the poll interval and timeout, the
 * refresher helper, the last byte count and the last and pending connection states. The
 * constructor binds the monitor, takes the helper from the monitor's app context and then loads
 * the settings. So monitor.appContext and monitor.settings must already be set before a state is
 * built.
 */
package net.cyronor.android.g3watchdogpro.net;

import net.cyronor.android.g3watchdogpro.settings.SettingsActivity;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.service.MonitorEvent;
import net.cyronor.android.g3watchdogpro.util.AutoRefresher;

/**
 * State values kept for a {@link NetworkMonitor}.
 */
final class MonitorState
{
	final NetworkMonitor monitor;
	
	Object[] cache;
	
	private long timeout;
	
	long pollInterval;
	
	AutoRefresher helper;
	
	ConnectionState lastEvent;

	long rxLast;

	ConnectionState pendingEvent;
	
	MonitorEvent updateType;

	
	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////
	public MonitorState(NetworkMonitor monitor)
	{
		this.monitor = monitor;
		// The cache starts as null and nothing here fills it.
		cache = null;
		helper = AutoRefresher.getInstance(monitor.appContext);
		reloadSettings();
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Public methods
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Reload the timeout from the settings and reset the poll interval.
	 */
	final void reloadSettings()
	{
		timeout = SettingsActivity.parseTimeout(monitor.settings.getTimeoutPref());
		// Every reload puts the poll interval back to 1000, whatever value it held before.
		pollInterval = 1000; 
	}
	
	
} // END CLASS
