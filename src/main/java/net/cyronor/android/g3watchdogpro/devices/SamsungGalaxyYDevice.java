/*
 * Galaxy Y entry that bypasses the generic Samsung pre-ICS "pdp0" rule by asking the shared
 * default device. On connection loss it clears the old-counting-interface setting when traffic
 * stats are available.
 */
package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

/**
 * Samsung Galaxy Y specific device.
 *
 */
public final class SamsungGalaxyYDevice extends SamsungGalaxyGenericDevice {
	public SamsungGalaxyYDevice() {
		super(new String[]{ "GT-S5360", "GT-S5360B", "GT-S5360*", "GT-S5363*" }, "Samsung Galaxy Y");
	}

	@Override
	public final String getMobileInterface(final DeviceContext2 deviceContext) {
		return DefaultDevice.defaultDevice.getMobileInterface(deviceContext);
	}

	@Override
	public final void onConnectionLost(final DeviceContext2 deviceContext) {
		// Use the new counting interface when traffic stats are available.
		if (NetworkMonitor2.trafficStatsAvailable()) {
			// deviceContext.context must be usable for the SettingsManager lookup; when traffic
			// stats are missing, this call is skipped entirely.
			SettingsManager.getInstance(deviceContext.context).setUseOldCountingInterface(false);
		}
	}

}
