/*
 * GT-I9300 profile built on a generic S3 profile. On ICS alone, TrafficStats are off and the old
 * mobile counting interface is the default; every other release defers to the parent. Its 0.38.8
 * upgrade step stores the matching choice in settings.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

public class SamsungGalaxyS3I9300 extends SamsungGalaxyS3 {
	public SamsungGalaxyS3I9300() {
		super(new String[] {
				"GT-I9300",
				"GT-I9300*",
		}, "Samsung Galaxy S3 GT-I9300");
	}

	protected SamsungGalaxyS3I9300(String[] modelList, String displayName) {
		super(modelList, displayName);
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext context) {
		if (context.onAndroidIcs()) {
			return false;
		}
		return super.useTrafficStatsFunctions(context);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext context) {
		if (context.onAndroidIcs()) {
			return true;
		}
		return super.getDefaultUseOldMobileCountingInterface(context);
	}

	@Override
	public void upgradeTo0_38_8(DeviceContext context) {
		/**
		 * Jelly Bean and newer use the new mobile counting interface,
		 * ICS uses the old one.
		 */
		SettingsMgr sm = SettingsMgr.getInstance(context.context);
		// Jelly Bean or newer stores false and ICS stores true. Only releases older than ICS reach
		// the parent's 0.38.8 step, so that step can never overwrite either of the values written
		// here.
		if (context.onAndroidJellyBeanOrNewer()) {
			sm.setUseOldMobileCountingInterface(false);
		} else if (context.onAndroidIcs()) {
			sm.setUseOldMobileCountingInterface(true);
		} else {
			super.upgradeTo0_38_8(context);
		}
	}
}
