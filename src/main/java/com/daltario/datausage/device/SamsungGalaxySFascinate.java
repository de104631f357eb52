/*
 * Fascinate/Mesmerize profile for SCH-I500. From ICS on it turns TrafficStats off and defaults to
 * the old mobile counting interface. Its 0.38.1 upgrade step writes that same choice into the
 * stored settings on ICS or newer, and hands older releases to the default device's step.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

public class SamsungGalaxySFascinate extends DefaultDevice {
	public SamsungGalaxySFascinate() {
		super(new String[] {
				"SCH-I500",
		}, "Samsung Galaxy S Fascinate/Mesmerize");
	}

	protected SamsungGalaxySFascinate(String[] modelList, String displayName) {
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

	@Override
	public void upgradeTo0_38_1(DeviceContext context) {
		/**
		 * From ICS on, switch to the old mobile counting interface.
		 */
		if (context.onAndroidIcsOrNewer()) {
			SettingsMgr sm = SettingsMgr.getInstance(context.context);
			sm.setUseOldMobileCountingInterface(true);
		} else {
			// Before ICS nothing is written here, so the stored setting is whatever the default
			// device's 0.38.1 step leaves.
			super.upgradeTo0_38_1(context);
		}
	}
}
