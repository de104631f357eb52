/*
 * Grand Duos entry that, from ICS on, reports Wi-Fi as not disabled and data as allowed. Below ICS
 * both fall back to DefaultDevice, so Wi-Fi counts as disabled and data is allowed only without
 * traffic stats.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * Samsung Galaxy Grand Duos specific device.
 *
 */
public final class SamsungGalaxyGrandDuosDevice extends SamsungGalaxyGenericDevice {
	public SamsungGalaxyGrandDuosDevice() {
		super(new String[]{ "GT-I9082*" }, "Samsung Galaxy Grand Duos");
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
