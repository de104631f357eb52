/*
 * Grand Duos profile built on the generic Galaxy one. From ICS on it turns TrafficStats off and
 * defaults to the old mobile counting interface. Earlier releases, and the interface name, follow
 * the inherited rules.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyGrandDuos extends SamsungGalaxy {
	public SamsungGalaxyGrandDuos() {
		super(new String[] {
				"GT-I9082*",
		}, "Samsung Galaxy Grand Duos");
	}

	protected SamsungGalaxyGrandDuos(String[] modelList, String displayName) {
		super(modelList, displayName);
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext context) {
		if (context.onAndroidIcsOrNewer()) {
			return false;
		}
		return super.useTrafficStatsFunctions(context);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext context) {
		if (context.onAndroidIcsOrNewer()) {
			return true;
		}
		return super.getDefaultUseOldMobileCountingInterface(context);
	}
}
