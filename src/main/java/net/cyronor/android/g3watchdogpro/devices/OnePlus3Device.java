/*
 * Registers model "ONEPLUS A3003" with every behaviour inherited unchanged from DefaultDevice.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * OnePlus 3 device.
 *
 */
public final class OnePlus3Device extends DefaultDevice {

	public OnePlus3Device() {
		super(new String[]{ "ONEPLUS A3003" }, "OnePlus 3");
	}

}
