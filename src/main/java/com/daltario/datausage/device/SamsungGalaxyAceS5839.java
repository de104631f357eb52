/*
 * Ace VE profile that keeps the Ace counting defaults and reports rmnet0 as the mobile interface
 * from Gingerbread on. Older releases fall through to the generic Galaxy rule, and Wi-Fi bypasses
 * the Ace's wlan0.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyAceS5839 extends SamsungGalaxyAce {
	public SamsungGalaxyAceS5839() {
		super(new String[] {
				"GT-S5839i",
				"GT-S5839*",
		}, "Samsung Galaxy Ace VE (S5839)");
	}

	protected SamsungGalaxyAceS5839(String[] modelList, String displayName) {
		super(modelList, displayName);
	}

	@Override
	public String getMobileNetworkInterfaceName(DeviceContext context) {
		/* From Gingerbread on, the mobile interface is rmnet0 */
		if (context.onAndroidGingerbreadOrNewer()) {
			return "rmnet0";
		}
		return super.getMobileNetworkInterfaceName(context);
	}

	@Override
	public String getWifiNetworkInterfaceName(DeviceContext context) {
		// Goes straight to the default instance, since super would return the Ace's fixed wlan0.
		return DefaultDevice.INSTANCE.getWifiNetworkInterfaceName(context);
	}
}
