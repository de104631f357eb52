package com.daltario.datausage.device;

import android.os.Build;

/**
 * Note 4 profile whose TrafficStats choice is left to the default device and which defaults to the
 * old mobile counting interface from Lollipop on. The mobile interface is picked by API level and,
 * above level 19, by the exact model reported in Build.MODEL.
 */
public class SamsungGalaxyNote4 extends DefaultDevice {
	public SamsungGalaxyNote4() {
		super(new String[] {
				"SM-N910F",
				"SM-N910C",
				"SM-N910*",
		}, "Samsung Galaxy Note 4");
	}

	protected SamsungGalaxyNote4(String[] modelList, String displayName) {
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

	/**
	 * The reported interface name depends on Android API level
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext context) {
		// Every matched model gets rmnet_data0 on API 19. For example, an SM-N910C on API 21 fails
		// both checks and gets the default name. The null test on Build.MODEL keeps an unset model
		// from throwing and sends it to the default instead.
		if (context.apiLevel == 19) return "rmnet_data0";

		/* From API 20 on, only the SM-N910F uses rmnet_data0 */
		if (context.apiLevel >= 20 && Build.MODEL != null
				&& Build.MODEL.startsWith("SM-N910F"))
			return "rmnet_data0";

		return super.getMobileNetworkInterfaceName(context);
	}
}
