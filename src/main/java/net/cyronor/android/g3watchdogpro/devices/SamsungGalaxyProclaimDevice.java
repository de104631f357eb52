/*
 * Proclaim entry that never reports Wi-Fi as disabled and always allows data before ICS. On
 * suspend before ICS it sets the stored old-counting-interface setting to true; from ICS on, data
 * and suspend defer to DefaultDevice.
 */
package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

/**
 * Samsung Galaxy Proclaim specific device.
 *
 */
public final class SamsungGalaxyProclaimDevice extends DefaultDevice {

	public SamsungGalaxyProclaimDevice() {
		super(new String[]{ "SCH-S720C", "SCH-S720*" }, "Samsung Galaxy Proclaim");
	}

	@Override
	public final boolean isWifiDisabled(final DeviceContext2 deviceContext) {
		return false;
	}

	@Override
	public final boolean isDataConnectionAllowed(final DeviceContext2 deviceContext) {
		return deviceContext.isPreIcs() ?
			true :
			super.isDataConnectionAllowed(deviceContext);
	}

	@Override
	public final void onSuspend(final DeviceContext2 deviceContext) {
		// Pre-ICS: fall back to the old counting interface.
		if (deviceContext.isPreIcs()) {
			// deviceContext.context must be usable here to obtain the SettingsManager instance.
			SettingsManager.getInstance(deviceContext.context).setUseOldCountingInterface(true);
		} else {
			// From ICS on, the inherited hook does nothing, so the setting is left as it is.
			super.onSuspend(deviceContext);
		}
	}

}
