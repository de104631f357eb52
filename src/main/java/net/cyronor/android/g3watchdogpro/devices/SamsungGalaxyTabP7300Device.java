/*
 * Galaxy Tab 10.1 entry for four model patterns that keeps the generic Samsung mobile interface
 * rule and asks AppUsageManager for app usage support instead of returning false.
 */
package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;

/** Samsung Galaxy Tab P7300 specific device
 *
 * models
 * - GT-P7300
 * - GT-P7310
 * - SGH-I957
 *
 */
public final class SamsungGalaxyTabP7300Device extends SamsungGalaxyGenericDevice {

	public SamsungGalaxyTabP7300Device() {
		super(new String[]{ "GT-P7300", "GT-P7310", "GT-P7300*", "SGH-I957" }, "Samsung Galaxy Tab 10.1");
	}

	@Override
	public final boolean isAppUsageSupported() {
		return AppUsageManager.isSupported();
	}
}
