/*
 * GT-I9505 profile built on the generic Galaxy one. Jelly Bean or newer reports rmnet_usb0; before
 * ICS the Galaxy rule gives pdp0, and ICS itself gets the default name.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyS4I9505 extends SamsungGalaxy {
	public SamsungGalaxyS4I9505() {
		super(new String[] {
				"GT-I9505",
		}, "Samsung Galaxy S4 GT-I9505");
	}

	protected SamsungGalaxyS4I9505(String[] modelList, String displayName) {
		super(modelList, displayName);
	}

	/**
	 * From Jelly Bean on, the mobile interface is rmnet_usb0.
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext context) {
		if (context.onAndroidJellyBeanOrNewer()) {
			return "rmnet_usb0";
		}
		return super.getMobileNetworkInterfaceName(context);
	}
}
