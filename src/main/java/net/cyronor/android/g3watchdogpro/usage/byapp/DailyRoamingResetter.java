/*
 * Clears an AppUsage's daily roaming sent and received totals, supplying that per-entry step to
 * Resetter through resetEntry.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

final class DailyRoamingResetter extends Resetter
{
    final AppUsageManager owner;

    DailyRoamingResetter(AppUsageManager owner, NetworkType networkType) {
        super(owner, networkType);
        this.owner = owner;
    }

    /**
     * Resets the daily roaming counters.
     */
    @Override
    final void resetEntry(AppUsage usage) {
        // Only the daily roaming fields change; the weekly and monthly roaming counters keep their
        // values.
        usage.txRoamingDay = 0L;
        usage.rxRoamingDay = 0L;
    }
}
