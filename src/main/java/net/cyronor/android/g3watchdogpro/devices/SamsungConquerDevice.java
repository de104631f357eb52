/*
 * Device entry for SPH-D600 that reports the fixed mobile interface "ppp0" instead of the
 * NetInterfaces lookup that DefaultDevice uses.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * Samsung Conquer specific device.
 *
 */
public final class SamsungConquerDevice extends DefaultDevice {

	public SamsungConquerDevice() {
		super(new String[]{ "SPH-D600" }, "Samsung Conquer");
	}

	@Override
	public final String getMobileInterface(final DeviceContext2 deviceContext) {
		return "ppp0";
	}

}
