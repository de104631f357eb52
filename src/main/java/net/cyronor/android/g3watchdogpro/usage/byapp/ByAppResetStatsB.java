/*
 * Zeroes one AppUsage entry's txRoamingPlan and rxRoamingPlan counters through its Resetter
 * resetEntry override.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

/**
 * Resets the per-application roaming plan counters.
 */
/* package */final class ByAppResetStatsB extends Resetter
{

	ByAppResetStatsB(AppUsageManager owner, NetworkType networkType)
	{
		super(owner, networkType);
		this.owner = owner;
	}


	@Override
	final void resetEntry(AppUsage entry)
	{
		// Only the roaming plan counters change; txPlan, rxPlan and quota stay.
		entry.txRoamingPlan = entry.rxRoamingPlan = 0L;
	}


	final AppUsageManager owner;
}
