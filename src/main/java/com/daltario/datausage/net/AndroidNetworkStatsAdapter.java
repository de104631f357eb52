package com.daltario.datausage.net;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.analytics.AndroidUsageStatsAdapter;
import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.simcard.SimCardHelper;
import com.daltario.datausage.util.TechParamsHelper;
import com.daltario.datausage.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Adapter used to get network usage stats (based on Android 6's NetworkStatsManager)
 * <p/>
 * Important: the class using AndroidNetworkStatsAdapter must check if the permission PACKAGE_USAGE_STATS has been granted (by calling canCurrentlyBeUsedOnThisDevice()).
 * This permission is needed to call the various methods.
 *
 * @see AndroidUsageStatsAdapter, which works similarly but for usage stats
 */
@TargetApi(23)
public class AndroidNetworkStatsAdapter {
    /* Initialization
     * ------------------------------------------------------------------------------------------------------------------------------------------------------------------- */

    private static final String TAG          = "3gw.NetworkStatsAdapter";
    /**
     * Kept so each query can re-check the usage-stats permission and so SIM slots can be read in
     * getSubscriberIds().
     */
    private              Context context;

    public AndroidNetworkStatsAdapter(Context context) {
        // Throws before any system service is fetched when the SDK is older than 23. The
        // permission is not checked here; it is checked only when a query method runs.
        if (!canPotentiallyBeUsedOnThisDevice()) {
            throw new G3WatchdogException(TAG, "class AndroidUsageStatsAdapter requires Android 6 Marshmallows or newer");
        }
        this.context = context;
        networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static boolean canPotentiallyBeUsedOnThisDevice() {
        return Constants.ON_MARSHMALLOWS_OR_NEWER;
    }

    /**
     * True only when both the SDK level and the PACKAGE_USAGE_STATS grant hold. The user can
     * revoke the grant at any time, so the answer is valid only at the moment of the call.
     */
    public static boolean canCurrentlyBeUsedOnThisDevice(final Context context) {
        return canPotentiallyBeUsedOnThisDevice() && AndroidUsageStatsAdapter.hasPackageUsageStatsPermission(context);
    }

    private void checkMethodCanCurrentlyBeCalled(final String methodName) {
        // Runs at the top of each per-subscriber query, so a missing permission throws
        // G3WatchdogException before NetworkStatsManager is touched.
        if (!canCurrentlyBeUsedOnThisDevice(context)) {
            throw new G3WatchdogException(TAG, "Method %s cannot currently be called (PACKAGE_USAGE_STATS permission not granted).", methodName);
        }
    }

    /* NetworkStatsAdapter
     * ------------------------------------------------------------------------------------------------------------------------------------------------------------------- */

    public static final int NETWORKSTATS_UID_TETHERING   = -5;
    /**
     * Same values as NetworkStats.Bucket.UID_REMOVED and UID_TETHERING, so they can appear as keys
     * in the maps returned by getUsageByApp().
     */
    public static final int NETWORKSTATS_UID_REMOVED     = -4;
    private             NetworkStatsManager networkStatsManager;
    private             TelephonyManager    telephonyManager;


    /**
     * Is network usage stats available on that device?
     * <p/>
     * Once a query for today's usage has returned some data, availability is stored so that the query isn't run again.
     * As long as no data has been returned, the device is considered as not having network stats.
     */
    public boolean isAvailableOnThisDevice(Context context, int networkType) {
        boolean result = false;
        // The key holds network type, device model and SDK level, so an OS upgrade makes the probe
        // run again.
        final String storageKey = getNetworkStatsAvailabilityFlagStorageKey(context, networkType);

        // Check if network stats availability flag is stored (avoids nasty queries to network stats)
        result = TechParamsHelper.getBooleanParam(context, storageKey, false);


        // The flag is only ever stored as true, never reset to false. A day with zero traffic so
        // far keeps the answer false and repeats the query on each call.
        if (!result) {
            // If not available flag has been found, consider it at false... until a test as been made and enabled us to switch this flag
            boolean allQueriesReturnsData = false; // boolean var assigned below for more readability

            // Run one single get usage query for today: if it returns some usage, flag is set to true
            final long now        = System.currentTimeMillis();
            final long dayStartMs = Util.getStartOfDayDateMs(now);
            // The window runs from midnight to now. At 14:00 the query covers 00:00 to 14:00, not
            // the whole day.
            final long dayEndMs   = Math.min(now, Util.getEndOfDayDateMs(dayStartMs));
            final long[] usage    = getSummaryUsage(networkType, dayStartMs, dayEndMs);
            // usage is never null here, because the all-subscriber getSummaryUsage() always
            // returns an array. So availability depends only on the counters.
            allQueriesReturnsData = (usage != null && (usage[0] != 0 || usage[1] != 0));

            if (allQueriesReturnsData) {
                TechParamsHelper.storeBooleanParam(context, storageKey, true);
                result = true;
            }
        }

        return result;
    }

    public static String getNetworkStatsAvailabilityFlagStorageKey(Context context, int networkType) {
        String suffix;
        // Unknown network types get an empty suffix, so they all share one flag. Example key with
        // SDK 23 and a model "My Phone": "nsIsAvailable:Mobile:My_Phone:23".
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
                suffix = "Mobile";
                break;
            case ConnectivityManager.TYPE_WIMAX:
                suffix = "Wimax";
                break;
            case ConnectivityManager.TYPE_WIFI:
                suffix = "Wifi";
                break;
            default:
                suffix = "";
                break;
        }
        return String.format("nsIsAvailable:%s:%s:%d", suffix, Build.MODEL.replace(" ", "_"), Constants.androidSdkLevel);
    }


    /**
     * See AndroidUsageStatsAdapter.hasPackageUsageStatsPermission(): usage stats and network stats share the same permission
     *
     * @param context an activity context
     * @return true if permission is GRANTED, false otherwise
     */
    public static boolean hasNetworkStatsPermission(final Context context) {
        return AndroidUsageStatsAdapter.hasPackageUsageStatsPermission(context);
    }


    /**
     * Returns total usage of all sims (imsi) for the network type given
     *
     * @param nwType type of network usage wished (see ConnectivityManager.TYPE_xxx constants)
     * @param start  start time via getTimeInMillis
     * @param end    end time
     * @return long[2] where [0] is received bytes and [1] transfered (sent) bytes
     * <p/>
     * Important: the query is time-bounded, which means it returns only the usage during the start/end time boundaries given.
     */
    public long[] getSummaryUsage(final int nwType, final long start, final long end) {
        // Never returns null. Subscribers whose query fails are skipped, so a partial failure
        // gives a lower total, and a total failure gives {0, 0}.
        long[] total = {0, 0};          // long[2] *init* with 'receive' & 'transfert' counters

        // Merge summary values for all sims assigned for the network type given (one for wifi, possibly more than one for mobile)
        for (String imsi : getSubscriberIds(nwType)) {
            final long[] stotal = getSummaryUsage(nwType, imsi, start, end);
            if (stotal != null) {
                total[0] += stotal[0]; // receive
                total[1] += stotal[1]; // transfert
            }
        }

        return total;
    }


    /**
     * Returns total usage for the sim specified as parameter
     *
     * @param nwType type of network usage wished (see ConnectivityManager.TYPE_xxx constants)
     * @param imsi   ID of the subscriber to query. Should be null for wifi network type.
     * @param start  start time via getTimeInMillis
     * @param end    end time
     * @return long[2] where [0] is received bytes and [1] transfered (sent) bytes, or null if the query failed
     * <p/>
     * Important: the query is time-bounded, which means it returns only the usage during the start/end time boundaries given.
     */
    public long[] getSummaryUsage(final int nwType, final String imsi, final long start, final long end) {
        // Only a missing permission throws. Any other failure of querySummaryForUser is logged and
        // turned into null.
        checkMethodCanCurrentlyBeCalled("getSummaryUsage");
        NetworkStats.Bucket summary = null;
        try {
            summary = networkStatsManager.querySummaryForUser(nwType, imsi, start, end);
        } catch (Exception RemoteException) {
            Log.e(TAG, String.format("Can't call NetworkStatsManager.querySummaryForUser(): %s", RemoteException));
        }

        // Zero traffic gives {0, 0}; null is kept for a failed or empty query.
        return summary == null ? null : new long[]{summary.getRxBytes(), summary.getTxBytes()};
    }

    /**
     * Computes how much traffic each app spent on the network type given, for all its subscribers, during the period given.
     *
     * @param networkType Network type
     * @return hashtable of 'uid' (application) => [bytes received, bytes transferred].
     * Returns null if usage stats can't be read
     */
    public Map<Integer, long[]> getUsageByApp(final int networkType, final long start, final long end) {
        // Starts as null so the method returns null when no subscriber query succeeded. That keeps
        // "unreadable" apart from an empty map.
        Map<Integer, long[]> total = null;

        // Merge usage values for all sims assigned for the network type given (one for wifi, possibly more than one for mobile)
        for (String imsi : getSubscriberIds(networkType)) {
            final Map<Integer, long[]> stotal = getUsageByApp(networkType, imsi, start, end);
            if (stotal != null) {
                if (total == null) {
                    // The first successful map becomes the accumulator, and its arrays are changed
                    // in place by later merges. Each map comes fresh from the per-subscriber
                    // getUsageByApp(), so nothing else holds it.
                    total = stotal;     // first time, assign all stotal values
                } else {
                    // next times, merge the dictionaries
                    for (Map.Entry<Integer, long[]> e : stotal.entrySet()) {
                        final Integer appId = e.getKey();
                        final long[] sentRecv = e.getValue();
                        final long[] appTotal = total.get(appId); // previously retrieved metrics for that uid
                        if (appTotal != null) {
                            // Add with previous sum
                            appTotal[0] += sentRecv[0]; // receive
                            appTotal[1] += sentRecv[1]; // transfert
                        } else {
                            // No data for that uid, directly store sentRecv content
                            total.put(appId, sentRecv);
                        }
                    }
                }
            }
        }

        return total;
    }


    /**
     * Computes how much traffic each app spent on Wi-Fi or a specific cellular provider (by IMSI) during the period given.
     *
     * @param networkType Network type
     * @param imsi        subscriber ID. May be null for wifi.
     * @return hashtable of 'uid' (application) => [bytes received, bytes transferred]. Returns null if usage stats can't be read
     */
    public Map<Integer, long[]> getUsageByApp(final int networkType, String imsi, final long start, final long end) {
        checkMethodCanCurrentlyBeCalled("getUsageByApp");
        NetworkStats queryResult = null;
        try {
            // querySummary can return several buckets for the same uid, which is why the loop
            // below adds values rather than replacing them.
            queryResult = networkStatsManager.querySummary(networkType, imsi, start, end);
        } catch (Exception RemoteException) {
            Log.e(TAG, String.format("Can't call querySummary(): %s", RemoteException));
        }

        if (queryResult == null) {
            return null;
        } else {
            // Extract usage by UID
            final Map<Integer, long[]> usages = new Hashtable<Integer, long[]>();
            // One Bucket is reused for every getNextBucket() call. Its values are copied into new
            // long arrays before the next call overwrites them.
            final NetworkStats.Bucket dataSet = new NetworkStats.Bucket();
            while (queryResult.hasNextBucket()) {
                queryResult.getNextBucket(dataSet);
                final int uidKey = dataSet.getUid(); // "UID whose statistics this is"
                final long rx = dataSet.getRxBytes();  // bytes received
                final long tx = dataSet.getTxBytes();  // bytes sent
                long[] uuusage = usages.get(uidKey);

                // If uid usage already exists, increment bytes counters, otherwise create entry
                if (uuusage == null) {
                    uuusage = new long[]{rx, tx};
                    usages.put(uidKey, uuusage);
                } else {
                    uuusage[0] += rx;
                    uuusage[1] += tx;
                }
            }
            // Releases the NetworkStats result once every bucket has been read.
            queryResult.close();
            return usages;
        }
    }


    /**
     * @return subcriber ids of the sim cards for the given network type (NB: for wifi, there is only one, null). May be more than one on multi-sim devices.
     */
    private List<String> getSubscriberIds(int networkType) {
        List<String> subscriberIds = new ArrayList<String>();
        if (NetHelper.isNetworkTypeWifi(networkType)) {
            // A null subscriber ID is what the wifi queries take, so exactly one query runs for
            // wifi.
            subscriberIds.add(null);        // WIFI case: one single imsi
        } else {
            try {
                // MOBILE case...
                final String primaryId = telephonyManager.getSubscriberId();
                // Added before the other slots are read. If reading them throws, the catch appends
                // null after this ID, so both are queried.
                subscriberIds.add(primaryId);

                // On GSM phones, also add the IMSIs of the other sims in slots (if any)
                if (NetHelper.isNetworkTypeMobile(networkType) && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    final SimCardHelper.SimInfo[] simInfos = SimCardHelper.getSimsInSlots(context);
                    for (final SimCardHelper.SimInfo simInfo : simInfos) {
                        // 0 means the slot has no IMSI. Comparing the decimal string with
                        // primaryId keeps the primary SIM from being queried twice.
                        if (simInfo.imsi != 0 /*DEFAULT_IMSI*/) {
                            final String imsi = Long.toString(simInfo.imsi);
                            if (!imsi.equals(primaryId)) {
                                subscriberIds.add(imsi); // MultiSim possible: add other imsi
                            }
                        }
                    }
                }
            } catch (Exception RemoteException) {
                // Reading the subscriber ids failed: fall back on a null imsi
                subscriberIds.add(null);
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "getSubscriberIds:", RemoteException);
                }
            }
        }

        return subscriberIds;
    }


    /* Permission management
     * ------------------------------------------------------------------------------------------------------------------------------------------------------------------- */

    public static enum PermRequestReason {
        LOLLIPOP, MARSHMALLOWS, NOUGAT
    }

    public static enum PermRequestDialogVisibility {
        ALWAYS, USER_PICKED, ONE_SHOT
    }

    public static enum PermRequestUserChoice {
        OK, CANCEL, DONT_SHOW_AGAIN
    }

    public static interface PermRequestListener {
        public void onUserChoice(PermRequestUserChoice result);
    }


    /**
     * Tells if the user asked not to show the permission request again (answer stored per device model and Android SDK level).
     *
     * @param context
     * @return true if the permission request shouldn't be shown again
     */
    public static boolean userAskedToNotShowPermRequestAgain(final Context context) {
        return getNetworkStatsDontShowPermRequest(context);
    }

    // Storage key prefix for the "don't show permission request again" flag
    private static final String K_NETWORK_STATS_DONT_SHOW_PERM_REQUEST = "networkStatsDontShowPermRequest";

    private static boolean getNetworkStatsDontShowPermRequest(Context context) {
        // The flag is stored per model and SDK level, so the request can show again after an OS
        // upgrade.
        return TechParamsHelper.getBooleanParam(context, getStorageKeyForNetworkStatsDontShowPermRequest(), false);
    }

    private static void setNetworkStatsDontShowPermRequest(Context context, boolean notAgain) {
        TechParamsHelper.storeBooleanParam(context, getStorageKeyForNetworkStatsDontShowPermRequest(), notAgain);
    }

    public static void resetNetworkStatsDontShowPermRequest(Context context) {
        TechParamsHelper.deleteParam(context, getStorageKeyForNetworkStatsDontShowPermRequest());
    }

    // Cached storage key used by getStorageKeyForNetworkStatsDontShowPermRequest()
    private static String networkStatsDontShowPermRequestCache = null;

    private static String getStorageKeyForNetworkStatsDontShowPermRequest() {
        // Build.MODEL and the SDK level don't change while the process runs, so the key is built
        // once. Example: "networkStatsDontShowPermRequest:My_Phone:23".
        if (networkStatsDontShowPermRequestCache == null) {
            networkStatsDontShowPermRequestCache = String.format("%s:%s:%d", K_NETWORK_STATS_DONT_SHOW_PERM_REQUEST,
                    Build.MODEL.replace(" ", "_"), Constants.androidSdkLevel);
        }
        return networkStatsDontShowPermRequestCache;
    }


    public static boolean askForPermission(final Activity currentActivity, final PermRequestReason reason, final PermRequestDialogVisibility visMode) {
        return askForPermission(currentActivity, reason, visMode, null /*listener*/);
    }

    public static boolean askForPermission(final Activity currentActivity, final PermRequestReason reason, final PermRequestDialogVisibility visMode, final PermRequestListener listener) {
        // Shows no dialog itself. It returns true only when the usage-access settings screen
        // exists and the visibility is ALWAYS or the user hasn't opted out.
        boolean bingo = false;

        // The usage access settings screen must be known by this Android version
        if (AndroidUsageStatsAdapter.isUsageAccessSettingsActivityAvailable(currentActivity)) {
            // Ask unless the user ticked "don't show again" (ignored when the request must always be shown)
            bingo = (visMode == PermRequestDialogVisibility.ALWAYS || !userAskedToNotShowPermRequestAgain(currentActivity));
        }

        return bingo;
    }


    /**
     * Redirect user to Android's permission dialog
     *
     * @param currentActivity
     */
    public static void startPermissionIntent(final Activity currentActivity) {
        try {
            // startActivity throws when no installed app handles the action; the catch then falls
            // back to manual instructions.
            currentActivity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        } catch (final Exception ex) {
            // if there is no installed app knowing how to handle the action, explain how to manually grant the permission
            AndroidUsageStatsAdapter.explainHowToManuallyGrantPermission(currentActivity);
        }
    }

    /* Developer/debug useful methods
     * ------------------------------------------------------------------------------------------------------------------------------------------------------------------- */

    public void testAndroid6NetworkStats(Calendar since) {
        if (!Constants.ON_MARSHMALLOWS_OR_NEWER) {
            Log.e(TAG, "testAndroid6NetworkStats requires Android 6.0 or newer");
        } else {
            final String myImsi = telephonyManager.getSubscriberId();
            final long dayStart = Util.getTodayAt00h00Ms();
            final long dayEnd = Util.getTonightAt24h00Ms();
            final long monthStart = since.getTimeInMillis();
            final long monthEnd = System.currentTimeMillis();
            _testNSQuerySummaryForUser("DAY", "MOBILE", ConnectivityManager.TYPE_MOBILE, myImsi, dayStart, dayEnd, false);
            _testNSQuerySummaryForUser("DAY", "WIFI", ConnectivityManager.TYPE_WIFI, null, dayStart, dayEnd, false);
            _testNSQuerySummaryForUser("PLAN", "MOBILE", ConnectivityManager.TYPE_MOBILE, myImsi, monthStart, monthEnd, false);
            _testNSQuerySummaryForUser("PLAN", "WIFI", ConnectivityManager.TYPE_WIFI, null, monthStart, monthEnd, false);

            // Test usage by app results for one day, for mobile & wifi network types
            _testNSQuerySummary("DAY", "MOBILE", ConnectivityManager.TYPE_MOBILE, myImsi, dayStart, dayEnd, false);
            _testNSQuerySummary("DAY", "WIFI", ConnectivityManager.TYPE_WIFI, myImsi, dayStart, dayEnd, false);

            // Do 100 native calls to compute average performances per call
            final int KNbPerfCalls = 100;
            // Quiet calls skip logging, so the timing covers the queries only.
            long start = System.currentTimeMillis();
            for (int i = 0; i < KNbPerfCalls; ++i) {
                _testNSQuerySummaryForUser("DAY", "MOBILE", ConnectivityManager.TYPE_MOBILE, myImsi, dayStart, dayEnd, true /*quiet*/);
            }
            long duration = System.currentTimeMillis() - start;
            // The average is duration / 100. For example, 250 ms gives 2.50 ms per call.
            Log.e(TAG, String.format("%d calls to _testNSQuerySummaryForUser (global usage) took %d ms (%.2f par call)", KNbPerfCalls, duration, duration / (double) KNbPerfCalls));

            start = System.currentTimeMillis();
            for (int i = 0; i < KNbPerfCalls; ++i) {
                _testNSQuerySummary("DAY", "MOBILE", ConnectivityManager.TYPE_MOBILE, myImsi, dayStart, dayEnd, true /*quiet*/);
            }
            duration = System.currentTimeMillis() - start;
            Log.e(TAG, String.format("%d calls to _testNSQuerySummary (usage by app for all apps) took %d ms (%.2f par call)", KNbPerfCalls, duration, duration / (double) KNbPerfCalls));
        }
    }

    /**
     * quiet only suppresses the log line; the query still runs, which the timing loops rely on.
     */
    private void _testNSQuerySummaryForUser(final String label, final String net, final int networkType, final String imsi, long since, long until, boolean quiet) {
        NetworkStats.Bucket usageOverPeriod = null;
        try {
            usageOverPeriod = networkStatsManager.querySummaryForUser(networkType, imsi, since, until);
        } catch (Exception RemoteException) {
            Log.e(TAG, String.format("Can't call querySummaryForUser(): %s", RemoteException));
        }

        if (usageOverPeriod != null) {
            final long rx = usageOverPeriod.getRxBytes();
            final long tx = usageOverPeriod.getTxBytes();
            if (!quiet) {
                Log.e(TAG, String.format("%s %s usage (IMSI %s): rx=%d, tx=%d, total=%s", label, net, imsi, rx, tx, Util.humanizeBytes(rx + tx)));
            }
        }
    }

    private void _testNSQuerySummary(final String label, final String net, final int networkType, final String imsi, long since, long until, boolean quiet) {
        NetworkStats queryResult = null;
        try {
            queryResult = networkStatsManager.querySummary(networkType, imsi, since, until);
        } catch (Exception RemoteException) {
            Log.e(TAG, String.format("Can't call querySummary(): %s", RemoteException));
        }

        if (queryResult != null) {
            // Extract usage by UID
            final Map<Integer, long[]> usages = new Hashtable<Integer, long[]>();
            final NetworkStats.Bucket dataSet = new NetworkStats.Bucket();
            while (queryResult.hasNextBucket()) {
                queryResult.getNextBucket(dataSet);
                final int uidKey = dataSet.getUid();
                final long rx = dataSet.getRxBytes();  // bytes received
                final long tx = dataSet.getTxBytes();  // bytes sent
                long[] uuusage = usages.get(uidKey);
                if (uuusage == null) {
                    uuusage = new long[]{rx, tx};
                    usages.put(uidKey, uuusage);
                } else {
                    uuusage[0] += rx;
                    uuusage[1] += tx;
                }
            }

            queryResult.close();

            // Display usages
            if (!quiet) {
                for (final Map.Entry<Integer, long[]> usage : usages.entrySet()) {
                    final int uid = usage.getKey();
                    final long[] data = usage.getValue();
                    final long rx = data[0];
                    final long tx = data[1];
                    final long total = rx + tx;
                    if (total > 0 && (uid == 10118 || uid == 10128)) {
                        Log.e(TAG, String.format("%s %s usage (IMSI %s) for uid=%d: rx=%d, tx=%d, total=%s", label, net, imsi, uid, rx, tx, Util.humanizeBytes(total)));
                    }
                }
            }
        }
    }

}
