package com.daltario.datausage.usage.byapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.daltario.datausage.util.TechParamsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Log for recent time bounded (typically 60 seconds) per application usage.
 *
 *  The log maintains a time-ordered list of {@link LogSample} - which is in turn composed of a map of {@link AppUsageSample}.
 */
@SuppressLint("UseSparseArrays")
public class AppUsageLog {

    private static final String LOG_TAG = "3gw.AppUsageLog";

    //------------------------------------------------------------------------------------------
    // Constants.
    //------------------------------------------------------------------------------------------

    /** The maximum number of seconds of app usage samples that we keep in main memory. */
    private static final int DEFAULT_MAX_SECONDS_KEPT = 60;

    //------------------------------------------------------------------------------------------
    // Instance variables.
    //------------------------------------------------------------------------------------------

    /** A logical ID for this log (used to store its state in durable memory). */
    private String id;

    /** The storage key used to store this log into durable memory. */
    private String storageKey;

    /** The Android application context. */
    private Context context;

    /** The list of app usage samples (ordered by timestamp - oldest first). */
    private ArrayList<LogSample> samples;

    /** The maximum number of seconds for which we keep samples. */
    private int maxSecondsKept;

    /** The list of installed apps. */
    private InstalledAppsMgr installedAppsMgr;

    //------------------------------------------------------------------------------------------
    // Public methods.
    //------------------------------------------------------------------------------------------

    /** C'tor. Each instance should specify a logical id for CSV load/save purpose. */
    public AppUsageLog(Context context, String id, int maxSecondsKept) {
        this.id = id;
        // Two logs built with the same id share one storage key, so each one's saveState
        // overwrites the other's saved samples.
        this.storageKey = "UBA_LOG_SAMPLES_" + id;
        this.context = context;
        this.maxSecondsKept = maxSecondsKept;
        this.samples = new ArrayList<LogSample>();
        // Used by getConsumerAppList to leave out uids that are no longer installed.
        installedAppsMgr = InstalledAppsMgr.createOrGetInstance(context);
    }

    /** Constructor (using defaults for some params). */
    public AppUsageLog(Context context, String id) {
        this(context, id, DEFAULT_MAX_SECONDS_KEPT);
    }

    /** Returns this log's ID.  */
    public String getId() {
        return (id);
    }

    /**
     * Returns a private copy of our list of app usage samples.
     *
     * This method reads the shared, internal list of app usage samples stored within this log,
     * under synchronized block, and returns a (thread-safe) copy of it.
     *
     * @return (never null)
     */
    public synchronized List<LogSample> getSamples() {
        // Only the list is copied; its elements are the same LogSample instances the log keeps.
        return (new ArrayList<LogSample>(samples));
    }

    /** Clear this log from all its samples */
    public synchronized void reset() {
        samples.clear();
    }

    /** Factory method for creating log samples within this log. */
    public synchronized LogSample createAndAddSample(long timestampMillis, long globalRxDelta, long globalTxDelta) {
        // Callers must add samples in nondecreasing timestamp order. Purging stops at the first
        // recent sample, and getConsumerAppList takes the first sample as the start and the last
        // as the latest.
        LogSample sample = new LogSample(timestampMillis, globalRxDelta, globalTxDelta);
        samples.add(sample);
        return (sample);
    }

    /**
     * Returns the consumer app list.
     *
     * The list is composed of {@link com.daltario.datausage.usage.byapp.AppUsageLog.AppUsage} entries, each
     * of which capture the app UID and its computed rx+tx since the oldest log sample within that list.  The
     * app change since last refresh (see field "changeSinceLastRefresh") is fetched from the last sample.
     *
     * @param sortByUsage
     *            If true, the resulting list is sorted in descending order of rx+tx.
     */
    public synchronized ConsumerAppList getConsumerAppList(boolean sortByUsage) {

        // Purge first so that every total covers only the last maxSecondsKept seconds.
        purgeOldSamples();

        Map<Integer,AppUsage> appUsageMap = new HashMap<Integer,AppUsage>();
        long sigmaAppRx = 0;
        long sigmaAppTx = 0;
        long sigmaGlobalRx = 0;
        long sigmaGlobalTx = 0;
        long ufoChangeSinceLastRefresh = 0;

        // Stays 0 for an empty log, which ConsumerAppList reads as "no timestamp known".
        long sinceMillis = 0;
        for (LogSample sample : samples) {

            if (sinceMillis == 0) {
                sinceMillis = sample.timestampMs;
            }

            // Update total counters.
            sigmaGlobalRx += sample.globalRxDelta;
            sigmaGlobalTx += sample.globalTxDelta;

            // Update map of AppUsage instances
            synchronized (sample) {
                for (AppUsageSample appSample : sample.appUsageMap.values()) {

                    int uid = appSample.uid;
                    // A skipped uid is left out of the list and of sigmaAppRx/Tx, but its bytes stay
                    // in the global sums.
                    if (!installedAppsMgr.isAppInstalled(uid)) {
                        continue; // This may occur if app is uninstalled while AppUsageLog is accumulating samples...
                    }

                    AppUsage appUsage = appUsageMap.get(uid);
                    if (appUsage == null) {
                        appUsage = new AppUsage(uid);
                        appUsageMap.put(uid, appUsage);
                    }

                    long rxDelta = appSample.rxDelta;
                    long txDelta = appSample.txDelta;

                    appUsage.rxBytes += rxDelta;
                    appUsage.txBytes += txDelta;

                    sigmaAppRx += rxDelta;
                    sigmaAppTx += txDelta;
                }
            }
        }

        // Create result array
        List<AppUsage> appUsageList = new ArrayList<AppUsage>(appUsageMap.values());

        // For each app, compute usage since last refresh, i.e within the last sample.
        int numSamples = samples.size();
        // With no samples, every changeSinceLastRefresh and the UFO change stay 0.
        if (numSamples > 0) {

            LogSample lastSample = samples.get(numSamples-1);

            synchronized (lastSample) {
                for (AppUsage appUsage : appUsageList) {
                    // Apps absent from the last sample get a zero-usage sample, so their change is 0.
                    AppUsageSample appSample = lastSample.getAppUsageSample(appUsage.uid);
                    appUsage.changeSinceLastRefresh = appSample.rxDelta + appSample.txDelta;
                }

                // Example: global 1000+200 and apps 900+100 give 200. The per-sample app sums include
                // every uid added to that sample, installed or not.
                ufoChangeSinceLastRefresh = (lastSample.globalRxDelta + lastSample.globalTxDelta) - (lastSample.sigmaAppRx + lastSample.sigmaAppTx);
            }
            // Global deltas reduced by deleteUsageDataForApp, or app sums above the global ones,
            // would otherwise give a negative value.
            ufoChangeSinceLastRefresh = Math.max(ufoChangeSinceLastRefresh, 0);  // Never negative
        }

        // If requested, sort result array
        if (sortByUsage) {
            sortAppUsageList(appUsageList);
        }

        ConsumerAppList consumerAppList = new ConsumerAppList(sinceMillis, sigmaAppRx, sigmaAppTx, sigmaGlobalRx, sigmaGlobalTx,
                                                              ufoChangeSinceLastRefresh, appUsageList);
        return (consumerAppList);
    }

    /** Sort (in place) app usage list in descending order */
    public static void sortAppUsageList(List<AppUsage> appUsageList) {
        Collections.sort(appUsageList, new Comparator<AppUsage>() {

            @Override
            public int compare(AppUsage left, AppUsage right) {
                // Swapping the arguments sorts in descending order, so totals 500 and 300 put 500
                // first. Long.compare avoids the overflow a subtraction could hit.
                return (Long.compare(right.rxBytes+right.txBytes, left.rxBytes+left.txBytes));
            }
        });
    }

    public void setMaxSecondsKept(int maxSecondsKept) {
        // Only a shorter window can make kept samples stale. A longer one does not bring back
        // samples already purged.
        boolean decreased = maxSecondsKept < this.maxSecondsKept;
        this.maxSecondsKept = maxSecondsKept;
        if (decreased) {
            purgeOldSamples();
        }
    }

    public int getMaxSecondsKept() {
        return (maxSecondsKept);
    }

    /**
     * Remove samples older than maxSecondsKept seconds.
     */
    public void purgeOldSamples() {
        purgeOldSamples(System.currentTimeMillis());
    }

    private synchronized void purgeOldSamples(long nowMillis) {

        // Example: 60 seconds gives a cutoff 60000 ms back. The product is int arithmetic, so
        // maxSecondsKept must stay below 2147484.
        long tooOldTimestamp = nowMillis - (maxSecondsKept * 1000);

        Iterator<LogSample> it = samples.iterator();
        // Stops at the first sample that is not too old, relying on timestamp order. A sample
        // exactly at the cutoff is kept.
        while (it.hasNext()) {

            LogSample sample = it.next();
            if (sample.timestampMs < tooOldTimestamp) {
                it.remove();
            }
            else {
                break;  // Remaining samples are OK
            }
        }
    }

    /**
     * Remove all app usage data about a given app from this log.
     *
     * @param adjustGlobalUsage
     *            If true (typically as a result of the app being uninstalled) the global total (i.e sigmaGlobalRx and
     *            sigmaGlobalTx) are adjusted accordingly (otherwise, that total UFO will increase...)
     */
    public synchronized void deleteUsageDataForApp(int uid, boolean adjustGlobalUsage) {

        Log.e(LOG_TAG, String.format("deleteUsageDataForApp(uid=%d,  adjustGlobalUsage=%s)", new Integer(uid), new Boolean(adjustGlobalUsage)));

        for (LogSample sample : samples) {
          synchronized (sample) {

            Map<Integer,AppUsageSample> appUsageMap = sample.appUsageMap;
            AppUsageSample appSample = appUsageMap.get(uid);

            if (appSample != null) {

                // Keeps the per-sample app sums equal to the map contents, since the UFO change is
                // computed from them.
                sample.sigmaAppRx -= appSample.rxDelta;
                sample.sigmaAppTx -= appSample.txDelta;

                // Without this, the removed bytes reappear as UFO: global 1000 with 300 deleted
                // from an app raises UFO by 300 unless global drops to 700.
                if (adjustGlobalUsage) {
                    sample.globalRxDelta -= appSample.rxDelta;
                    sample.globalTxDelta -= appSample.txDelta;
                }

                // The sample itself stays, even if no app entry is left in it.
                appUsageMap.remove(uid);
            }
          }
        }
    }

    /**
     * Save app usage log to durable memory.
     *
     * This method saves this instance's internal samples state to a token in the Application-wide SharedPreferences
     * storage.
     */
    public synchronized void saveState() {

        // We serialize private state to a string token, and then store the result string in SharedPrefs.
        String serializedSamplesList = serializeSamplesToCsv(samples);
        // An empty log is stored as an empty string, not removed. restoreState then finds it,
        // loads no samples and still returns true.
        TechParamsHelper.storeStringParam(context, storageKey, serializedSamplesList);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "saved state.");
        }
    }

    /**
     * Restore (and load samples if any) app usage log from durable memory.
     *
     * Observe that the samples restored from storage replace any samples that this instance
     * may contain when you call it.
     *
     * @return
     *            True if restored/loaded some entries
     */
    public synchronized boolean restoreState() {

        // null only when nothing has been stored under this log's key.
        String serializedSamplesList = TechParamsHelper.loadStringParam(context, storageKey, null);
        if (serializedSamplesList == null) {

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "no state to restore.");
            }
            return (false);
        }

        // Replaces the whole list. A non-numeric field makes Long.valueOf throw
        // NumberFormatException before this assignment, leaving the current samples in place.
        samples = deserializeSamplesFromCsv(serializedSamplesList);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "restored state.");
        }

        // some History samples may now be obsolete/too old (depending on how long ago the state was last saved!)
        purgeOldSamples();
        // True even if every restored sample was then purged.
        return (true);
    }

    //------------------------------------------------------------------------------------------
    // Private methods.
    //------------------------------------------------------------------------------------------

    private synchronized String serializeSamplesToCsv(List<LogSample> samples) {

        // One line per sample: timestamp,globalRx,globalTx, followed by one uid,rx,tx,timestamp
        // group per app, e.g. "1000,50,20,10123,30,10,1000". App group order follows HashMap
        // iteration.
        StringBuffer sb = new StringBuffer();
        for (LogSample sample : samples) {

            if (sb.length() > 0) {
                // Newline only between lines, so there is no trailing separator.
                sb.append('\n');  // Line separator
            }

            sb.append(Long.toString(sample.timestampMs));
            sb.append(',').append(Long.toString(sample.globalRxDelta));
            sb.append(',').append(Long.toString(sample.globalTxDelta));

            // Now add all app usage samples.
            synchronized (sample) {
                for (AppUsageSample appSample : sample.appUsageMap.values()) {

                    sb.append(',').append(Integer.toString(appSample.uid));
                    sb.append(',').append(Long.toString(appSample.rxDelta));
                    sb.append(',').append(Long.toString(appSample.txDelta));
                    sb.append(',').append(Long.toString(appSample.timestampMs));
                }
            }
        }

        return (sb.toString());
    }

    private synchronized ArrayList<LogSample> deserializeSamplesFromCsv(String samplesCsv) {

        ArrayList<LogSample> samples = new ArrayList<LogSample>();

        // Parse serialized samples
        String[] lines = samplesCsv.split("\n");
        for(String line : lines) {

            String[] parts = line.split(",");
            int numValues = parts.length;
            // Also skips the single empty line produced by an empty stored string.
            if (numValues < 3) {
                Log.w(LOG_TAG, "deserializeSamplesFromCsv: Invalid serialized line => ignored");
                continue;
            }

            int valueIndex = 0;
            long timestampMillis = Long.valueOf(parts[valueIndex++]);
            long globalRxDelta = Long.valueOf(parts[valueIndex++]);
            long globalTxDelta = Long.valueOf(parts[valueIndex++]);
            int numValuesLeft = numValues - 3;

            // Example: 10 fields leave 7 after the header; 7 % 4 = 3 trailing fields are dropped,
            // so one app group is read.
            int numUnexpected = numValuesLeft % 4;
            if (numUnexpected != 0) {

                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, String.format("deserializeSamplesFromCsv: value count (%d) is not a multiple of 4 => adjusted", new Integer(numValues - 3)));
                }
                // Trimming numValues makes the loop below read only complete groups of 4.
                numValues -= numUnexpected;
            }

            // Now, add one AppUsageSample for each group of 4 values.
            LogSample sample = new LogSample(timestampMillis, globalRxDelta, globalTxDelta);
            samples.add(sample);

            while (valueIndex < numValues) {

                int uid = Integer.valueOf(parts[valueIndex++]);
                long rxDelta = Long.valueOf(parts[valueIndex++]);
                long txDelta = Long.valueOf(parts[valueIndex++]);
                long appTimestampMillis = Long.valueOf(parts[valueIndex++]);
                // The stored app timestamp is not used; addAppMeasurement stamps the entry with
                // the sample's timestamp.
                assert (timestampMillis == appTimestampMillis);
                // The per-sample app sums are not serialized; they are rebuilt here from the app
                // groups.
                sample.addAppMeasurement(uid, rxDelta, txDelta);
            }
        }

        return (samples);
    }

    //------------------------------------------------------------------------------------------
    // Public static classes.
    //------------------------------------------------------------------------------------------

    /** An entry for an application in an app usage list. */
    public static class AppUsage {

        /** The UID of that app. */
        public int uid;

        /** The sum of network bytes received by the app. */
        public long rxBytes;

        /** The sum of network bytes sent from the app. */
        public long txBytes;

        /**
         * The usage by that app within the last sample.
         * This is only set by getConsumerAppList.
         */
        public long changeSinceLastRefresh;

        public AppUsage(int uid, long rxBytes, long txBytes, long changeSinceLastRefresh) {
            this.uid = uid;
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
            this.changeSinceLastRefresh = changeSinceLastRefresh;
        }

        /** Handy constructor when usage totals are 0. */
        AppUsage(int uid) {
            this(uid, 0, 0, 0);
        }
    }

    /**
     * An app usage list as returned by {@link AppUsageLog#getConsumerAppList(boolean)}.
     *
     * The app list is a list of {@link AppUsage} entries (one per app having used any network traffic within the
     * log samples that have been considered to build that list).  The list also provides the date scope, as well
     * as a few total usage counters:
     * <ul>
     *   <li>sigmaAppRx / sigmaAppTx = the sum of traffic accounted to apps</li>
     *   <li>sigmaGlobalRx / sigmaGlobalTx = the global traffic (including apps, and any other traffic)</li>
     *   <li>ufoRx / ufoTx = traffic not accounted to any app</li>
     * </ul>
     */
    public static class ConsumerAppList {

        /** The timestamp when this consumer app list "begins", or 0 if no timestamp is known. */
        long sinceMs;

        /** The sum of app rx delta samples used to build the list. */
        long sigmaAppRx;

        /** The sum of app tx delta samples used to build the list. */
        long sigmaAppTx;

        /** The sum of global rx delta samples used to build the list. */
        long sigmaGlobalRx;

        /** The sum of global tx delta samples used to build the list. */
        long sigmaGlobalTx;

        /** The Unaccounted For rx amount within the period covered by the list. */
        long ufoRx;

        /** The Unaccounted For tx amount within the period covered by the list. */
        long ufoTx;

        /** UFO (= Unaccounted For) change captured within the last sample. */
        long ufoChangeSinceLastRefresh;

        /** The list of per-application usage entries. */
        List<AppUsage> appUsageList;

        /**
         * C'tor.
         *
         * The UFO amounts are computed from the global and app totals (and never negative).
         */
        public ConsumerAppList(long sinceMillis, long sigmaAppRx, long sigmaAppTx, long sigmaGlobalRx, long sigmaGlobalTx,
                               long ufoChangeSinceLastRefresh, List<AppUsage> appUsageList) {

            this.sinceMs = sinceMillis;
            this.sigmaAppRx = sigmaAppRx;
            this.sigmaAppTx = sigmaAppTx;
            this.sigmaGlobalRx = sigmaGlobalRx;
            this.sigmaGlobalTx = sigmaGlobalTx;
            // Clamped at 0: global 100 with apps 150 gives 0, not -50.
            this.ufoRx = Math.max(sigmaGlobalRx - sigmaAppRx, 0);
            this.ufoTx = Math.max(sigmaGlobalTx - sigmaAppTx, 0);
            this.ufoChangeSinceLastRefresh = ufoChangeSinceLastRefresh;
            this.appUsageList = appUsageList;
        }
    }

    /** A per-app usage sample.  Contains immutable data. */
    private static class AppUsageSample {

        /** The application whose usage is captured here. */
        int uid;

        /** The rx bytes usage for that sample. */
        long rxDelta;

        /** The tx bytes usage for that sample. */
        long txDelta;

        /** The timestamp for that usage measurement. */
        long timestampMs;

        /** Basic constructor. */
        AppUsageSample(int uid, long rxDelta, long txDelta, long timestampMillis) {
            this.uid = uid;
            this.rxDelta = rxDelta;
            this.txDelta = txDelta;
            this.timestampMs = timestampMillis;
        }
    }

    /** An entry in a log (for a given timestamp). */
    public static class LogSample {

        /** The global (all apps + anything else) network bytes received on our network interface since last measurement. */
        long globalRxDelta;

        /** The global (all apps + anything else) network bytes emitted from our network interface since last measurement. */
        long globalTxDelta;

        /** The timestamp for that usage measurement. */
        long timestampMs;

        /**
         * The per-app list of usage samples.
         *
         * We only track usage samples for apps that do use the network.
         */
        Map<Integer,AppUsageSample> appUsageMap;

        /** The sum of network bytes received on all apps throughout this sample. */
        long sigmaAppRx;

        /** The sum of network bytes emitted on all apps throughout this sample. */
        long sigmaAppTx;

        /** C'tor. */
        LogSample(long timestampMillis, long globalRxDelta, long globalTxDelta) {
            this.timestampMs = timestampMillis;
            this.globalRxDelta = globalRxDelta;
            this.globalTxDelta = globalTxDelta;
            this.sigmaAppTx = 0;
            this.sigmaAppRx = 0;
            appUsageMap = new HashMap<>();
        }

        /**
         * Updates our map of application usage samples with a new sample.
         */
        public synchronized void addAppMeasurement(int uid, long rxDelta, long txDelta) {

            // A repeated uid replaces its map entry, but both deltas stay in the sigmaApp sums.
            appUsageMap.put(uid, new AppUsageSample(uid, rxDelta, txDelta, this.timestampMs));

            sigmaAppRx += rxDelta;
            sigmaAppTx += txDelta;
        }

        /** Returns the usage sample for the specified app, if present. If absent, return sample with zero usage data. */
        public AppUsageSample getAppUsageSample(int uid) {

            AppUsageSample appSample = appUsageMap.get(uid);
            if (appSample != null) {
                return (appSample);
            }

            // The zero sample is returned fresh and is not stored in the map.
            return (new AppUsageSample(uid, 0, 0, timestampMs));
        }
    }
}
