package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageTracker;

/**
 * Archos Device (101...).
 */
public final class ArchosDevice extends DefaultDevice {

	public ArchosDevice() {
		super(new String[]{ "archos 101G9" }, "Samsung Repp");
	}

	@Override
	public final boolean isAppUsageSupported() {
		// App usage follows tracker availability rather than the default false.
		return AppUsageTracker.isAvailable();
	}

}
