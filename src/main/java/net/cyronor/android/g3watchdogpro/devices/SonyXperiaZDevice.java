/*
 * Xperia Z entry that refuses data from KitKat on. Earlier levels use the default, which allows
 * data only when traffic stats are unavailable.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * Sony Xperia Z Device.
 *
 */
public final class SonyXperiaZDevice extends DefaultDevice {

	public SonyXperiaZDevice() {
		super(new String[]{ "C6603", "C6602", "C660*" }, "Sony Xperia Z");
	}

	@Override
	public final boolean isDataConnectionAllowed(final DeviceContext2 deviceContext) {
		return deviceContext.isKitKatOrLater() ? false : super.isDataConnectionAllowed(deviceContext);
	}

}
