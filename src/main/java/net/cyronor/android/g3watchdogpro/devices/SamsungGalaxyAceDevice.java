/*
 * Galaxy Ace entry, also the base for the Ace variants, that keeps the generic Samsung mobile
 * interface rule but reports Wi-Fi as not disabled, data as allowed and a fixed "wlan0" Wi-Fi
 * interface at every API level.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * Samsung Galaxy Ace specific device.
 *
 */
public class SamsungGalaxyAceDevice extends SamsungGalaxyGenericDevice {
	public SamsungGalaxyAceDevice() {
		super(new String[]{ "GT-S5830", "GT-S58*" }, "Samsung Galaxy Ace");
	}

	protected SamsungGalaxyAceDevice(final String[] models, final String name) {
		super(models, name);
	}

	@Override
	public final boolean isWifiDisabled(final DeviceContext2 deviceContext) {
		return false;
	}

	@Override
	public final boolean isDataConnectionAllowed(final DeviceContext2 dc) {
		return true;
	}

	@Override
	public String getWifiInterface(final DeviceContext2 deviceContext) {
		return "wlan0";
	}
}
