/*
 * S4 Mini entry that refuses data from KitKat on. Earlier levels are all pre-Lollipop, so the
 * default allows data there only when traffic stats are unavailable.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * Samsung Galaxy S4 Mini specific device.
 *
 */
public final class SamsungGalaxyS4MiniDevice extends DefaultDevice {

	public SamsungGalaxyS4MiniDevice() {
		super(new String[]{ "GT-I9195", "GT-I9190", "GT-I9192" }, "Samsung Galaxy S4 Mini");
	}

	@Override
	public final boolean isDataConnectionAllowed(final DeviceContext2 deviceContext) {
		return deviceContext.isKitKatOrLater() ? false : super.isDataConnectionAllowed(deviceContext);
	}

}
