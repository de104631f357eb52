package net.cyronor.android.g3watchdogpro.net;

import android.content.Context;

import net.cyronor.android.g3watchdogpro.device.ConnectionInfo;

/**
 * A source of monitored traffic, such as a network interface or a connection type.
 */
public interface MonitoredSource {
	String getName();

	boolean isEnabled( Context context );

	String describe( ConnectionInfo cx );

	/**
	 * InterfaceFinderThread calls this with DYNAMIC once a single active interface is found.
	 */
	void setDetectedInterface( Context context, String interfaceName, InterfaceDetectionMode detectionMode );
}
