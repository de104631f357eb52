/*
 * Xcover entry with fixed interface names, "ccinet0" for mobile and "mlan0" for Wi-Fi. On
 * connection loss it clears the old-counting-interface setting when traffic stats are available.
 */
package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

/**
 * Samsung Galaxy xcover specific device.
 *
 */
public final class SamsungGalaxyXcoverDevice extends SamsungGalaxyGenericDevice {

	public SamsungGalaxyXcoverDevice() {
		super(new String[]{ "GT-S5690" }, "Samsung Galaxy xcover");
	}

	@Override
	public final String getMobileInterface(final DeviceContext2 deviceContext) {
		return "ccinet0";
	}

	@Override
	public final String getWifiInterface(final DeviceContext2 deviceContext) {
		return "mlan0";
	}

	/**
	 * Without traffic stats nothing is stored and the inherited no-op is not called. With them,
	 * the setting is written each time the connection is lost.
	 */
	@Override
	public final void onConnectionLost(final DeviceContext2 deviceContext) {
		// Use the new counting interface when traffic stats are available.
		if (NetworkMonitor2.trafficStatsAvailable()) {
			SettingsManager.getInstance(deviceContext.context).setUseOldCountingInterface(false);
		}
	}

}
