package com.daltario.datausage.device;

public class SamsungGalaxyS5_SMG900F extends SamsungGalaxyS5 {
	/**
	 * This inherits the SM-G900V rmnet1 rule, which never matches this model string.
	 */
	public SamsungGalaxyS5_SMG900F() {
		super(new String[] {
			"SM-G900F",
		}, "Samsung Galaxy S5 (SM-G900F variant)");
	}

	protected SamsungGalaxyS5_SMG900F(String[] modelList, String displayName) {
		super(modelList, displayName);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext context) {
		if (context.onAndroidLollipopOrNewer()) {
			/**
			 * Unlike the other S5 variants, this one keeps the new interface on Lollipop.
			 */
			return false;
		}
		// Before Lollipop, this falls through SamsungGalaxyS5 to the DefaultDevice default.
		return super.getDefaultUseOldMobileCountingInterface(context);
	}
}
