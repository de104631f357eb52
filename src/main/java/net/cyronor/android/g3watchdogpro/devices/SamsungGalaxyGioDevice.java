package net.cyronor.android.g3watchdogpro.devices;

/**
 * Samsung Galaxy Gio specific device.
 *
 */
public final class SamsungGalaxyGioDevice extends SamsungGalaxyGenericDevice {

	public SamsungGalaxyGioDevice() {
		super(new String[]{ "GT-S5660", "GT-S566*" }, "Samsung Galaxy Gio");
	}

	@Override
	public final String getWifiInterface(final DeviceContext2 deviceContext) {
		// Fixed name replaces the default Wi-Fi lookup.
		return "wlan0";
	}

}
