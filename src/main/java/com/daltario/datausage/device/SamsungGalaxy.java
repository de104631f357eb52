/*
 * Generic profile for model names given by the GT-* pattern; it only changes the mobile interface
 * name, returning pdp0 before ICS and the inherited default name from ICS on.
 */
package com.daltario.datausage.device;

public class SamsungGalaxy extends DefaultDevice {
	public SamsungGalaxy() {
		super(new String[] {
				"GT-*",
		}, "Samsung Galaxy (generic)");
	}

	protected SamsungGalaxy(String[] modelList, String displayName) {
		super(modelList, displayName);
	}

	/**
	 * Before ICS the mobile interface is pdp0.
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext context) {
		if (context.onAndroidPreIcs()) {
			return "pdp0";
		}
		return super.getMobileNetworkInterfaceName(context);
	}
}
