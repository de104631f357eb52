/*
 * Zeroes the rxPlan and txPlan counters of an AppUsage entry's WifiUsage quota through its
 * Resetter resetEntry override.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;

/**
 * Resets the per-application quota counters.
 */
/* package */final class ByAppResetStatsC extends Resetter
{

	ByAppResetStatsC(AppUsageManager owner, NetworkType networkType)
	{
		super(owner, networkType);
		this.owner = owner;
	}


	@Override
	final void resetEntry(AppUsage entry)
	{
		// Fields of the quota object change; the entry's own plan counters stay.
		WifiUsage quota = entry.quota;
		quota.rxPlan = quota.txPlan = 0L;
	}


	final AppUsageManager owner;
}
