package net.cyronor.android.g3watchdogpro.net;

import android.content.Context;

import net.cyronor.android.g3watchdogpro.devices.DeviceContext2;

/**
 * A source of monitored traffic, such as a network interface or a connection type.
 */
public interface MonitoredSource {
	String getTypeName();

	boolean isEnabled( Context context );

	String describe( DeviceContext2 cx );

	/**
	 * InterfaceFinderThread calls this with DYNAMIC once a single active interface is found.
	 */
	void setDetectedInterface( Context context, String interfaceName, InterfaceDetectionMode detectionMode );
}
