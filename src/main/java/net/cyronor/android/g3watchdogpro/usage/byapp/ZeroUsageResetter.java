package net.cyronor.android.g3watchdogpro.usage.byapp;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

/**
 * Zeroes each entry's txCounter and rxCounter; Resetter.reset then resets the per-type counters.
 */
final class ZeroUsageResetter extends Resetter {

    final AppUsageManager usage;

    ZeroUsageResetter(AppUsageManager usage, NetworkType tt) {
        super(usage, tt);
        this.usage = usage;
    }

    @Override
    final void resetEntry(AppUsage u) {
        u.txCounter = 0L;
        u.rxCounter = 0L;
    }
}
