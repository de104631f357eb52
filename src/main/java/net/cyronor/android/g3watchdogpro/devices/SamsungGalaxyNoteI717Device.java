/*
 * Note I717 entry that, from ICS on, reports Wi-Fi as not disabled and data as allowed. Below ICS
 * it falls back to DefaultDevice: Wi-Fi counts as disabled and data is allowed only when traffic
 * stats are unavailable.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * Samsung Galaxy Note I717 (aka Note 4G, Note LTE) specific device.
 *
 */
public final class SamsungGalaxyNoteI717Device extends DefaultDevice {

	public SamsungGalaxyNoteI717Device() {
		super(new String[]{ "SAMSUNG-SGH-I717" },
			"Samsung Galaxy Note I717 (aka Note 4G, Note LTE)");
	}

	@Override
	public final boolean isWifiDisabled(final DeviceContext2 deviceContext) {
		return deviceContext.isIcsOrLater() ? false : super.isWifiDisabled(deviceContext);
	}

	@Override
	public final boolean isDataConnectionAllowed(final DeviceContext2 deviceContext) {
		return deviceContext.isIcsOrLater() ? true : super.isDataConnectionAllowed(deviceContext);
	}
}
