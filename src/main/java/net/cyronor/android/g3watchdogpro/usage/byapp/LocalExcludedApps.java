/*
 * Process-wide singleton ExcludedAppsManager for the LOCAL network type, persisting its package
 * list under the ruleLocalExcludeApps key with an empty default.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.content.Context;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

public final class LocalExcludedApps extends ExcludedAppsManager {

    private static LocalExcludedApps instance = null;

    /**
     * The first caller's AppUsageManager is kept; later calls return the same instance and ignore
     * their arguments.
     */
    synchronized public static LocalExcludedApps getInstance(
        Context context, AppUsageManager usage)
    {
        if (instance == null)
            instance = new LocalExcludedApps(context, usage);
        return instance;
    }

    private LocalExcludedApps(Context context, AppUsageManager usage) {
        // Passing the application context keeps the long-lived singleton from holding an activity.
        super(context.getApplicationContext(), NetworkType.LOCAL,
            "ruleLocalExcludeApps", "", usage);
    }
}
