/*
 * Zeroes an AppUsage's monthly sent and received totals, supplying that per-entry step to Resetter
 * through resetEntry.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

final class MonthlyResetter extends Resetter
{
    final AppUsageManager owner;

    MonthlyResetter(AppUsageManager owner, NetworkType networkType) {
        super(owner, networkType);
        this.owner = owner;
    }

    /**
     * Resets the monthly counters.
     */
    @Override
    final void resetEntry(AppUsage usage) {
        // Roaming and quota counters stay untouched by this resetter.
        usage.txMonth = 0L;
        usage.rxMonth = 0L;
    }
}
