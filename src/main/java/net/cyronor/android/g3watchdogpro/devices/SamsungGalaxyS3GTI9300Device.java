/*
 * GT-I9300 entry that treats ICS specially for Wi-Fi and data, and on reset stores which counting
 * interface to use according to the API level.
 */
package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

/**
 * Samsung Galaxy S3/GT-i9300 specific device.
 *
 */
public final class SamsungGalaxyS3GTI9300Device extends SamsungGalaxyS3Device {
	public SamsungGalaxyS3GTI9300Device() {
		super(new String[]{ "GT-I9300", "GT-I9300*" }, "Samsung Galaxy S3 GT-I9300");
	}

	@Override
	public final boolean isWifiDisabled(final DeviceContext2 deviceContext) {
		// isIcs matches API level 14 only, so API 15 already falls back to the default, which
		// reports Wi-Fi as disabled.
		return deviceContext.isIcs() ? false : super.isWifiDisabled(deviceContext);
	}

	@Override
	public final boolean isDataConnectionAllowed(final DeviceContext2 deviceContext) {
		return deviceContext.isIcs() ? true : super.isDataConnectionAllowed(deviceContext);
	}
	/**
	 * Jelly Bean or later clears the old-interface setting, exactly API 14 sets it, and other
	 * levels reach the inherited no-op. For example, API 14 sets true, API 15 changes nothing and
	 * API 16 sets false.
	 */
	@Override
	public final void onReset(final DeviceContext2 deviceContext) {
		final SettingsManager settingsManager = SettingsManager.getInstance(deviceContext.context);

		if (deviceContext.isJellyBeanOrLater()) {
			// Use "new" interface
			settingsManager.setUseOldCountingInterface(false);
		} else if (deviceContext.isIcs()) {
			// Use old interface
			settingsManager.setUseOldCountingInterface(true);
		} else {
			super.onReset(deviceContext);
		}
	}
}
