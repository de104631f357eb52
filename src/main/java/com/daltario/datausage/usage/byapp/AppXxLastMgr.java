/*
 * Keeps the last known rx/tx traffic numbers of each app, keyed by uid, as read from a per-app
 * stats source. The constructor seeds one entry for every installed app and then registers as an
 * install listener, so entries are re-read when an app registers and dropped when it unregisters.
 * Callers read entries with getXxLastForApp and overwrite them in place with setXxLastForApp; a
 * uid that was never initialized has no entry.
 */
package com.daltario.datausage.usage.byapp;

import android.util.SparseArray;

import com.daltario.datausage.net.UsageByAppStatsSource;

public class AppXxLastMgr implements InstalledAppsMgr.AppInstallListener {

    private static final String LOG_TAG = "3gw.AppXxLastMgr";

    //------------------------------------------------------------------------------------------
    // Instance variables.
    //------------------------------------------------------------------------------------------

    private InstalledAppsMgr installedAppsMgr;
    private UsageByAppStatsSource ubaStatsSource;
    /**
     * A uid is absent here if it was never initialized or was deleted on unregistration; lookups
     * then return null.
     */
    private SparseArray<AppXxLast> map;

    //------------------------------------------------------------------------------------------
    // Public methods.
    //------------------------------------------------------------------------------------------

    public AppXxLastMgr(InstalledAppsMgr installedAppsMgr, UsageByAppStatsSource ubaStatsSource) {

        this.installedAppsMgr = installedAppsMgr;
        this.ubaStatsSource = ubaStatsSource;
        // Capacity is the installed-app count plus 10 spare slots; it is only a sizing hint, since
        // SparseArray grows as needed.
        this.map = new SparseArray<>(installedAppsMgr.getInstalledAppsList().size() + 10 /* just in case... */);

        initAppXxLastForAllApps();
        installedAppsMgr.registerListener(this, true);
    }

    public void initAppXxLastForAllApps() {

        for (InstalledAppsMgr.AppDesc appDesc : installedAppsMgr.getInstalledAppsList()) {
            initAppXxLast(appDesc.uid);
        }
    }

    public void initAppXxLast(int uid) {
        // Replaces any existing entry, so a re-registered app restarts from the source's current
        // numbers.
        map.put(uid, getXxLastFromUbaStatsSource(uid));
    }

    public AppXxLast getXxLastForApp(int uid) {
        return (map.get(uid));
    }

    //------------------------------------------------------------------------------------------
    // Private methods.
    //------------------------------------------------------------------------------------------

    private AppXxLast getXxLastFromUbaStatsSource(int uid) {

        long[] appXxLastNs = null;
        // -1 marks unknown counts. For example, uid 0 skips the source and yields AppXxLast(-1,
        // -1), as does a null result from the source.
        long lastAppRxBytes = -1;
        long lastAppTxBytes = -1;

        if (uid > 0) {
            appXxLastNs = ubaStatsSource.getTrafficNumbersForApp(uid);
        }
        if (appXxLastNs != null) {
            // The source's array holds rx at index 0 and tx at index 1.
            lastAppRxBytes = appXxLastNs[0];
            lastAppTxBytes = appXxLastNs[1];
        }

        return (new AppXxLast(lastAppRxBytes, lastAppTxBytes));
    }

    public boolean setXxLastForApp(int uid, long lastAppRxBytes, long lastAppTxBytes) {

        boolean ok = true;

        AppXxLastMgr.AppXxLast appXxLast = getXxLastForApp(uid);
        // No entry is created for an unknown uid; it must be initialized first, or the call
        // returns false.
        if (appXxLast == null) {
            ok = false;
        }
        else {
            // This mutates the shared instance, so references already returned by getXxLastForApp
            // see the new values.
            appXxLast.rx = lastAppRxBytes;
            appXxLast.tx = lastAppTxBytes;
        }

        return (ok);
    }

    //------------------------------------------------------------------------------------------
    // InstalledAppsMgr.AppInstallListener implementation.
    //------------------------------------------------------------------------------------------

    @Override
    public void onAppRegistered(InstalledAppsMgr.AppDesc appDesc, boolean isNew, boolean alreadyInList) {
        initAppXxLast(appDesc.uid);
    }

    @Override
    public void onAppUnregistered(int uid) {
        map.delete(uid);
    }

    //------------------------------------------------------------------------------------------
    // Public static classes.
    //------------------------------------------------------------------------------------------

    /** Last known rx/tx traffic numbers for an app. */
    public static class AppXxLast {

        public long rx;  // TODO should rather be private...
        public long tx;  // TODO should rather be private...

        AppXxLast(long rx, long tx) {
            this.rx = rx;
            this.tx = tx;
        }
    }
}
