/*
 * Repp entry that always refuses data and always reports Wi-Fi as disabled, whatever the API level
 * or traffic stats availability.
 */
package net.cyronor.android.g3watchdogpro.devices;

/** Samsung Repp specific device.
 *
 */
public final class SamsungReppDevice extends DefaultDevice {

	public SamsungReppDevice() {
		super(new String[]{ "SCH-R680" }, "Samsung Repp");
	}

	@Override
	public final boolean isDataConnectionAllowed(final DeviceContext2 deviceContext) {
		return false;
	}

	@Override
	public final boolean isWifiDisabled(final DeviceContext2 deviceContext) {
		return true;
	}

}
