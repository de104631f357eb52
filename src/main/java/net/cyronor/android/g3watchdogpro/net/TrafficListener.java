/*
 * Callback that is handed a monitored source together with its counter array for a traffic sample.
 */
package net.cyronor.android.g3watchdogpro.net;

//------------------------------------------------------------
// TrafficListener
//------------------------------------------------------------

public interface TrafficListener {
	
	void onTrafficSample( MonitoredSource source, long[] counters);

}
