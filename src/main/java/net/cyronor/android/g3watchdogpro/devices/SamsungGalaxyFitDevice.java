/*
 * Galaxy Fit entry that keeps the generic Samsung mobile interface rule ("pdp0" before ICS) and
 * reports a fixed "wlan0" Wi-Fi interface.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * Samsung Galaxy Fit specific device.
 *
 */
public final class SamsungGalaxyFitDevice extends SamsungGalaxyGenericDevice {
	public SamsungGalaxyFitDevice() {
		super(new String[]{ "GT-S5670", "GT-S567*" }, "Samsung Galaxy Fit");
	}

	@Override
	public final String getWifiInterface(final DeviceContext2 deviceContext) {
		return "wlan0";
	}
}
