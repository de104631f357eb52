/*
 * Builds one process-wide list of per-app traffic sources that report themselves available, in
 * preference order, and picks the first as the preferred source. createOrGetInstance must run
 * before getInstance, which throws G3WatchdogException while no instance exists. TrafficStatsApi
 * normally leads the order. ProcUidStats leads on API 18, on API 19 with the CyanogenMod system
 * feature, and on API 23 models whose name starts with "Nexus 5" or "Nexus 6".
 */
package com.daltario.datausage.net;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.daltario.datausage.error.G3WatchdogException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsageByAppStatsSourceMgr {

    private static final String TAG = "3gw.UbaStatsSourceMgr";

    private static UsageByAppStatsSourceMgr singleton = null;

    private Map<String, UsageByAppStatsSource> sourceMap;
    private List<UsageByAppStatsSource> availableSourceList;
    private UsageByAppStatsSource preferredSource;


    public static UsageByAppStatsSourceMgr createOrGetInstance(Context context) {

        if (singleton == null) {
            singleton = new UsageByAppStatsSourceMgr(context);
        }

        return singleton;
    }


    public static synchronized UsageByAppStatsSourceMgr getInstance() {

        if (singleton == null) {
            throw new G3WatchdogException(TAG, "Can't get UsageByAppStatsSourceMgr singleton: not created yet.");
        }

        return singleton;
    }


    /**
     * Constructor
     */
    private UsageByAppStatsSourceMgr(Context context) {

        // Sources are keyed by their own getId() values, which the preference ids below are looked
        // up against.
        sourceMap = new HashMap<>();

        registerSource(new TrafficStatsApi(context));
        registerSource(new ProcUidStats());

        // source ids, in order of preference
        String[] sourcePreference = new String[] { TrafficStatsApi.ID, "ProcUidStats", XtQtaguidStats.ID };
        int apiLevel = Build.VERSION.SDK_INT;
        String device = Build.MODEL;

        if (apiLevel == 18 ||
            (apiLevel == 19 && context.getPackageManager().hasSystemFeature("com.cyanogenmod.android")) ||
            (apiLevel == 23 && (device.startsWith("Nexus 6") || device.startsWith("Nexus 5")))) {

            // on these platforms ProcUidStats is preferred over TrafficStats
            sourcePreference = new String[] { "ProcUidStats", TrafficStatsApi.ID, XtQtaguidStats.ID };
        }

        availableSourceList = new ArrayList<>();
        preferredSource = null;

        // Walks all three preference ids, skipping ids with no registered source or whose source
        // isn't available, so availableSourceList keeps preference order and preferredSource is
        // its first entry.
        for (int i = 0; i < 3; i++) {

            UsageByAppStatsSource statsSource = getSourceById(sourcePreference[i]);
            if (statsSource != null && statsSource.isAvailable()) {

                availableSourceList.add(statsSource);
                if (preferredSource == null) {
                    preferredSource = statsSource;
                }
            }
        }

        if (preferredSource == null && Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, "No (non NetworkStats) source of data usage by app available!");
        }

    }


    /**
     * False exactly when the list is empty, in which case getPreferredSource returns null.
     */
    public boolean hasAvailableSource() { return !availableSourceList.isEmpty(); }


    public List<UsageByAppStatsSource> getAvailableSources() { return availableSourceList; }


    public UsageByAppStatsSource getPreferredSource() { return preferredSource; }


    private UsageByAppStatsSource getSourceById(String id) { return sourceMap.get(id); }


    private UsageByAppStatsSource registerSource(UsageByAppStatsSource source) {

        // A source registered under an id already present replaces the earlier one.
        sourceMap.put(source.getId(), source);
        return source;
    }

}
