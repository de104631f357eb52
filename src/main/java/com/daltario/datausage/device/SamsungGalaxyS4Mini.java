/*
 * S4 Mini profile for three model names that only changes the counting default: KitKat or newer
 * uses the new mobile counting interface, and older releases take the default device's choice.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyS4Mini extends DefaultDevice {
	public SamsungGalaxyS4Mini() {
		super(new String[] {
				"GT-I9195",
				"GT-I9190",
				"GT-I9192",
		}, "Samsung Galaxy S4 Mini");
	}

	protected SamsungGalaxyS4Mini(String[] modelList, String displayName) {
		super(modelList, displayName);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext context) {
		if (context.onAndroidKitKatOrNewer()) {
			return false;
		}
		return super.getDefaultUseOldMobileCountingInterface(context);
	}
}
