/*
 * Ace VE entry that picks its mobile interface by API level and takes its Wi-Fi interface from the
 * shared default device rather than the Ace entry.
 */
package net.cyronor.android.g3watchdogpro.devices;

import android.os.Build;

/**
 * Samsung Galaxy Ace VE specific device.
 *
 */
public final class SamsungGalaxyAceVEDevice extends SamsungGalaxyAceDevice {
	public SamsungGalaxyAceVEDevice() {
		super(new String[]{ "GT-S5839i", "GT-S5839*" }, "Samsung Galaxy Ace VE (S5839)");
	}

	@Override
	public final String getMobileInterface(final DeviceContext2 deviceContext) {
		final boolean gingerbreadOrLater = deviceContext.apiLevel >= Build.VERSION_CODES.GINGERBREAD_MR1;
		// Below Gingerbread MR1 the level is also pre-ICS, so the generic Samsung rule yields
		// "pdp0". For example, API 9 gives "pdp0" and API 10 gives "rmnet0".
		return gingerbreadOrLater ? "rmnet0" :
				super.getMobileInterface(deviceContext);
	}

	@Override
	public final String getWifiInterface(final DeviceContext2 deviceContext) {
		// Skips the inherited fixed "wlan0" in favour of the NetInterfaces lookup.
		return DefaultDevice.defaultDevice.getWifiInterface(deviceContext);
	}
}
