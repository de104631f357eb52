package net.cyronor.android.g3watchdogpro.net;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager of the available instances of UsageSource, ordered by preference.
 * <ul>
 * <li>Currently implemented as a singleton (static) instance
 * </ul>
 */
public final class UsageSourceManager {
    /**
     * The first Context passed to getInstance() decides the order of sources. Later calls ignore
     * their ctxt argument.
     */
    private static UsageSourceManager INSTANCE = null;
    /** Available sources, in order of preference. */
    public List<UsageSource> availableSources;
    /**
     * First available {@link UsageSource}, if any.
     */
    private UsageSource primarySource;
    private Map<String, UsageSource> sourcesByName;

    /**
     * Initializes singleton {@link #INSTANCE} if needed and returns it.
     */
    public static UsageSourceManager getInstance(Context ctxt) {
        if (INSTANCE == null) {
            INSTANCE = new UsageSourceManager(ctxt);
        }
        return INSTANCE;
    }
    
    /**
     * Builds the manager by choosing a preference order of sources depending on OS version
     * and device, and initializing this.{@link #availableSources}
     * and {@link #primarySource}.
     *
     * @param ctxt {@link Context} used to check for system features
     */
    private UsageSourceManager(Context ctxt)
    {
        this.sourcesByName = new HashMap<String, UsageSource>();
        // Only these two sources are registered. A preference name with no registered source is
        // skipped below.
        register(new TrafficStatsSource());
        register(new ProcUidStatsSource());
        String preferenceOrder[] = {
                TrafficStatsSource.NAME,
                "ProcUidStats",
                QtaguidStatsSource.NAME
        };

        // Select preference order - depending on OS version and device
        int ver = Build.VERSION.SDK_INT;
        String model = Build.MODEL;
        // /proc/uid_stat is preferred on API 18, on KitKat with the cyanogenmod system feature,
        // and on API 23 Nexus 5 and Nexus 6 models.
        if (((ver == Build.VERSION_CODES.JELLY_BEAN_MR2) ||
                (ver == Build.VERSION_CODES.KITKAT && ctxt.getPackageManager()
                        .hasSystemFeature("com.cyanogenmod.android")) ||
                (ver == Build.VERSION_CODES.M) &&
                        (model.startsWith("Nexus 6") ||
                                model.startsWith("Nexus 5")))) {
            preferenceOrder = new String[]{
                "ProcUidStats",
                TrafficStatsSource.NAME,
                QtaguidStatsSource.NAME
            };
        }

        this.availableSources = new ArrayList<UsageSource>();
        this.primarySource = null;
        UsageSource source;
        int len = preferenceOrder.length;
        for (int i = 0; i < len; i++)
        {
            source = sourcesByName.get(preferenceOrder[i]);
            // Unavailable sources are left out. availableSources keeps the preference order, and
            // primarySource is its first element.
            if ((source != null) && source.isAvailable())
            {
                if (this.primarySource == null)
                {
                    this.primarySource = source;
                }
                this.availableSources.add(source);
            }
        }
        // With no source, primarySource stays null and availableSources stays empty. Only a
        // warning is logged.
        if (this.primarySource == null)
        {
            if (Log.isLoggable("3gwp.UbaStatsSourceMgr", Log.WARN))
            {
                Log.w("3gwp.UbaStatsSourceMgr", "No (non NetworkStats) source of data usage by app available!");
            }
        }
    }

    /**
     * Convenience method to add the given instance to {@link #sourcesByName},
     * where {@link UsageSource#getName} is considered unique.
     *
     * @param source the source to register
     * @return {@link UsageSource} parameter, to allow a call like {@code register(new TrafficStatsSource());}
     */
    private UsageSource register(UsageSource source) {
        // A second source with the same name replaces the first.
        this.sourcesByName.put(source.getName(), source);
        return source;
    }
}
