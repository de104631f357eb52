/*
 * Clears an AppUsage's weekly roaming sent and received totals, supplying that per-entry step to
 * Resetter through resetEntry.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

final class WeeklyRoamingResetter extends Resetter
{
    final AppUsageManager owner;

    WeeklyRoamingResetter(AppUsageManager owner, NetworkType networkType) {
        super(owner, networkType);
        this.owner = owner;
    }

    /**
     * Resets the weekly roaming counters.
     */
    @Override
    final void resetEntry(AppUsage usage) {
        // Only the weekly roaming fields change; the daily and monthly roaming counters keep their
        // values.
        usage.txRoamingWeek = 0L;
        usage.rxRoamingWeek = 0L;
    }
}
