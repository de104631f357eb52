/*
 * Registers models E6653 and E6683 with every behaviour inherited from DefaultDevice.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * Sony Xperia Z5 Device.
 *
 */
public final class SonyXperiaZ5Device extends DefaultDevice {

	public SonyXperiaZ5Device() {
		super(new String[]{ "E6653", "E6683" }, "Sony Xperia Z5");
	}

}
