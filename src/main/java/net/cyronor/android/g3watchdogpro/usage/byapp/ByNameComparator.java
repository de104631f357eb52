package net.cyronor.android.g3watchdogpro.usage.byapp;

import java.util.Comparator;

/**
 * A {@link Comparator} that sorts {@link AppUsage} objects by label text,
 * ignoring case.
 *
 */
final class ByNameComparator implements Comparator
{
    final AppUsageManager owner;

    ByNameComparator(AppUsageManager owner) {
        this.owner = owner;
    }

    @Override
    public final int compare(Object first, Object second)
    {
        AppUsage usage1 = (AppUsage) first;
        AppUsage usage2 = (AppUsage) second;
        // Labels differing only in case compare equal, so "Foo" vs "foo" gives 0. A null labelText
        // throws, though readUsageFromCursor never yields one.
        return usage1.labelText.compareToIgnoreCase(
                usage2.labelText);
    }
}
