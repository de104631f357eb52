package com.daltario.datausage.usage.byapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.net.AndroidNetworkStatsAdapter;
import com.daltario.datausage.net.NetHelper;
import com.daltario.datausage.usage.byapp.InstalledAppsMgr.AppDesc;
import com.daltario.datausage.util.TimeChangeDetector;
import com.daltario.datausage.util.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** Keeps, for each network type and each installed app, the last rx/tx values of the day
 * obtained from Android's NetworkStats. The values are stored persistently for the current day.
 * NetworkStats results are fetched for all apps at once and briefly cached, so that
 * subsequent calls for a given app are answered locally. */
@SuppressLint("UseSparseArrays")
@TargetApi(23)
public class AppXxLastNsDayMgr implements InstalledAppsMgr.AppInstallListener, TimeChangeDetector.Listener {
    private static final String TAG = "3gw." + AppXxLastNsDayMgr.class.getSimpleName();

    /**
     * Network types for which this object polls stats (0: mobile, 1: wifi, 6: wimax).
     */
    private static final int[] SUPPORTED_NETWORK_TYPES = new int[]{0, 1, 6};

    private static final long TRAFFIC_UNDETERMINED = -1;

    /** Last rx/tx values of the day for an app. */
    public static class AppXxLastNsDay {
        public long rx, tx;

        AppXxLastNsDay(long rx, long tx) {
            this.rx = rx;
            this.tx = tx;
        }
    }

    /** Value used when the last rx/tx of an app could not be determined. */
    public final static AppXxLastNsDay XX_LAST_UNDETERMINED = new AppXxLastNsDay(TRAFFIC_UNDETERMINED, TRAFFIC_UNDETERMINED);

    private static AppXxLastNsDayMgr singleton = null;

    private Context context;
    private InstalledAppsMgr installedAppsMgr;
    private AndroidNetworkStatsAdapter androidNetworkStatsAdapter;
    private AppUsageMapCache appUsageMapCache;
    private AppXxLastNsDayDao dao;

    /** Outer key is network type, inner key is app UID. */
    private Map<Integer, Map<Integer, AppXxLastNsDay>> map;

    /** Start-of-day date (ms) of the current map. Persistently stored. */
    private long mapDayDateMs;

    /** Creates the singleton on first call, returns it afterwards. */
    public static synchronized AppXxLastNsDayMgr createOrGetInstance(Context context, InstalledAppsMgr installedAppsMgr, TimeChangeDetector timeChangeDetector) {
        if (singleton == null)
            singleton = new AppXxLastNsDayMgr(context, installedAppsMgr, timeChangeDetector);
        return singleton;
    }

    /** Throws if the singleton has not been created yet. */
    public static synchronized AppXxLastNsDayMgr getInstance() {
        if (singleton == null)
            throw new G3WatchdogException(TAG, "Can't get AppXxLastNsDayMgr singleton:   not created yet.");
        return singleton;
    }

    private AppXxLastNsDayMgr(Context context, InstalledAppsMgr installedAppsMgr, TimeChangeDetector timeChangeDetector) {
        this.context = context.getApplicationContext();
        this.installedAppsMgr = installedAppsMgr;
        androidNetworkStatsAdapter = new AndroidNetworkStatsAdapter(context);
        appUsageMapCache = new AppUsageMapCache();
        dao = AppXxLastNsDayDao.createOrGetInstance(context);

        // Only the map stored under today's start-of-day time is loaded. With nothing stored for
        // today, the NetworkStats baseline is unknown, so all entries start undetermined and are
        // persisted at once.
        mapDayDateMs = Util.getStartOfDayDateMs(System.currentTimeMillis());
        map = dao.load(mapDayDateMs);
        if (map == null) {
            map = createMapInitToUndetermined();
            store();
        }

        // Listeners are registered only after the map is set, since their callbacks read and store
        // it.
        installedAppsMgr.registerListener(this, true);
        timeChangeDetector.registerTimeChangeListener(this);
    }

    /** Simply (re-)create the map of all applications, all network types, initialized to
     * {@link #XX_LAST_UNDETERMINED}. */
    public synchronized void initAllAppXxLastsToUndetermined() {
        map = createMapInitToUndetermined();
    }

    public synchronized void store() {
        dao.store(mapDayDateMs, map);
    }

    /** Re-initializes the entries of all apps on all network types. */
    public synchronized void initAppXxLastForAllApps(boolean needToSyncToStore) {
        if (needToSyncToStore) dao.startTransaction();
        try {
            // When NetworkStats can't be used, all entries are reset to undetermined rather than
            // left with earlier values.
            if (AndroidNetworkStatsAdapter.canCurrentlyBeUsedOnThisDevice(context))
                for (Integer networkType : map.keySet())
                    initAppXxLastForAllApps(networkType, needToSyncToStore);
            else
                initAllAppXxLastsToUndetermined();
        } catch (Throwable e) {
            // Any failure rolls back and returns without storing. The in-memory map keeps whatever
            // entries were reset before the failure.
            if (needToSyncToStore)
                dao.rollback();
            return;
        }

        if (needToSyncToStore) {
            store();
            dao.commit();
        }
    }

    /** Re-initializes the entries of all apps on the given network type. */
    public synchronized void initAppXxLastForAllApps(int networkType, boolean needToSyncToStore) {
        if (needToSyncToStore) dao.startTransaction();
        try {
            Map<Integer, AppXxLastNsDay> appRxTxMap = map.get(networkType);
            // Types absent from the map are skipped. Clearing first drops the entries of uids no
            // longer installed.
            if (appRxTxMap != null) {
                appRxTxMap.clear();
                for (AppDesc appDesc : installedAppsMgr.getInstalledAppsList())
                    initAppXxLast(appDesc.uid, networkType);
            }
        } catch (Throwable e) {
            if (needToSyncToStore) dao.rollback();  // abort transaction w/ rollback
            throw e;
        }

        if (needToSyncToStore) {
            store();
            dao.commit();
        }
    }

    /** Init the entries of this app, on all network types, to today's current Android count. */
    public synchronized void initAppXxLast(int uid) {
        for (int networkType : SUPPORTED_NETWORK_TYPES)
            initAppXxLast(uid, networkType);
    }

    /** Init the AppXxLastNsDay of this app to the value given by Android API. */
    public synchronized void initAppXxLast(int uid, int networkType) {
        Map<Integer, AppXxLastNsDay> appTraffics = map.get(networkType);
        if (appTraffics != null) {
            long[] todayTraffic = getTodayAppUsageFromNetworkStats(uid, networkType);
            // Undetermined entries all point to the shared XX_LAST_UNDETERMINED object.
            AppXxLastNsDay todayRxTx = todayTraffic != null ? new AppXxLastNsDay(todayTraffic[0], todayTraffic[1]) : XX_LAST_UNDETERMINED;
            appTraffics.put(uid, todayRxTx);
        }
    }

    /** Returns null if the network type is not supported. */
    public synchronized AppXxLastNsDay getXxLastForApp(int uid, int networkType) {
        AppXxLastNsDay result;
        Map<Integer, AppXxLastNsDay> appTraffics = map.get(networkType);
        if (appTraffics == null) {
            result = null;
        } else {
            result = appTraffics.get(uid);
            // An installed uid without an entry is initialized and stored on the spot, as a fresh
            // install. Unknown uids still return null.
            if (result == null) {
                // maybe the app was recently installed, let's create it
                AppDesc appDesc = installedAppsMgr.getAppDescForUid(uid);
                if (appDesc != null) {
                    onAppRegistered(appDesc, false, false);
                    result = appTraffics.get(uid);
                }
            }
        }

        return result;
    }

    /**
     * @param uid         The app uid.
     * @param networkType The network type.
     * @param rx          The rx value to set.
     * @param tx          The tx value to set.
     */
    public synchronized void setXxLastForApp(int uid, int networkType, long rx, long tx) {
        Map<Integer, AppXxLastNsDay> appTraffics = map.get(networkType);
        // Unsupported network types are ignored. The new value is persisted only on the next
        // store().
        if (appTraffics != null)
            appTraffics.put(uid, new AppXxLastNsDay(rx, tx));
    }

    @Override
    public synchronized void onAppRegistered(AppDesc appDesc, boolean isUpdate, boolean isReplace) {
        // Only fresh installs are re-read from NetworkStats. Updates and replacements keep the
        // entries they already have.
        boolean isNew = !isUpdate && !isReplace;
        if (isNew) {
            initAppXxLast(appDesc.uid);
            store();
        }
    }

    @Override
    public synchronized void onAppUnregistered(int uid) {
        deleteAppXxLastForApp(uid);
        store();
    }

    /** This implementation re-creates the whole map in memory and stores it immediately. */
    @Override
    public synchronized void onTimeChanged(TimeChangeDetector.TimeChangeCause cause) {
        // After a clock change, values read before it can't be compared with later counts, so all
        // become undetermined.
        initAllAppXxLastsToUndetermined();
        store();
    }

    /** This implementation creates a new map in storage, and reset the current in-memory one. */
    @Override
    public synchronized void onDayChanged(Calendar previousDay, Calendar newDay) {
        Map<Integer, Map<Integer, AppXxLastNsDay>> newMap;
        // Going forward, a new day's NetworkStats counts start at 00:00, so zero is a known
        // baseline for every app. Going backward, earlier readings can't be matched to the
        // restored day, so every entry becomes undetermined. Equal days leave the map and storage
        // untouched.
        if (newDay.after(previousDay)) {        // day++  ==> reset map for all apps
            newMap = createMapInitToZero();
        } else if (newDay.before(previousDay)) { // day--  ==> reset map for all apps and mark undetermined
            newMap = createMapInitToUndetermined();
        } else {
            return; // day has not changed
        }
        final long newDayMs = newDay.getTimeInMillis();
        // The new day is written before other days are cleared, so its stored map exists before
        // older ones are removed. The in-memory map and its date switch only after both storage
        // calls return.
        dao.store(newDayMs, newMap);
        dao.clearExcept(newDayMs);
        map = newMap;
        mapDayDateMs = newDayMs;
    }

    private Map<Integer, Map<Integer, AppXxLastNsDay>> createMapInitToZero() {
        return createMap(0);
    }

    private Map<Integer, Map<Integer, AppXxLastNsDay>> createMapInitToUndetermined() {
        return createMap(TRAFFIC_UNDETERMINED);
    }

    /**
     * Every supported network type gets an entry for every installed app, each with rx = tx =
     * initialValue.
     */
    private Map<Integer, Map<Integer, AppXxLastNsDay>> createMap(long initialValue) {
        Map<Integer, Map<Integer, AppXxLastNsDay>> newMap = new HashMap<>();
        for (int networkType : SUPPORTED_NETWORK_TYPES) {
            Map<Integer, AppXxLastNsDay> appRxTxMap = new HashMap<>();
            for (AppDesc appDesc : installedAppsMgr.getInstalledAppsList())
                appRxTxMap.put(appDesc.uid, new AppXxLastNsDay(initialValue, initialValue));
            newMap.put(networkType, appRxTxMap);
        }
        return newMap;
    }

    /**
     * Like {@link AndroidNetworkStatsAdapter#getUsageByApp} except it retrieves usage since the beginning of today (00:00).
     *
     * @param uid         An Android app UID (special tethering UIDs accepted too).
     * @param networkType One of the supported network types.
     * @return A long[2] array with [0]:rx bytes, [1]:tx bytes; or null if not found.
     */
    private synchronized long[] getTodayAppUsageFromNetworkStats(int uid, int networkType) {
        long[] info = null;
        // Tethering UIDs give null while that interface isn't tethering. This method then returns
        // null and the entry becomes undetermined.
        Integer nsAppUid = getNsAppUid(uid, false);
        if (nsAppUid != null) {
            Map<Integer, long[]> appUsageMap = appUsageMapCache.get(networkType);
            // One NetworkStats query returns every app of a network type, and the result is reused
            // for 1000 ms. A loop initializing all apps therefore makes about one query per type
            // instead of one per app. The availability check runs only on a miss, so a cached map
            // can still answer after NetworkStats stops being usable.
            if (appUsageMap == null) {    // cache miss for this type => need to refresh it
                if (!AndroidNetworkStatsAdapter.canCurrentlyBeUsedOnThisDevice(context)) {
                    return null;
                }
                long currentTimeMs = System.currentTimeMillis();
                long startDayDateMs = Util.getStartOfDayDateMs(currentTimeMs);
                long endOfNetworkStatsQuestionDateMs = Math.min(currentTimeMs, Util.getEndOfDayDateMs(currentTimeMs));
                appUsageMap = androidNetworkStatsAdapter.getUsageByApp(networkType, startDayDateMs, endOfNetworkStatsQuestionDateMs);
                // A failed query is not cached, so the next call queries again. The cache
                // timestamp is the time taken before the query.
                if (appUsageMap == null) return null;
                appUsageMapCache.set(networkType, appUsageMap, currentTimeMs);
            }
            info = appUsageMap.get(nsAppUid);
        }

        return info;
    }

    /**
     * Return the nsAppUid (NetworkStats App UID) that will match the one fed by Android's NetworkStats API for a given app.
     * Different of 'uid' for the special tethering UIDs, which map to the shared tethering UID (-5).
     * @param uid App UID.
     * @param forceEnableTethering true to force tethering hotspot Android consumer returned, even if tethering is not used.
     * @return The application UID to feed to Android's NetworkStats API, or null.
     */
    public Integer getNsAppUid(int uid, boolean forceEnableTethering) {
        Integer nsAppUid;
        switch (uid) {
            case -105: // USB tethering
                nsAppUid = (forceEnableTethering || NetHelper.isTetheringViaUsb(context)) ?
                               -5      // shared tethering UID
                               : null;         // ignore traffic reported by Android while not tethering via this interface
                break;
            case -120: // Bluetooth tethering
                nsAppUid = (forceEnableTethering || NetHelper.isTetheringViaBluetooth(context)) ?
                               -5      // shared tethering UID
                               : null;         // ignore traffic reported by Android while not tethering via this interface
                break;
            case -110: // WiFi tethering
                nsAppUid = (forceEnableTethering || NetHelper.isTetheringViaWifi(context)) ?
                               -5      // shared tethering UID
                               : null;         // ignore traffic reported by Android while not tethering via this interface
                break;
            default:
                nsAppUid = uid;
        }
        return nsAppUid;
    }

    private synchronized void deleteAppXxLastForApp(int uid) {
        for (int networkType : SUPPORTED_NETWORK_TYPES)
            deleteAppXxLastForApp(uid, networkType);
    }

    private synchronized void deleteAppXxLastForApp(int uid, int networkType) {
        Map<Integer, AppXxLastNsDay> appTraffics = map.get(networkType);
        if (appTraffics != null) {
            appTraffics.remove(uid);
        }
    }

    private class AppUsageMapCache {
        class Entry {
            Map<Integer, long[]> map;
            long timestampMs;

            Entry(Map<Integer, long[]> map, long timestampMs) {
                this.map = map;
                this.timestampMs = timestampMs;
            }
        }

        /**
         * An entry answers for 1000 ms after its timestamp, then is dropped on the next read; only
         * a strictly later time expires it.
         */
        static final long EXPIRATION_DELAY_MS = 1000;

        Map<Integer, Entry> caches = new HashMap<>();  // key is a network type

        synchronized Map<Integer, long[]> get(int networkType) {
            Entry cache = caches.get(networkType);
            if (cache == null) return null;

            // detect and handle expiration
            if (System.currentTimeMillis() > cache.timestampMs + EXPIRATION_DELAY_MS) {
                invalidate(networkType);
                return null;
            }

            return cache.map;
        }

        synchronized void set(int networkType, Map<Integer, long[]> appUsageMap, long timestampMs) {
            caches.put(networkType, new Entry(appUsageMap, timestampMs));
        }

        synchronized void invalidate(int networkType) {
            caches.remove(networkType);
        }
    }
}
