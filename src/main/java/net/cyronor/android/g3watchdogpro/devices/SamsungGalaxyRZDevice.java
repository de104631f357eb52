/*
 * Galaxy R/Z entry that inherits from the generic Samsung base but bypasses its pre-ICS "pdp0"
 * rule, and asks AppUsageManager for app usage support.
 */
package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;

/**
 * Samsung Galaxy RZ specific device.
 *
 */
public final class SamsungGalaxyRZDevice extends SamsungGalaxyGenericDevice {
	public SamsungGalaxyRZDevice() {
		super(new String[]{ "GT-I9103*" }, "Samsung Galaxy R/Z");
	}

	/**
	 * Calling the shared default device instead of super gives the NetInterfaces lookup at every
	 * API level.
	 */
	@Override
	public final String getMobileInterface(final DeviceContext2 deviceContext) {
		// Bypasses the generic Samsung Galaxy behaviour
		return DefaultDevice.defaultDevice.getMobileInterface(deviceContext);
	}

	@Override
	public final boolean isAppUsageSupported() {
		return AppUsageManager.isSupported();
	}
}
