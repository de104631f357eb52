/*
 * Zeroes the daily sent and received counters in an AppUsage's quota record, supplying that
 * per-entry step to Resetter through resetEntry.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;

final class DailyQuotaResetter extends Resetter
{
    final AppUsageManager owner;

    DailyQuotaResetter(AppUsageManager owner, NetworkType networkType) {
        super(owner, networkType);
        this.owner = owner;
    }

    /**
     * Resets the daily quota counters.
     */
    @Override
    final void resetEntry(AppUsage usage) {
        // Both writes reach this one WifiUsage, and a null quota fails on the first write.
        WifiUsage quota = usage.quota;
        usage.quota.txDay = 0L;
        quota.rxDay = 0L;
    }
}
