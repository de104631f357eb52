/*
 * Fascinate/Mesmerize entry that, from ICS on, reports Wi-Fi as not disabled, allows data, and
 * sets the old-counting-interface setting to true on resume. Below ICS, all three fall back to
 * DefaultDevice.
 */
package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

/**
 * Samsung Galaxy S Fascinate/Mesmerize specific device.
 *
 */
public final class SamsungGalaxySFascinateDevice extends DefaultDevice {

	public SamsungGalaxySFascinateDevice() {
		super(new String[]{ "SCH-I500" }, "Samsung Galaxy S Fascinate/Mesmerize");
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
	public final void onResume(final DeviceContext2 deviceContext) {
		// ICS or later: use the old counting interface.
		if (deviceContext.isIcsOrLater()) {
			// Runs on every resume from ICS on, so a value cleared elsewhere is set to true again
			// at the next resume.
			SettingsManager.getInstance(deviceContext.context).setUseOldCountingInterface(true);
		} else {
			// Before ICS, the inherited hook does nothing.
			super.onResume(deviceContext);
		}
	}

}
