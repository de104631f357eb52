/*
 * Xperia ion entry that, from ICS on, reports Wi-Fi as not disabled, allows data, and sets the
 * old-counting-interface setting to true on disconnect. Earlier levels fall back to DefaultDevice
 * for all three.
 */
package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

/**
 * Sony Xperia ion specific device.
 *
 */
public final class SonyXperiaIonDevice extends DefaultDevice {

	public SonyXperiaIonDevice() {
		super(new String[]{ "LT28i", "LT28at" }, "Sony Xperia ion LT28 LTE or LT28 AT");
	}

	@Override
	public final boolean isWifiDisabled(final DeviceContext2 deviceContext) {
		return deviceContext.isIcsOrLater() ? false : super.isWifiDisabled(deviceContext);
	}

	@Override
	public final boolean isDataConnectionAllowed(final DeviceContext2 deviceContext) {
		return deviceContext.isIcsOrLater() ? true : super.isDataConnectionAllowed(deviceContext);
	}

	@Override
	public final void onDisconnect(final DeviceContext2 deviceContext) {
		// ICS or later: use the old counting interface.
		if (deviceContext.isIcsOrLater()) {
			// The setting is written on each disconnect from ICS on.
			SettingsManager.getInstance(deviceContext.context).setUseOldCountingInterface(true);
		} else {
			// Before ICS, the inherited hook does nothing.
			super.onDisconnect(deviceContext);
		}
	}

}
