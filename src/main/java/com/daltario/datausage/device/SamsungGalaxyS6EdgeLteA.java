/*
 * Profile for the SM-G925R4 that leaves TrafficStats to the default device and defaults to the new
 * mobile counting interface from Lollipop on; before Lollipop the default device's choice applies.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyS6EdgeLteA extends DefaultDevice {
	public SamsungGalaxyS6EdgeLteA() {
		super(new String[] {
			"SM-G925R4",
		}, "Samsung Galaxy S6 Edge LTE-A");
	}

	protected SamsungGalaxyS6EdgeLteA(String[] modelList, String displayName) {
		super(modelList, displayName);
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext context) {
		return super.useTrafficStatsFunctions(context);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext context) {
		if (context.onAndroidLollipopOrNewer()) {
			return false;
		}
		return super.getDefaultUseOldMobileCountingInterface(context);
	}
}
