/*
 * Transform Ultra entry that reports a fixed "ppp0" mobile interface at every API level, replacing
 * the generic Samsung pre-ICS "pdp0" rule.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * Samsung Transform Ultra specific device.
 *
 */
public final class SamsungTransformUltraDevice extends SamsungGalaxyGenericDevice {

	public SamsungTransformUltraDevice() {
		super(new String[]{ "SPH-M930", "SPH-M930*" }, "Samsung Transform Ultra");
	}

	@Override
	public final String getMobileInterface(final DeviceContext2 deviceContext) {
		return "ppp0";
	}

}
