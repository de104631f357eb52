/*
 * Note 4 entry that allows data from Lollipop on and picks "rmnet_data0" as the mobile interface
 * on KitKat, or on KitKat Watch and later for SM-N910F models. All other cases fall back to
 * DefaultDevice.
 */
package net.cyronor.android.g3watchdogpro.devices;

import android.os.Build;

/**
 * Samsung Galaxy Note 4 specific device.
 *
 */
public final class SamsungGalaxyNote4Device extends DefaultDevice {

	public SamsungGalaxyNote4Device() {
		super(new String[]{ "SM-N910F", "SM-N910C", "SM-N910*" }, "Samsung Galaxy Note 4");
	}

	@Override
	public final boolean isWifiDisabled(final DeviceContext2 deviceContext) {
		// Delegates unchanged, so Wi-Fi is always reported as disabled.
		return super.isWifiDisabled(deviceContext);
	}

	@Override
	public final boolean isDataConnectionAllowed(final DeviceContext2 deviceContext) {
		return deviceContext.isLollipopOrLater() ? true : super.isDataConnectionAllowed(deviceContext);
	}

	@Override
	public final String getMobileInterface(final DeviceContext2 deviceContext) {
		// 1) Any Note 4 on KitKat
		if (deviceContext.apiLevel == Build.VERSION_CODES.KITKAT) {
			return "rmnet_data0";
		}
		// 2) SM-N910F on API level 20 and later
		final boolean lollipopOrLaterWithN910F = (deviceContext.apiLevel >= Build.VERSION_CODES.KITKAT_WATCH &&
			Build.MODEL != null && Build.MODEL.startsWith("SM-N910F"));
		// Build.MODEL is read at call time, not taken from the registered model list. For example,
		// an SM-N910C on API 21 skips both branches and uses the NetInterfaces lookup.
		if (lollipopOrLaterWithN910F) {
			return "rmnet_data0";
		}

		return super.getMobileInterface(deviceContext);
	}
}
