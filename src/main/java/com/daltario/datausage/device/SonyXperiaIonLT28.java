/*
 * Xperia ion profile for LT28i and LT28at. From ICS on it turns TrafficStats off and defaults to
 * the old mobile counting interface. Its 0.38.5 upgrade step stores that choice in settings on ICS
 * or newer and defers older releases to the default device.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

public class SonyXperiaIonLT28 extends DefaultDevice {
	public SonyXperiaIonLT28() {
		super(new String[] {
				"LT28i",
				"LT28at",
		}, "Sony Xperia ion LT28 LTE or LT28 AT");
	}

	protected SonyXperiaIonLT28(String[] modelList, String displayName) {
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
	public void upgradeTo0_38_5(DeviceContext context) {
		/**
		 * From ICS on, switch to the old mobile counting interface.
		 */
		if (context.onAndroidIcsOrNewer()) {
			SettingsMgr sm = SettingsMgr.getInstance(context.context);
			sm.setUseOldMobileCountingInterface(true);
		} else {
			// Before ICS nothing is written here, so the stored setting is whatever the default
			// device's 0.38.5 step leaves.
			super.upgradeTo0_38_5(context);
		}
	}
}
