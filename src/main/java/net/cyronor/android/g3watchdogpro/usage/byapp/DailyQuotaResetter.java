package net.cyronor.android.g3watchdogpro.usage.byapp;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.UsageCounters;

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
        UsageCounters quota = usage.quota;
        // quota and usage.quota are the same object, so both writes reset the daily rx/tx quota of
        // this usage.
        usage.quota.txDaily = 0L;
        quota.rxDaily = 0L;
    }
}
