/*
 * Zeroes the monthly sent and received counters in an AppUsage's quota record, supplying that
 * per-entry step to Resetter through resetEntry.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;

final class MonthlyQuotaResetter extends Resetter
{
    final AppUsageManager owner;

    MonthlyQuotaResetter(AppUsageManager owner, NetworkType networkType) {
        super(owner, networkType);
        this.owner = owner;
    }

    /**
     * Resets the monthly quota counters.
     */
    @Override
    final void resetEntry(AppUsage usage) {
        // The local alias and usage.quota name the same WifiUsage, and a null quota fails on the
        // first write.
        WifiUsage quota = usage.quota;
        usage.quota.txMonth = 0L;
        quota.rxMonth = 0L;
    }
}
