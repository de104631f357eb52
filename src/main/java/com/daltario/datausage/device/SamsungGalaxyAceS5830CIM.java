/*
 * Profile for three Ace variants that keeps the Ace counting defaults. From API 10 on it reports
 * rmnet0 as the mobile interface. Below API 10 the call passes through the Ace to the generic
 * Galaxy rule, which gives pdp0 because those levels are all before ICS.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyAceS5830CIM extends SamsungGalaxyAce {
	public SamsungGalaxyAceS5830CIM() {
		super(new String[] {
				"GT-S5830C",
				"GT-S5830i",
				"GT-S5830M",
		}, "Samsung Galaxy Ace S5830C, S5830I or S5830M");
	}

	protected SamsungGalaxyAceS5830CIM(String[] modelList, String displayName) {
		super(modelList, displayName);
	}

	@Override
	public String getMobileNetworkInterfaceName(DeviceContext context) {
		/* From API 10 on, the mobile interface is rmnet0 */
		if (context.apiLevel >= 10) {
			return "rmnet0";
		}
		return super.getMobileNetworkInterfaceName(context);
	}

	@Override
	public String getWifiNetworkInterfaceName(DeviceContext context) {
		// Asks the shared default instance directly because super would return the Ace's fixed
		// wlan0.
		return DefaultDevice.INSTANCE.getWifiNetworkInterfaceName(context);
	}
}
