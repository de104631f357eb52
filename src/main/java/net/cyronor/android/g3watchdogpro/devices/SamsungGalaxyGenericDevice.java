/*
 * Base for Samsung Galaxy entries, registered itself with pattern "GT-*", that reports "pdp0" as
 * the mobile interface before ICS and defers to the NetInterfaces lookup from ICS on.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * Generic Samsung Galaxy devices.
 *
 */
public class SamsungGalaxyGenericDevice extends DefaultDevice {

	public SamsungGalaxyGenericDevice() {
		super(new String[]{ "GT-*" }, "Samsung Galaxy (generic)");
	}

	protected SamsungGalaxyGenericDevice(final String[] models, final String name) {
		super(models, name);
	}

	@Override
	public String getMobileInterface(final DeviceContext2 deviceContext) {
		return deviceContext.isPreIcs() ?
				"pdp0" : super.getMobileInterface(deviceContext);
	}

}
