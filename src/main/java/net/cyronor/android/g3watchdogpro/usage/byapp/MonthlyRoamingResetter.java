/*
 * Clears an AppUsage's monthly roaming sent and received totals, supplying that per-entry step to
 * Resetter through resetEntry.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

final class MonthlyRoamingResetter extends Resetter
{
    final AppUsageManager owner;

    MonthlyRoamingResetter(AppUsageManager owner, NetworkType networkType) {
        super(owner, networkType);
        this.owner = owner;
    }

    /**
     * Resets the monthly roaming counters.
     */
    @Override
    final void resetEntry(AppUsage usage) {
        // Only the monthly roaming fields change; the daily and weekly roaming counters keep their
        // values.
        usage.txRoamingMonth = 0L;
        usage.rxRoamingMonth = 0L;
    }
}
