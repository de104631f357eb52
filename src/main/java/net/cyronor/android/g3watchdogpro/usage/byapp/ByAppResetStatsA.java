/*
 * Zeroes one AppUsage entry's txPlan and rxPlan counters through its Resetter resetEntry override.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

/**
 * Resets the per-application plan counters.
 */
/* package */final class ByAppResetStatsA extends Resetter
{

	ByAppResetStatsA(AppUsageManager owner, NetworkType networkType)
	{
		super(owner, networkType);
		this.owner = owner;
	}


	@Override
	final void resetEntry(AppUsage entry)
	{
		// Both plan counters go to zero; the roaming and quota counters stay.
		entry.txPlan = entry.rxPlan = 0L;
	}

	final AppUsageManager owner;
}
