/*
 * Device entry for two Captivate Glide model patterns that keeps DefaultDevice behaviour but asks
 * AppUsageManager for app usage support instead of returning false.
 */
package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;

/**
 * Samsung Captivate Glide specific device.
 *
 */
public final class SamsungCaptivateGlideDevice extends DefaultDevice {
	public SamsungCaptivateGlideDevice() {
		super(new String[] { "SAMSUNG-SGH-I927*", "SGH-i927*" }, "Samsung Captivate Glide");
	}
	@Override
	public final boolean isAppUsageSupported() {
		return AppUsageManager.isSupported();
	}
}
