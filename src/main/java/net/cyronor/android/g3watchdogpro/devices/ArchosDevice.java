/*
 * Device entry for the "archos 101G9" model that keeps every DefaultDevice behaviour except app
 * usage support, which it asks AppUsageManager for.
 */
package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;

/**
 * Archos Device (101...).
 */
public final class ArchosDevice extends DefaultDevice {

	public ArchosDevice() {
		super(new String[]{ "archos 101G9" }, "Archos 101G9");
	}

	@Override
	public final boolean isAppUsageSupported() {
		return AppUsageManager.isSupported();
	}

}
