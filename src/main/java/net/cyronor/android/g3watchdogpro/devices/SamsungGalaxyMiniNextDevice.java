/*
 * Galaxy Mini/Next entry that keeps the generic Samsung mobile interface rule ("pdp0" before ICS)
 * and reports a fixed "wlan0" Wi-Fi interface.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * Samsung Galaxy Mini and Next specific device.
 *
 */
public final class SamsungGalaxyMiniNextDevice extends SamsungGalaxyGenericDevice {
	public SamsungGalaxyMiniNextDevice() {
		super(new String[]{ "GT-S5570" }, "Samsung Galaxy Mini/Next");
	}

	@Override
	public final String getWifiInterface(final DeviceContext2 deviceContext) {
		return "wlan0";
	}
}
