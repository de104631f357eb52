package com.daltario.datausage.usage.byapp;

import android.content.Context;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.net.NetworkMonitor;
import com.daltario.datausage.report.AppDataUsageListener;
import com.daltario.datausage.report.AppUsageUpdater;
import com.daltario.datausage.usage.UsageCounters;
import com.daltario.datausage.usage.UsageCounters.UsageType;

import java.util.List;

/**
 * The Real-Time-Traffic (RTT) app usage updater.
 * It listens to {@link AppUsageUpdater} callbacks and keeps one per-app usage log per usage type.
 * For each update, a sample is added to the log of every usage type, so that all logs
 * relate to the very same periods.
 */
public class RttAppUsageUpdater implements AppDataUsageListener {
    private static final String TAG = "3gw." + RttAppUsageUpdater.class.getSimpleName();

    private static RttAppUsageUpdater singleton = null;

    private int g3wUid;
    private AppUsageLog[] appUsageLogs;
    private AppUsageUpdater appUsageUpdater;
    private AppUsageLog.LogSample sample;

    /** Creates the singleton on first call, returns it afterwards. */
    public static synchronized RttAppUsageUpdater createOrGetInstance(Context context) {
        if (singleton == null)
            singleton = new RttAppUsageUpdater(context);
        return singleton;
    }

    /** Throws if the singleton has not been created yet. */
    public static synchronized RttAppUsageUpdater getInstance() {
        if (singleton == null)
            throw new G3WatchdogException(TAG, "Can't get RttAppUsageUpdater singleton: not created yet.");
        return singleton;
    }


    private RttAppUsageUpdater(Context context) {
        // A throw here leaves the singleton null, so a later createOrGetInstance tries again.
        if (!AppUsageUpdater.isAppDataUsageCountingPotentiallyAvailableOnThisDevice(context))
            throw new G3WatchdogException(TAG, "Real Time Traffic monitoring is not available on your device");

        g3wUid = InstalledAppsMgr.createOrGetInstance(context).get3GWatchdogUid();
        // Logs are indexed by enum ordinal and named by enum name, so each UsageType value gets
        // exactly one log.
        appUsageLogs = new AppUsageLog[UsageCounters.UsageType.values().length];
        for (UsageCounters.UsageType usageType : UsageCounters.UsageType.values())
            appUsageLogs[usageType.ordinal()] = new AppUsageLog(context, usageType.name());
        appUsageUpdater = AppUsageUpdater.createOrGetInstance(context);
        appUsageUpdater.registerAppDataUsageListener(this);
    }

    /** Call it to reset the app usages report. */
    public synchronized void reset(UsageCounters.UsageType usageType) {
        clearAppUsageLog(usageType);
    }

    /** Removes the usage of an app from every sample of the log that contains it. */
    public synchronized void removeAppUsage(UsageCounters.UsageType usageType, int uid) {
        for (AppUsageLog.LogSample s : getAppUsageLogForUsageType(usageType).getSamples()) {
            s.appUsageMap.remove(uid);
        }
    }

    public synchronized void clearAppUsageLog(UsageCounters.UsageType usageType) {
        getAppUsageLogForUsageType(usageType).reset();
    }

    /** Simply purge logs of their old samples. */
    public synchronized void purgeLogsOfOldSamples() {
        for (UsageCounters.UsageType usageType : UsageCounters.UsageType.values()) {
            AppUsageLog appUsageLog = appUsageLogs[usageType.ordinal()];
            appUsageLog.purgeOldSamples();
        }
    }

    public synchronized void delete3gwUsage(boolean use3gwTetheringSpecialUid) {
        for (UsageCounters.UsageType usageType : UsageCounters.UsageType.values()) {
            AppUsageLog appUsageLog = appUsageLogs[usageType.ordinal()];
            appUsageLog.deleteUsageDataForApp(g3wUid, use3gwTetheringSpecialUid);
        }
    }

    /** Get the ordered by consumption-decreasing list of Apps usage.
     * Usage not attributed to any app is added as an entry of UID -100. */
    public synchronized List<AppUsageLog.AppUsage> getUsages(UsageType usageType) {
        AppUsageLog.ConsumerAppList consumerAppList = getAppUsageLogForUsageType(usageType).getConsumerAppList(false);
        List<AppUsageLog.AppUsage> appUsages = consumerAppList.appUsageList;

        long ufoRx = consumerAppList.ufoRx;
        long ufoTx = consumerAppList.ufoTx;
        // The list from getConsumerAppList is changed in place. Unattributed traffic is listed as
        // UID -100 only when positive, and it is added before sorting so it ranks by its own
        // consumption.
        if (ufoRx + ufoTx > 0)
            appUsages.add(new AppUsageLog.AppUsage(
                    -100, ufoRx, ufoTx, consumerAppList.ufoChangeSinceLastRefresh));

        AppUsageLog.sortAppUsageList(appUsages);
        return  appUsages;
    }

    private AppUsageLog getAppUsageLogForUsageType(UsageCounters.UsageType usageType) {
        return appUsageLogs[usageType.ordinal()];
    }

    /** Adds a new sample to every usage log and selects the one of the current usage type
     * to receive the app measurements that follow. */
    @Override
    public void onPreAppUsagesUpdated(UsageCounters.UsageType usageType, NetworkMonitor.UpdateTrafficInfo ti) {
        // Mobile traffic goes only into the sample of the current usage type; the other one gets zero.
        AppUsageLog.LogSample localSample = getAppUsageLogForUsageType(UsageType.LOCAL).createAndAddSample(ti.timestampMs,
                (usageType == UsageType.LOCAL) ? ti.rxDelta : 0,
                (usageType == UsageType.LOCAL) ? ti.txDelta : 0);
        // Every log gets a sample with the same timestamp on each update, keeping the three logs
        // aligned. Mobile deltas go only to the current type, while wifi deltas always go to WIFI.
        // Example: ROAMING with rxDelta 500 and rxDeltaWifi 200 gives LOCAL 0, ROAMING 500, WIFI
        // 200.
        AppUsageLog.LogSample roamingSample = getAppUsageLogForUsageType(UsageType.ROAMING).createAndAddSample(ti.timestampMs,
                (usageType == UsageType.ROAMING) ? ti.rxDelta : 0,
                (usageType == UsageType.ROAMING) ? ti.txDelta : 0);
        AppUsageLog.LogSample wifiSample = getAppUsageLogForUsageType(UsageType.WIFI).createAndAddSample(ti.timestampMs,
                ti.rxDeltaWifi,
                ti.txDeltaWifi);

        // Any type other than LOCAL or ROAMING sends the app measurements to the WIFI sample.
        switch (usageType) {
            case LOCAL: sample = localSample; break;
            case ROAMING: sample = roamingSample; break;
            default: sample = wifiSample; break;
        }
    }

    @Override
    public void onAppUsageUpdated(int appUid, UsageType usageType,
                                  long rxTotal, long txTotal, long rxDelta, long txDelta) {
        // Must follow onPreAppUsagesUpdated of the same update. Before the first such call, sample
        // is null.
        sample.addAppMeasurement(appUid, rxDelta, txDelta);
    }

    @Override
    public void onPostAppUsagesUpdated() {
        AppUsageLog log = getAppUsageLogForUsageType(UsageType.LOCAL);
        // Each log is purged after every update, so old samples are dropped as new ones arrive.
        log.purgeOldSamples();
        log = getAppUsageLogForUsageType(UsageType.ROAMING);
        log.purgeOldSamples();
        log = getAppUsageLogForUsageType(UsageType.WIFI);
        log.purgeOldSamples();
    }
}
