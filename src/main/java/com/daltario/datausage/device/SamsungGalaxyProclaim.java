/*
 * Proclaim profile that never uses TrafficStats and defaults to the old mobile counting interface
 * before ICS. Its 0.38.0 upgrade step writes that same choice into the stored settings before ICS;
 * from ICS on it leaves the step to the default device.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

public class SamsungGalaxyProclaim extends DefaultDevice {
	public SamsungGalaxyProclaim() {
		super(new String[] {
				"SCH-S720C",
				"SCH-S720*",
		}, "Samsung Galaxy Proclaim");
	}

	protected SamsungGalaxyProclaim(String[] modelList, String displayName) {
		super(modelList, displayName);
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext context) {
		return false;
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext context) {
		if (context.onAndroidPreIcs()) {
			return true;
		}
		return super.getDefaultUseOldMobileCountingInterface(context);
	}

	@Override
	public void upgradeTo0_38_0(DeviceContext context) {
		/**
		 * Before ICS, switch back to the old mobile counting interface.
		 */
		if (context.onAndroidPreIcs()) {
			// On this branch super is not called, so the default device's 0.38.0 step does not run
			// before ICS.
			SettingsMgr sm = SettingsMgr.getInstance(context.context);
			sm.setUseOldMobileCountingInterface(true);
		} else {
			super.upgradeTo0_38_0(context);
		}
	}
}
