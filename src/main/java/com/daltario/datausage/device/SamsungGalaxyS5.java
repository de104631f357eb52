/*
 * S5 profile whose TrafficStats choice is left to the default device and which defaults to the old
 * mobile counting interface from Lollipop on. The model list ends with the SM-G900* pattern, so
 * the SM-G900V case is told apart at run time from Build.MODEL.
 */
package com.daltario.datausage.device;

import android.os.Build;

public class SamsungGalaxyS5 extends DefaultDevice {
	public SamsungGalaxyS5() {
		super(new String[] {
				"SM-G900H",
				"SM-G900V",
				"SM-G900*",
		}, "Samsung Galaxy S5");
	}

	protected SamsungGalaxyS5(String[] modelList, String displayName) {
		super(modelList, displayName);
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext context) {
		return super.useTrafficStatsFunctions(context);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext context) {
		if (context.onAndroidLollipopOrNewer()) {
			return true;
		}
		return super.getDefaultUseOldMobileCountingInterface(context);
	}

	@Override
	public String getMobileNetworkInterfaceName(DeviceContext context) {
		/**
		 * The SM-G900V on Lollipop or newer uses rmnet1.
		 */
		if (context.onAndroidLollipopOrNewer() && Build.MODEL != null
				&& Build.MODEL.startsWith("SM-G900V")) {
			return "rmnet1";
		}
		// Reached by every other case, for example an SM-G900H on Lollipop or an SM-G900V before
		// Lollipop. A null Build.MODEL also ends here instead of throwing.
		return super.getMobileNetworkInterfaceName(context);
	}
}
