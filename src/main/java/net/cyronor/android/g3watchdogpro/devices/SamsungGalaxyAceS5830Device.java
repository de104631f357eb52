/*
 * Ace sub-model that uses "rmnet0" as its mobile interface from Gingerbread MR1 on, and otherwise
 * falls back to the generic Samsung rule inherited through SamsungGalaxyAceDevice.
 */
package net.cyronor.android.g3watchdogpro.devices;

import android.os.Build;

/**
 * Samsung Galaxy Ace S5830C, I or M specific device.
 *
 */
public final class SamsungGalaxyAceS5830Device extends SamsungGalaxyAceDevice {

	public SamsungGalaxyAceS5830Device() {
		super(new String[]{ "GT-S5830C", "GT-S5830i", "GT-S5830M" },
			"Samsung Galaxy Ace S5830C, S5830I or S5830M");
	}

	@Override
	public final String getMobileInterface(final DeviceContext2 deviceContext) {
		if (deviceContext.apiLevel >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			return "rmnet0";
		}
		// Any level below Gingerbread MR1 is also pre-ICS, so the generic Samsung rule returns
		// "pdp0" here. For example, API 9 gives "pdp0".
		return super.getMobileInterface(deviceContext);
	}
	@Override
	public final String getWifiInterface(final DeviceContext2 deviceContext) {
		// Skips the "wlan0" inherited from the Ace entry and uses the shared default device's
		// NetInterfaces lookup.
		return DefaultDevice.defaultDevice.getWifiInterface(deviceContext);
	}
}
