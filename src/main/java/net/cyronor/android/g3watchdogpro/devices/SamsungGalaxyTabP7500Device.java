/*
 * Galaxy Tab 10.1 entry for three P750x patterns that keeps the generic Samsung interface rule and
 * delegates app usage support to AppUsageManager.
 */
package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;

/** Samsung Galaxy Tab P7500 specific device
 *
 * model : GT-P7500 (10.1)
 */
public final class SamsungGalaxyTabP7500Device extends SamsungGalaxyGenericDevice {
	public SamsungGalaxyTabP7500Device() {
		super(new String[]{ "GT-P7500", "GT-P7501", "GT-P750*" }, "Samsung Galaxy Tab 10.1");
	}

	@Override
	public final boolean isAppUsageSupported() {
		return AppUsageManager.isSupported();
	}
}
