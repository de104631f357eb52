package net.cyronor.android.g3watchdogpro.usage.byapp;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

/**
 * Zeroes each entry's daily local counters; Resetter.reset then resets the per-type counters.
 */
final class ZeroUsageResetter extends Resetter {

    final AppUsageManager usage;

    ZeroUsageResetter(AppUsageManager usage, NetworkType usageType) {
        super(usage, usageType);
        this.usage = usage;
    }

    @Override
    final void resetEntry(AppUsage u) {
        u.txDay = 0L;
        u.rxDay = 0L;
    }
}
