package net.cyronor.android.g3watchdogpro.usage.byapp;

import java.util.Comparator;

/**
 * A {@link Comparator} that sorts {@link AppUsage} objects first by
 * decreasing total usage, and then by label text.
 *
 */
final class ByUsageComparator implements Comparator
{
    final AppUsageManager owner;

    ByUsageComparator(AppUsageManager owner) {
        this.owner = owner;
    }

    @Override
    public final int compare(Object first, Object second) {
        AppUsage usage1 = (AppUsage) first;
        AppUsage usage2 = (AppUsage) second;

        // Reads the owner's current period and usage type on every comparison, so changing them
        // during a sort makes the ordering inconsistent.
        long usage1Value = usage1.getTotal(owner.periodType, owner.usageType);
        // usage2 minus usage1 sorts in decreasing order: with 100 and 300 the difference is 200,
        // so usage1 goes after usage2.
        long diff = usage2.getTotal(owner.periodType, owner.usageType) - usage1Value;
        if (diff == 0)
            return owner.byNameComparator.compare(usage1, usage2);
        // Only the sign is returned, since casting a long difference to int could truncate it or
        // flip its sign.
        return diff > 0 ? 1 : -1;
    }
}
