package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

/**
 * Keeps a per-SIM set of excluded apps, saved as a comma-separated package list under prefKey;
 * subclasses fix the key, default and usage type.
 */
public abstract class ExcludedAppsManager {

    protected final Context context;
    protected final AppUsageManager usageData;
    protected NetworkType usageType;        // App total usage type
    private SettingsDao settings;           // persistent settings
    // Preference key; value: comma-separated list of package names.
    private final String prefKey;
    private final String defaultValue;      // default setting value
    private Map apps;                       // package name -> AppUsage
    private String appList;                 // application list in pref value format

    public ExcludedAppsManager(Context context, NetworkType usageType, String prefKey,
            String defaultValue, AppUsageManager usageData)
    {
        this.context = context;
        this.usageType = usageType;
        this.prefKey = prefKey;
        this.defaultValue = defaultValue;
        this.usageData = usageData;
        settings = SettingsDao.getInstance(context);
        // Must run before any other method, since apps and appList stay null until load() sets
        // them.
        load();     // set members
    }

    synchronized private void putApp(AppUsage u) {
        apps.put(u.packageName, u);
        // The stored list is rebuilt from the map keys, so it holds no duplicates and drops
        // packages that load() skipped.
        appList = AppUtils.join(apps.keySet());
        save();                                 // update permanent setting
    }

    /**
     * Returns false and leaves the list unchanged when the package has no usage entry; re-adding a
     * package replaces its entry and rewrites the setting.
     */
    public synchronized final boolean includeApp(String packageName) {
        AppUsage u = usageData.findAppByPackage(packageName);
        if (u == null)
            return false;       // app pkg not found in usage tbl
        putApp(u);
        return true;
    }

    /**
     * Returns the removed entry, or null if the package was not excluded; the setting is rewritten
     * only when something was removed.
     */
    public synchronized final AppUsage removeApp(String packageName) {
        AppUsage app = (AppUsage) apps.remove(packageName);
        if (app != null)
        {
            appList = AppUtils.join(apps.keySet());
            save();     // update permanent setting
            if (Log.isLoggable("3gwp.AppExcludeMgr", Log.DEBUG))
                Log.d("3gwp.AppExcludeMgr", String.format("removed excluded app '%s'", packageName));
        }
        return app;
    }

    public final boolean hasApps() {
        return !apps.isEmpty();
    }

    /**
     * Returns preference setting value (CSV) in human-readable format (app names).
     */
    synchronized public final String getAppNames() {
        List<String> labels = new ArrayList();
        for (AppUsage u : (Collection<AppUsage>) apps.values())
            labels.add(u.getPrimaryLabel());
        Collections.sort(labels);           // sort by app name
        return AppUtils.join(labels, ", ");
    }

    /**
     * Returns true if the app is excluded.
     */
    public final boolean isExcluded(String packageName) {
        return apps.containsKey(packageName);
    }

    /**
     * Returns {sum of rxCurrent, sum of rxPrevious} for usageType over the excluded apps; a
     * package no longer found adds zero.
     */
    public synchronized final long[] getTotals() {
        long[] total = new long[]{0, 0};
        for (String pkg : (Set<String>) apps.keySet())
        {
            // Looked up again rather than read from the map, so totals follow the current usage
            // table.
            AppUsage u = usageData.findAppByPackage(pkg);
            if (u != null)
            {
                UsageTally su = u.getUsage(usageType);
                total[0] += su.rxCurrent;
                total[1] += su.rxPrevious;
            }
        }
        return total;
    }

    /**
     * Read-in app names from setting.
     * Side-effect: registers only truly monitored packages, eliminating those possibly
     * removed later.
     */
    public synchronized final void load() {
        // The setting is keyed by the current SIM's IMSI, so each SIM has its own list.
        long simId = SimCardHelper2.getImsi(context);
        appList = settings.get(simId, prefKey, defaultValue);
        apps = new HashMap();
        // Splitting "com.a, com.b" gives "com.a" and " com.b"; the trim below strips the leading
        // space.
        String[] list = appList.split(",");
        if (list.length > 0)
        {
            for (String packageName : list)   // trim() needed
            {
                packageName = packageName.trim();
                // Unknown packages are left out of the map but stay in appList until the next add
                // or remove rewrites it.
                AppUsage u = usageData.findAppByPackage(packageName);
                if (u != null)
                    apps.put(packageName, u);   // care only truly monitored apps
            }
        }
    }

    /**
     * Called only from synchronized methods, after appList has been rebuilt from apps.
     */
    private void save() {
        long simId = SimCardHelper2.getImsi(context);
        settings.put(simId, prefKey, appList);
    }
}
