/*
 * Galaxy Ace profile built on the generic Galaxy one, so pdp0 before ICS still applies; it always
 * turns TrafficStats off, always defaults to the old mobile counting interface and always reports
 * wlan0 for Wi-Fi.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyAce extends SamsungGalaxy {
	public SamsungGalaxyAce() {
		super(new String[] {
				"GT-S5830",
				"GT-S58*",
		}, "Samsung Galaxy Ace");
	}

	protected SamsungGalaxyAce(String[] modelList, String displayName) {
		super(modelList, displayName);
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext context) {
		return false;
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext context) {
		return true;
	}

	@Override
	public String getWifiNetworkInterfaceName(DeviceContext context) {
		return "wlan0";
	}
}
