/*
 * GT-I9505 entry that reports "rmnet_usb0" from Jelly Bean on. Below that, the generic Samsung
 * rule gives "pdp0" before ICS and the NetInterfaces lookup on ICS itself.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * Samsung Galaxy S4/GT-i9505 specific device.
 *
 */
public final class SamsungGalaxyS4GTI9505Device extends SamsungGalaxyGenericDevice {
	public SamsungGalaxyS4GTI9505Device() {
		super(new String[]{ "GT-I9505" }, "Samsung Galaxy S4 GT-I9505");
	}

	@Override
	public final String getMobileInterface(final DeviceContext2 deviceContext) {
		return deviceContext.isJellyBeanOrLater() ? "rmnet_usb0" :
				super.getMobileInterface(deviceContext);
	}
}
