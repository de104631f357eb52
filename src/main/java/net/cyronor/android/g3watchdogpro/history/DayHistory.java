/*
 * Sets up UsageHistory for the DAY period by passing six fixed string keys to the parent
 * constructor, and reports "day" as its label for every network type.
 */
package net.cyronor.android.g3watchdogpro.history;

import android.content.Context;

import net.cyronor.android.g3watchdogpro.usage.Usage;

public final class DayHistory extends UsageHistory {

    private static final Usage.Period PERIOD = Usage.Period.DAY;

    public DayHistory(Context ctx) {
        super(ctx, PERIOD, "rxDay", "txDay", "rxRoamingDay", "txRoamingDay", "rxDay", "txDay");
    }

    @Override
    public String getPeriodLabel(Usage.NetworkType usageType) {
        return "day";
    }
}
