/*
 * AppUsage subclass passing -100 to its parent and carrying an optional UsageState.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

final class SpecialApp extends AppUsage {

    UsageState state = null;

    public SpecialApp(long uid, String pkg, String name) {
        super(uid, -100, pkg, name);
    }
}
