/*
 * Zeroes an AppUsage's weekly sent and received totals, supplying that per-entry step to Resetter
 * through resetEntry.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

final class WeeklyResetter extends Resetter
{
    final AppUsageManager owner;

    WeeklyResetter(AppUsageManager owner, NetworkType networkType) {
        super(owner, networkType);
        this.owner = owner;
    }

    /**
     * Resets the weekly counters.
     */
    @Override
    final void resetEntry(AppUsage usage) {
        // Roaming and quota counters stay untouched by this resetter.
        usage.txWeek = 0L;
        usage.rxWeek = 0L;
    }
}
