/*
 * Keeps per-application data-usage counts up to date. On each updateUsages call it reads each
 * installed app's traffic, either from Android NetworkStats day totals through an adapter or from
 * an older per-uid counter source, and turns those readings into deltas against stored baselines
 * that it reports to weakly held listeners. A single instance is built with createOrGetInstance
 * and later fetched with getInstance. Baselines live in two managers, one for the older counters
 * and one for NetworkStats day totals, and are written back after listeners hear of each delta.
 * Tethering over USB, Wi-Fi and Bluetooth is counted under negative pseudo uids read from the
 * tethering interfaces, and tethering start and stop events reset those baselines or request a
 * refresh.
 */
package com.daltario.datausage.report;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.net.AndroidNetworkStatsAdapter;
import com.daltario.datausage.net.NetHelper;
import com.daltario.datausage.net.NetworkMonitor;
import com.daltario.datausage.net.TetheringStateTracker;
import com.daltario.datausage.net.UsageByAppStatsSource;
import com.daltario.datausage.net.UsageByAppStatsSourceMgr;
import com.daltario.datausage.service.NetMonitorService;
import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.usage.UsageCounters;
import com.daltario.datausage.usage.byapp.AppUsage;
import com.daltario.datausage.usage.byapp.AppXxLastMgr;
import com.daltario.datausage.usage.byapp.AppXxLastNsDayMgr;
import com.daltario.datausage.usage.byapp.G3wCountersSource;
import com.daltario.datausage.usage.byapp.InstalledAppsMgr;
import com.daltario.datausage.usage.byapp.StdAppUsageUpdater;
import com.daltario.datausage.util.TimeChangeDetector;
import com.daltario.datausage.util.TimeChangeDetectorImpl;
import com.daltario.datausage.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * UseSparseArrays is suppressed because the update code keys HashMaps by Integer uid; TargetApi(8)
 * matches the API 8 check in getCurrentCountingAbility, below which no counting ability is
 * reported.
 */
@SuppressLint("UseSparseArrays")
@TargetApi(8)
public class AppUsageUpdater implements TetheringStateTracker.TetheringStateListener, AppDataUsageSource
{
    final private static String LOG_TAG = "3gw.AppUsageUpdater";

    /**
     * Marks a counter that could not be read. getOneAppUsageNumbers returns it when the older
     * source has no numbers, and NetworkStats day totals that were not determined carry it;
     * getDeltaUsageForOneApp turns it into a zero delta instead of subtracting it.
     */
    final private static long TRAFFIC_UNDETERMINED = -1L;

    /* Pseudo app uids of tethered traffic: */
    final private static int USB_TETHERED_APPUID = -105;
    /**
     * The pseudo uids are negative, so they cannot collide with real Android uids, which are never
     * negative. getOneAppUsageNumbers maps each to its tethering interface, and updateUsages
     * reclasses this one alone as mobile usage while Wi-Fi tethering is active.
     */
    final private static int TETHERED_VIA_WIFI_APPUID = -110;
    final private static int BT_TETHERED_APPUID = -120;

    //***** Singleton:  *****
    private static AppUsageUpdater singleton = null;
    /**
     * Lazily creates the one instance, synchronized on the class so two threads cannot build two.
     * If the constructor throws because no counting ability exists, nothing is stored and a later
     * call tries again.
     */
    public static synchronized AppUsageUpdater createOrGetInstance( Context ctx )
    {
        if( singleton == null )
            singleton = new AppUsageUpdater( ctx );
        return singleton;
    }
    /**
     * Never builds the instance, unlike createOrGetInstance, and throws if none exists yet, so
     * callers must run after creation.
     */
    public static synchronized AppUsageUpdater getInstance()
    {
        if( singleton == null )
        {
            throw new G3WatchdogException( LOG_TAG,
                                        "Can't get AppUsageUpdater singleton: not created yet." );
        }
        return singleton;
    }

    /**
     * Identifies the sources of application statistics that are potentially available on this
     * device.
     */
    public enum CountingAbility
    {
        NONE,
        NETWORKSTATS,
        /**
         * NETWORKSTATS_NO_PERM is the API 24+ case where NetworkStats is the only route considered
         * but its permission is missing, so counting is possible in principle yet currently off.
         */
        NETWORKSTATS_NO_PERM,
        /**
         * VINTAGE_SOURCE is the older per-uid counter source obtained through
         * UsageByAppStatsSourceMgr.
         */
        VINTAGE_SOURCE,
    }


    /**
     * Shared by all calls and instances: null means the manager was not asked yet, and once set
     * the availability of an older source is never checked again.
     */
    private static Boolean hasOldAvailableUbaSource = null;

    /**
     * Indicates which mechanism (if any) can be used to get application statistics on data
     * usage on this device.
     */
    public static CountingAbility getCurrentCountingAbility( Context ctx )
    {
        // NONE is what devices below API 8 get.
        CountingAbility countingAbility = CountingAbility.NONE;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )     // API 8+
        {
            // The source manager is queried only on the first call; every later call reuses the
            // cached Boolean.
            if( hasOldAvailableUbaSource == null )
            {
                UsageByAppStatsSourceMgr ubaStatsSourceMgr =
                                            UsageByAppStatsSourceMgr.createOrGetInstance( ctx );
                hasOldAvailableUbaSource = Boolean.valueOf(
                                                    ubaStatsSourceMgr.hasAvailableSource() );
            }

            // API 8 to 22 can only use the older source.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )     // API: 8-22
            {
                if( hasOldAvailableUbaSource )
                    countingAbility = CountingAbility.VINTAGE_SOURCE;
            }
            else if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N )  // API: 23
            {
                // On API 23 NetworkStats wins when its permission is granted, with the older
                // source as the fallback.
                if( AndroidNetworkStatsAdapter.hasNetworkStatsPermission( ctx ) )
                    countingAbility = CountingAbility.NETWORKSTATS;
                else if( hasOldAvailableUbaSource )
                    countingAbility = CountingAbility.VINTAGE_SOURCE;
            }
            else     // API: 24+
            {
                // From API 24 the older source is not consulted: the answer is NETWORKSTATS or
                // NETWORKSTATS_NO_PERM, never NONE.
                if( AndroidNetworkStatsAdapter.hasNetworkStatsPermission( ctx ) )
                    countingAbility = CountingAbility.NETWORKSTATS;
                else
                    countingAbility = CountingAbility.NETWORKSTATS_NO_PERM;
            }
        }

        return countingAbility;
    }
    /**
     * True for every ability except NONE, including a missing permission; the constructor requires
     * this to be true.
     */
    public static boolean isAppDataUsageCountingPotentiallyAvailableOnThisDevice( Context ctx )
    {
        return (getCurrentCountingAbility( ctx ) != CountingAbility.NONE);
    }
    /**
     * Unlike the potential check, a missing NetworkStats permission counts as unavailable here.
     */
    public static boolean isAppDataUsageCountingCurrentlyAvailableOnThisDevice( Context ctx )
    {
        CountingAbility ca = getCurrentCountingAbility( ctx );
        return (ca == CountingAbility.NETWORKSTATS)
               || (ca == CountingAbility.VINTAGE_SOURCE);
    }
    /**
     * True only for the API 24+ case where NetworkStats needs a permission that is not granted.
     */
    public static boolean isAppDataUsageCountingCurrentlyDisabledOnThisDevice( Context ctx )
    {
        CountingAbility ca = getCurrentCountingAbility( ctx );
        return (ca == CountingAbility.NETWORKSTATS_NO_PERM);

    }


    /**
     * Application context, so the long-lived singleton does not hold on to an activity or service
     * context.
     */
    private Context context;

    /**
     * Active older per-uid source, or null when none is available; chosen by
     * determineVintageUbaStatsSource.
     */
    private UsageByAppStatsSource statsSource;
    /**
     * Sources in the order the manager returns them; index 0 is the default and index 1 is what
     * getUbaAltStatsSource offers.
     */
    private List<UsageByAppStatsSource> availableStatsSources;
    /**
     * True only when a memorized alternative id matched a source other than the default.
     */
    private boolean usingAltStatsSource;

    /**
     * Weak references, so registration alone does not keep a listener alive; cleared entries are
     * purged lazily. The list object itself is the lock for every access to it.
     */
    private List<WeakReference<AppDataUsageListener>> dataUsageListeners;
    private TetheringStateTracker tetheringStateTracker;
    /**
     * Supplies per-app day totals already counted; null until setG3wCountersSource is called, and
     * while null updateUsages skips the day counter top-up.
     */
    private G3wCountersSource g3wCountersSource;

    /**
     * Baselines of the older per-uid counters; null when no older source exists, in which case
     * getDeltaUsageForOneApp returns zero deltas.
     */
    private AppXxLastMgr appXxLastMgr;
    /**
     * Baselines of NetworkStats day totals per app and network type; null when the adapter cannot
     * be used on this device.
     */
    private AppXxLastNsDayMgr appXxLastNsDayMgr;
    /**
     * Null until the first updateUsages run, so the NetworkStats baseline reset cannot fire on the
     * first update.
     */
    private Boolean usedNetworkStats;    /* whether the appXxLastNsDayMgr was used the last
                                              time the updateUsages() function was run */

    private SettingsMgr settingsMgr;
    /**
     * Supplies the list of apps that updateUsages walks.
     */
    private InstalledAppsMgr installedAppsMgr;


    /**
     * Throws when getCurrentCountingAbility reports NONE. The older source must be chosen before
     * appXxLastMgr is built, since that manager is constructed around it.
     */
    private AppUsageUpdater( Context ctx )
    {
        if( !isAppDataUsageCountingPotentiallyAvailableOnThisDevice( ctx ) )
        {
            throw new G3WatchdogException(
                LOG_TAG, "Application data usage counting is not available on your device" );
        }

        context = ctx.getApplicationContext();
        g3wCountersSource = null;

        settingsMgr = SettingsMgr.getInstance( context );
        installedAppsMgr = InstalledAppsMgr.createOrGetInstance( context );

        determineVintageUbaStatsSource();
        appXxLastMgr = (statsSource != null) ? new AppXxLastMgr( installedAppsMgr, statsSource )
                                             : null;
        usedNetworkStats = null;

        if( AndroidNetworkStatsAdapter.canPotentiallyBeUsedOnThisDevice() )
        {
            // Shares the NetworkMonitor's time change detector when a monitor exists, else a
            // context-wide one.
            appXxLastNsDayMgr = AppXxLastNsDayMgr.createOrGetInstance(
                                                                context, installedAppsMgr,
                                                                getTimeChangeDetector() );
        }
        else
        {
            appXxLastNsDayMgr = null;
        }

        dataUsageListeners = new ArrayList<>();

        // Registered as a tethering listener before the first refresh so tethering start and stop
        // events reach this instance.
        tetheringStateTracker = TetheringStateTracker.createOrGetInstance( context );
        tetheringStateTracker.registerListener( this );
        tetheringStateTracker.refresh();
    }


    /**
     * Optional; until set, updateUsages skips topping up deltas to the NetworkStats day totals.
     */
    public void setG3wCountersSource( G3wCountersSource ctrsSource )
    {
        g3wCountersSource = ctrsSource;
    }


    /**
     * Picks the active older source: the first available one by default, or the one whose id was
     * memorized in settings. A memorized id that matches no available source is deleted from
     * settings, so the default stays in use afterwards.
     */
    private void determineVintageUbaStatsSource()
    {
        statsSource = null;
        usingAltStatsSource = false;

        availableStatsSources =
                UsageByAppStatsSourceMgr.createOrGetInstance( context ).getAvailableSources();
        // Leaves statsSource null and usingAltStatsSource false when nothing is available.
        if( availableStatsSources.isEmpty() )
            return;

        statsSource = availableStatsSources.get( 0 );
        String memorizedAltSourceId = settingsMgr.getUbaAltStatsSourceId();
        // No memorized id, or one equal to the default, keeps the default with the flag false.
        if( (memorizedAltSourceId == null)
            || memorizedAltSourceId.equals( statsSource.getId() ) )
        {
            return;
        }

        /* A memorized choice differs from the default UBA source => look for it: */
        boolean foundMemorizedSource = false;
        for( UsageByAppStatsSource source : availableStatsSources )
        {
            if( source.getId().equals( memorizedAltSourceId ) )
            {
                statsSource = source;
                // Both flags become true together; usingAltStatsSource stays false if the loop
                // finds no match.
                foundMemorizedSource = usingAltStatsSource = true;
                break;
            }
        }

        if( !foundMemorizedSource )   /* the memorized source was not found => delete it: */
        {
            settingsMgr.deleteUbaAltStatsSourceId();
            if( Log.isLoggable( LOG_TAG, Log.DEBUG ) )
            {
                Log.d( LOG_TAG, "Invalid memorized UBA stats source => deleted" );
            }
        }

    }


    public UsageByAppStatsSource getUbaStatsSource()
    {
        return statsSource;
    }


    /**
     * Reports the second available source whether or not it is the active one; null with fewer
     * than two sources.
     */
    public UsageByAppStatsSource getUbaAltStatsSource()
    {
        if( availableStatsSources.size() >= 2 )
            return availableStatsSources.get( 1 );
        return null;
    }
    public String getUbaAltStatsSourceId()
    {
        UsageByAppStatsSource source = getUbaAltStatsSource();
        return (source != null) ? source.getId() : null;
    }


    public boolean isUsingUbaAltStatsSource()
    {
        return usingAltStatsSource;
    }


    /**
     * Null when no older source is available.
     */
    public String getTrafficStatsSourceId()
    {
        return (statsSource != null) ? statsSource.getId() : null;
    }


    /**
     * Reuses the detector owned by a running NetworkMonitor when there is one; otherwise falls
     * back to a context-wide instance.
     */
    private TimeChangeDetector getTimeChangeDetector()
    {
        NetworkMonitor instance = NetworkMonitor.getInstanceOrNull();
        return (instance != null) ? instance.getTimeChangeDetector()
                                  : TimeChangeDetectorImpl.createOrGetInstance( context );
    }


    /**
     * Re-runs source selection so a newly memorized alternative id is applied to statsSource.
     */
    public void onSettingsChanged()
    {
        determineVintageUbaStatsSource();
    }


    /**
     * Resets baselines in whichever managers exist; synchronized on this instance like
     * updateUsages, so a reset cannot interleave with an update.
     */
    synchronized public void initAppXxLastForAllApps()
    {
        if( appXxLastMgr != null )
        {
            appXxLastMgr.initAppXxLastForAllApps();
        }
        if( appXxLastNsDayMgr != null )
        {
            appXxLastNsDayMgr.initAppXxLastForAllApps( true );
        }
    }


    @Override
    public boolean registerAppDataUsageListener( AppDataUsageListener listener )
    {
        // Dead entries are purged first so the list does not accumulate cleared references.
        purgeDataUsageListeners();

        synchronized( dataUsageListeners )
        {
            for( WeakReference<AppDataUsageListener> listenerRef : dataUsageListeners )
            {
                // Duplicates are found by identity, not equals; a listener already present makes
                // this return false.
                if( listenerRef.get() == listener )      /* already registered => do nothing */
                    return false;
            }

            dataUsageListeners.add( new WeakReference<>( listener ) );
            return true;
        }
    }
    /**
     * Returns true only when the listener was found. Its reference is cleared rather than removed
     * inside the for-each loop, since removing there would break the iteration; the purge that
     * follows drops it along with any other cleared entries.
     */
    @Override
    public boolean unregisterAppDataUsageListener( AppDataUsageListener listener )
    {
        boolean found = false;
        boolean foundNullListener = false;

        synchronized( dataUsageListeners )
        {
            for( WeakReference<AppDataUsageListener> listenerRef : dataUsageListeners )
            {
                AppDataUsageListener realListener = listenerRef.get();
                if( realListener == null )
                {
                    foundNullListener = true;
                    continue;
                }
                else if( realListener == listener )
                {
                    found = true;
                    listenerRef.clear();
                    break;
                }
            }

            if( found || foundNullListener )
                purgeDataUsageListeners();

            return found;
        }

    }
    /**
     * Removes entries whose referent is gone, using the iterator's remove so the list can shrink
     * while walked. Callers may already hold the list's lock; Java monitors are reentrant, so the
     * nested synchronized block does not block them.
     */
    private void purgeDataUsageListeners()
    {
        synchronized( dataUsageListeners )
        {
            for( Iterator<WeakReference<AppDataUsageListener>> iter = dataUsageListeners.iterator();
                 iter.hasNext(); )
            {
                if( iter.next().get() == null )
                    iter.remove();
            }
        }

    }


    /**
     * Calculates and updates the data usage of every application since the last update.
     */
    synchronized public void updateUsages( AndroidNetworkStatsAdapter refreshByUidStats,
                                           boolean updateWimaxUsages,
                                           NetMonitorService.MobileConnectionState oldConnectState,
                                           NetMonitorService.MobileConnectionState newConnectState,
                                           NetworkMonitor.UpdateTrafficInfo updateInfo,
                                           boolean ignoreRoamingFlag,
                                           boolean applyDayCounterAdjustment )
    {
        int appUid;
        long[] ctrs;
        long rxDelta;
        long txDelta;
        // The usage type depends on whether the new state is mobile and on the roaming flag; see
        // getUsageTypeFromNetworkState.
        UsageCounters.UsageType usageType = getUsageTypeFromNetworkState(
                                                                oldConnectState,
                                                                newConnectState,
                                                                ignoreRoamingFlag );
        // Same roaming rule as the usage type; it decides how Wi-Fi tethering traffic is classed
        // below.
        boolean roamingFlag = (NetHelper.isRoaming( context ) && !ignoreRoamingFlag);
        boolean tetheringViaWifi = NetHelper.isTetheringViaWifi( context );
        NetworkMonitor netMon = NetworkMonitor.getInstance();

        // Calculate app usage for the whole day:
        List<AppUsage> usages =
                        StdAppUsageUpdater.getInstance().getUsages( usageType,
                                                                    UsageCounters.PeriodType.DAY,
                                                                    true );
        // Sums what apps already counted today for this usage type, so the residue below is the
        // part of the day counter not yet assigned to any app.
        long usageSumRx = 0;
        long usageSumTx = 0;
        long[] usageNums;
        for( AppUsage usage : usages )
        {
            appUid = usage.uid;
            if( appUid != -100 )    // pseudo-uid excluded from the sum
            {
                usageNums = usage.getUsageForPeriodAndType( UsageCounters.PeriodType.DAY,
                                                            usageType );
                usageSumRx += usageNums[0];
                usageSumTx += usageNums[1];
            }
        }

        // Residue is the device day counter minus the apps' day sum. Example: a mobile rxDay of
        // 5000 with apps summing 4200 gives an rxResidue of 800, the most the new rx deltas may
        // add up to when the older source is used.
        long rxResidue = 0;
        long txResidue = 0;
        if( usageType == UsageCounters.UsageType.LOCAL )
        {
            UsageCounters theCtrs = netMon.getMobileCtrs();
            rxResidue = theCtrs.rxDay - usageSumRx;
            txResidue = theCtrs.txDay - usageSumTx;
        }
        else if( usageType == UsageCounters.UsageType.ROAMING )
        {
            UsageCounters theCtrs = netMon.getRoamingCtrs();
            rxResidue = theCtrs.rxDay - usageSumRx;
            txResidue = theCtrs.txDay - usageSumTx;
        }
        else    // WIFI
        {
            UsageCounters theCtrs = netMon.getWifiCtrs();
            rxResidue = theCtrs.rxDay - usageSumRx;
            txResidue = theCtrs.txDay - usageSumTx;
        }

        // Refreshes tethering interface names before getOneAppUsageNumbers reads their counters.
        tetheringStateTracker.refresh();

        // Listeners hear of the update before any per-app delta, with this usage type and update
        // info.
        notifyListenersOfPreUpdate( usageType, updateInfo );

        // Per-app results are collected first and applied only after the scaling pass, because
        // adjustDelta needs every delta before it can work out its scale factor.
        Map<Integer, AppUsageChange> usageChangesByAppUid = new HashMap<>();
        // Apps whose single delta exceeds the residue, with their deltas summed; when any exist,
        // adjustDelta scales only these.
        Map<Integer, Long> rxDeltaCandidates = new HashMap<>();
        Map<Integer, Long> txDeltaCandidates = new HashMap<>();
        long rxDeltaCandidatesSum = 0;
        long txDeltaCandidatesSum = 0;

        // WiMAX figures are merged only into mobile usage types; for WIFI the flag is forced off.
        updateWimaxUsages = (updateWimaxUsages
                             && ((usageType == UsageCounters.UsageType.LOCAL)
                                 || (usageType == UsageCounters.UsageType.ROAMING)));

        // A non-null adapter means NetworkStats is used for this update, which also needs
        // appXxLastNsDayMgr to exist, since that manager supplies the NetworkStats uid mapping and
        // baselines.
        boolean ubaStatsSourceAvailable = (refreshByUidStats != null);
        int nsNetType = -1;
        long nsStartDate = -1;
        long nsEndDate = -1;
        Map<Integer, long[]> usageByAppUid = null;
        Map<Integer, long[]> wimaxUsageByAppUid = null;
        if( ubaStatsSourceAvailable )
        {
            // NetworkStats is queried from the start of the update's day up to the update time,
            // capped at the end of that day. Example: an update at 14:30 queries midnight to 14:30
            // of the same day, so the figures returned are totals for that day.
            nsNetType = UsageCounters.getNetworkTypeForUsageType( usageType );
            long assumedDriverStartDateMs  =
                                        Util.getStartOfDayDateMs( updateInfo.timestampMs );
            long assumedDriverEndDateMs =
                                        Util.getEndOfDayDateMs( assumedDriverStartDateMs );
            nsStartDate = assumedDriverStartDateMs;
            nsEndDate = Math.min( updateInfo.timestampMs,
                                  assumedDriverEndDateMs );
            // usageByAppUid stays null when NetworkStats is not available for this network type,
            // which sends every app through the older source below.
            if( refreshByUidStats.isAvailableOnThisDevice( context, nsNetType ) )
            {
                usageByAppUid = refreshByUidStats.getUsageByApp( nsNetType, nsStartDate,
                                                                 nsEndDate );
            }
            if( updateWimaxUsages
                && refreshByUidStats.isAvailableOnThisDevice( context,
                                                              ConnectivityManager.TYPE_WIMAX ) )
            {
                wimaxUsageByAppUid =
                            refreshByUidStats.getUsageByApp( ConnectivityManager.TYPE_WIMAX,
                                                             nsStartDate, nsEndDate );
            }
        }
        boolean ubaStatsSourceAlreadySent = false;   // whether the mixed-apps Ns usage was already assigned to an app

        // Totals of all deltas, compared against the residues after the loop.
        long deltaSumRx = 0;
        long deltaSumTx = 0;

        // Each entry yields one AppUsageChange keyed by its uid; a later entry with the same uid
        // replaces the earlier one.
        List<InstalledAppsMgr.AppDesc> installedApps = installedAppsMgr.getInstalledAppsList();
        for( InstalledAppsMgr.AppDesc theApp : installedApps )
        {
            int appDescUid = theApp.uid;
            appUid = appDescUid;
            Integer nsAppUid = appUid;
            // Read for every app, even when NetworkStats supplies the delta, because these raw
            // counters become the older baselines in updateOneAppUsage.
            ctrs = getOneAppUsageNumbers( appUid );
            UsageCounters.UsageType usageTypeForApp = usageType;
            // Wi-Fi tethering traffic is counted as mobile usage, local or roaming by the roaming
            // flag, even when the overall usage type is WIFI.
            if( (appUid == TETHERED_VIA_WIFI_APPUID)
                 && tetheringViaWifi )
            {
                usageTypeForApp = roamingFlag ? UsageCounters.UsageType.ROAMING
                                              : UsageCounters.UsageType.LOCAL;
            }

            long[] deltaUsage = null;
            long nsRxDay = TRAFFIC_UNDETERMINED;
            long nsTxDay = TRAFFIC_UNDETERMINED;
            long nsWimaxRxDay = TRAFFIC_UNDETERMINED;
            long nsWimaxTxDay = TRAFFIC_UNDETERMINED;
            long nsDeltaWimaxRxDay;
            long nsDeltaWimaxTxDay;
            // Per-app copy, so an app whose shared NetworkStats usage is dropped can skip the day
            // counter top-up without affecting other apps.
            boolean applyDayCounterAdjustmentForApp = applyDayCounterAdjustment;

            if( ubaStatsSourceAvailable && (usageByAppUid != null) )
            {
                // Maps the app uid to the uid NetworkStats reports its traffic under; the array
                // returned next holds rx and tx deltas at indexes 0 and 1 and the current day
                // totals at 2 and 3.
                nsAppUid = appXxLastNsDayMgr.getNsAppUid( appUid, true );
                long[] nsDeltaUsageForOneApp =
                                getNsDeltaUsageForOneApp( nsNetType, appUid, nsAppUid,
                                                          usageByAppUid );
                nsRxDay = nsDeltaUsageForOneApp[2];
                nsTxDay = nsDeltaUsageForOneApp[3];
                // Only determined day totals give a NetworkStats delta; otherwise deltaUsage stays
                // null and the older source is used.
                if( (nsRxDay != TRAFFIC_UNDETERMINED) && (nsTxDay != TRAFFIC_UNDETERMINED) )
                {
                    deltaUsage = new long[] { nsDeltaUsageForOneApp[0],
                                              nsDeltaUsageForOneApp[1] };

                    if( updateWimaxUsages && (wimaxUsageByAppUid != null) )
                    {
                        nsDeltaUsageForOneApp =
                                getNsDeltaUsageForOneApp( ConnectivityManager.TYPE_WIMAX,
                                                          appUid, nsAppUid,
                                                          wimaxUsageByAppUid );
                        nsWimaxRxDay = nsDeltaUsageForOneApp[2];
                        nsWimaxTxDay = nsDeltaUsageForOneApp[3];
                        if( (nsWimaxRxDay != TRAFFIC_UNDETERMINED)
                            && (nsWimaxTxDay != TRAFFIC_UNDETERMINED) )
                        {
                            nsDeltaWimaxRxDay    = nsDeltaUsageForOneApp[0];
                            nsDeltaWimaxTxDay    = nsDeltaUsageForOneApp[1];
                            // WiMAX deltas are added to the mobile ones, so listeners see one
                            // combined delta per app.
                            deltaUsage = new long[] {
                                                    deltaUsage[0] + nsDeltaWimaxRxDay,
                                                    deltaUsage[1] + nsDeltaWimaxTxDay, };
                        }
                    }

                }

                // Among apps mapped to the shared uid, only the first in list order whose
                // non-forced uid lookup returns non-null keeps the shared usage; every other one
                // gets zero deltas and no top-up, so the shared traffic is counted once. Day
                // totals are still recorded for all of them, so their baselines advance.
                if( nsAppUid.intValue() == -5 )    // Ns uid shared by several apps
                {
                    if( !ubaStatsSourceAlreadySent )
                    {
                        Integer oldAndroidNsAppUid = appXxLastNsDayMgr.getNsAppUid( appUid, false );
                        if( oldAndroidNsAppUid != null )
                        {
                            ubaStatsSourceAlreadySent = true;
                        }
                        else
                        {
                            deltaUsage = new long[] { 0L, 0L, 0L, 0L };    // removes Ns usage
                            applyDayCounterAdjustmentForApp = false;
                        }
                    }
                    else    /* the shared Ns usage was already assigned to another app */
                    {
                        deltaUsage = new long[] { 0L, 0L, 0L, 0L };    // removes Ns usage
                        applyDayCounterAdjustmentForApp = false;
                    }
                }

            }

            // Any non-null deltaUsage, even an all-zero one from the shared-uid rule, means
            // NetworkStats numbers are used.
            boolean useNsUsages = (deltaUsage != null);
            if( !useNsUsages )     // no Ns usage numbers => use the vintage source ones:
            {
                // A set third element means the counters came from a tethering interface, which
                // makes getDeltaUsageForOneApp swap rx and tx.
                long[] vintageDeltaUsage = getDeltaUsageForOneApp( appUid, ctrs[0], ctrs[1],
                                                                   (ctrs[2] != 0) );
                rxDelta = vintageDeltaUsage[0];
                txDelta = vintageDeltaUsage[1];
            }
            else
            {
                rxDelta = deltaUsage[0];
                txDelta = deltaUsage[1];
            }

            // Separate NetworkMonitor flags can switch the top-up off for Wi-Fi and for mobile
            // usage.
            boolean doNotAdjustG3wDayCtrs =
                    netMon.getNSDoNotAdjustDayCounterFlag(
                            (usageTypeForApp == UsageCounters.UsageType.WIFI)
                            ? "nsDoNotAdjustWifiDayCounter"
                            : "nsDoNotAdjustMobileDayCounter" );
            // Top-up: raise the delta so that the app's counted day total reaches the NetworkStats
            // day total.
            if( useNsUsages
                && applyDayCounterAdjustmentForApp
                && !doNotAdjustG3wDayCtrs
                && (g3wCountersSource != null) )
            {
                long[] g3wDayUsage = g3wCountersSource.getAppUsageForPeriodAndType(
                                                    appUid, UsageCounters.PeriodType.DAY,
                                                    usageTypeForApp );
                if( g3wDayUsage != null )
                {
                    long g3wDayRx = g3wDayUsage[0];
                    long g3wDayTx = g3wDayUsage[1];

                    // For mobile types the app's local and roaming day totals are added together,
                    // so both kinds are compared against the single NetworkStats figure; WIFI has
                    // no counterpart.
                    UsageCounters.UsageType counterpartUsageType = null;
                    switch( usageTypeForApp )
                    {
                        case ROAMING:
                            counterpartUsageType = UsageCounters.UsageType.LOCAL;
                            break;
                        case LOCAL:
                            counterpartUsageType = UsageCounters.UsageType.ROAMING;
                            break;
                    }

                    if( counterpartUsageType != null )
                    {
                        g3wDayUsage = g3wCountersSource.getAppUsageForPeriodAndType(
                                appUid, UsageCounters.PeriodType.DAY, counterpartUsageType );
                        if( g3wDayUsage != null )
                        {
                            g3wDayRx += g3wDayUsage[0];
                            g3wDayTx += g3wDayUsage[1];
                        }
                    }

                    // Example: a NetworkStats day rx of 10000 (WiMAX included), an app day rx of
                    // 7000 and an rxDelta of 2000 give missingRx 1000, so rxDelta becomes 3000.
                    // Negative shortfalls are ignored, so a delta is never lowered here.
                    if( rxDelta >= 0 )
                    {
                        long nsRxDayTotal = (nsRxDay != TRAFFIC_UNDETERMINED) ? nsRxDay : 0;
                        if( nsWimaxRxDay != TRAFFIC_UNDETERMINED )
                            nsRxDayTotal += nsWimaxRxDay;
                        long missingRx = nsRxDayTotal - (g3wDayRx + rxDelta);
                        if( missingRx > 0 )
                            rxDelta += missingRx;
                    }
                    if( txDelta >= 0 )
                    {
                        long nsTxDayTotal = (nsTxDay != TRAFFIC_UNDETERMINED) ? nsTxDay : 0;
                        if( nsWimaxTxDay != TRAFFIC_UNDETERMINED )
                            nsTxDayTotal += nsWimaxTxDay;
                        long missingTx = nsTxDayTotal - (g3wDayTx + txDelta);
                        if( missingTx > 0 )
                            txDelta += missingTx;
                    }

                }

            }

            // rx and tx keep the raw counters for the older baselines, and the NetworkStats day
            // totals are kept for their own baselines; updateOneAppUsage stores both.
            AppUsageChange usageChange =
                new AppUsageChange( appUid, theApp.packageName, usageTypeForApp,
                                    ctrs[0], ctrs[1],
                                    nsAppUid,
                                    nsRxDay, nsTxDay, nsWimaxRxDay, nsWimaxTxDay,
                                    rxDelta, txDelta );
            usageChangesByAppUid.put( appUid, usageChange );

            deltaSumRx += rxDelta;
            // A candidate is a delta larger than the whole residue on its own.
            if( rxDelta > rxResidue )
            {
                rxDeltaCandidates.put( appDescUid, rxDelta );
                rxDeltaCandidatesSum += rxDelta;
            }

            deltaSumTx += txDelta;
            if( txDelta > txResidue )
            {
                txDeltaCandidates.put( appDescUid, txDelta );
                txDeltaCandidatesSum += txDelta;
            }

        }

        // Scaling applies only to the older source; NetworkStats deltas are passed on unscaled.
        if( !ubaStatsSourceAvailable )
        {
            if( deltaSumRx > rxResidue )
                adjustDelta( usageChangesByAppUid, rxResidue, deltaSumRx,
                             rxDeltaCandidates, rxDeltaCandidatesSum, true );
            if( deltaSumTx > txResidue )
                adjustDelta( usageChangesByAppUid, txResidue, deltaSumTx,
                             txDeltaCandidates, txDeltaCandidatesSum, false );
        }

        // Actual updating in array of applications:
        for( AppUsageChange change : usageChangesByAppUid.values() )
            updateOneAppUsage( change );

        /* If NetworkStats was used at the previous update but not now => reset all the
         * Ns xxLast values to undetermined: */
        boolean restoreInitialNsResets = false;
        if( !ubaStatsSourceAvailable
            && (usedNetworkStats != null) && usedNetworkStats )
        {
            restoreInitialNsResets = true;
        }

        if( restoreInitialNsResets )
            appXxLastNsDayMgr.initAllAppXxLastsToUndetermined();

        // The NetworkStats baselines are persisted only when they may have changed: after a
        // NetworkStats update or after the reset.
        if( ubaStatsSourceAvailable || restoreInitialNsResets )
            appXxLastNsDayMgr.store();
        // Remembered for the next call's reset decision.
        usedNetworkStats = ubaStatsSourceAvailable;

        // Post-update notification also purges dead listener references.
        notifyListenersOfPostUpdate();
    }


    /**
     * Scales down the apps' delta usages so that their sum does not exceed the day counter
     * residue.
     *
     * @param realDataUsage The day counter minus the usage already counted for the apps today.
     * @param newDataUsage The sum of the delta data usages of all applications.
     * @param appsDataUsage The delta data usage of each application exceeding realDataUsage.
     * @param appsTotalDataUsage The sum of the values in appsDataUsage.
     * @param rxTxFlag Whether Rx (true) or Tx (false) is processed.
     */
    private void adjustDelta( Map<Integer, AppUsageChange> usageChangesByAppUid,
                              long realDataUsage, long newDataUsage, Map<Integer, Long> appsDataUsage,
                              long appsTotalDataUsage, boolean rxTxFlag )
    {
        final String f = "%s - %sDelta (old / new): %d / %d";

        // Never negative; the caller invokes this only when the delta sum exceeds the residue.
        long excess = ((newDataUsage - realDataUsage) > 0) ? (newDataUsage - realDataUsage) : 0;
        if( !appsDataUsage.isEmpty() )
        {
            // Example: residue 1000, delta sum 1500, excess 500 and candidates summing 800 give a
            // multiplier of 1 - 500/800 = 0.375, so a candidate delta of 600 becomes 225 and the
            // whole excess comes out of the candidates. Non-candidate apps keep their deltas.
            float calculateMultiplier = appsTotalDataUsage != 0 ? 1 - ((float)excess / (float)appsTotalDataUsage) : 1;
            long oldAppDataUsageValue;
            long appDataUsage;
            int appUid;
            for( Map.Entry<Integer, Long> appDataUsageItem : appsDataUsage.entrySet() )
            {
                appUid = appDataUsageItem.getKey();
                oldAppDataUsageValue = appDataUsageItem.getValue();
                appDataUsage = Math.round(oldAppDataUsageValue * calculateMultiplier);
                if( rxTxFlag )
                {
                    // Only the adjusted field changes; rxDelta keeps the raw value for listeners.
                    usageChangesByAppUid.get( appUid ).rxAdjustedDelta = appDataUsage;
                    if( Log.isLoggable( LOG_TAG, Log.DEBUG ) )
                    {
                        Log.d( LOG_TAG, String.format( f, usageChangesByAppUid.get( appUid ).packageName,
                                "rx", oldAppDataUsageValue, appDataUsage ) );
                    }
                }
                else
                {
                    usageChangesByAppUid.get( appUid ).txAdjustedDelta = appDataUsage;
                    if( Log.isLoggable( LOG_TAG, Log.DEBUG ) )
                    {
                        Log.d( LOG_TAG, String.format( f, usageChangesByAppUid.get( appUid ).packageName,
                                "tx", oldAppDataUsageValue, appDataUsage ) );
                    }
                }

            }
        }
        else    // no single app exceeds the residue => scale all the apps' deltas
        {
            // Example: residue 100 with deltas 60 and 90, neither above the residue, gives excess
            // 50 and a multiplier of 1 - 50/150, about 0.667, so the deltas become 40 and 60,
            // summing to the residue.
            float calculateMultiplier = newDataUsage != 0 ? 1 - ((float)excess / (float)newDataUsage) : 1;
            long oldAppDataUsageValue;
            long appDataUsage;
            for( AppUsageChange theUsageChange : usageChangesByAppUid.values() )
            {
                oldAppDataUsageValue = rxTxFlag ? theUsageChange.rxDelta
                                                : theUsageChange.txDelta;
                // Zero and negative deltas are left unchanged.
                if( oldAppDataUsageValue > 0 )
                {
                    appDataUsage = Math.round( oldAppDataUsageValue * calculateMultiplier );
                    if( rxTxFlag )
                    {
                        theUsageChange.rxAdjustedDelta = appDataUsage;
                        if( Log.isLoggable( LOG_TAG, Log.DEBUG ) )
                        {
                            Log.d( LOG_TAG, String.format( f, theUsageChange.packageName,
                                                           "rx", oldAppDataUsageValue, appDataUsage ) );
                        }
                    }
                    else
                    {
                        theUsageChange.txAdjustedDelta = appDataUsage;
                        if( Log.isLoggable( LOG_TAG, Log.DEBUG ) )
                        {
                            Log.d( LOG_TAG, String.format( f, theUsageChange.packageName,
                                                           "tx", oldAppDataUsageValue, appDataUsage ) );
                        }
                    }
                }
            }
        }

    }


    /**
     * Returns {rx, tx, flag}. For tethering pseudo uids these are the current interface counters
     * with flag 1, or zeros with flag 0 when they cannot be read; for other uids they come from
     * the active older source, or are TRAFFIC_UNDETERMINED for both, always with flag 0.
     */
    public long[] getOneAppUsageNumbers( int appUid )
    {
        long[] ctrs = null;
        boolean pseudoFileFound = false;
        long rx;
        long tx;

        switch( appUid )
        {
            case USB_TETHERED_APPUID :
            {
                // A null interface name means this kind of tethering is not active, so no counters
                // are read.
                String usbInfName = tetheringStateTracker.getUsbTetheredInterfaceName();
                if( usbInfName != null )
                    ctrs = NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles( usbInfName );
                if( ctrs != null )
                {
                    rx = ctrs[0];
                    tx = ctrs[1];
                    pseudoFileFound = true;
                }
                else
                {
                    rx = 0;
                    tx = 0;
                }

                break;
            }

            case TETHERED_VIA_WIFI_APPUID :
                /* The traffic numbers of Wi-Fi tethering are those of the tethering interface. */
            {
                String tetherInfName = tetheringStateTracker.getWifiTetheredInterfaceName();
                if( tetherInfName != null )
                    ctrs = NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles( tetherInfName );
                if( ctrs != null )
                {
                    rx = ctrs[0];
                    tx = ctrs[1];
                    pseudoFileFound = true;
                }
                else
                {
                    rx = 0;
                    tx = 0;
                }

                break;
            }

            case BT_TETHERED_APPUID :
            {
                String btInfName = tetheringStateTracker.getBluetoothTetheredInterfaceName();
                if( btInfName != null )
                    ctrs = NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles( btInfName );
                if( ctrs != null )
                {
                    rx = ctrs[0];
                    tx = ctrs[1];
                    pseudoFileFound = true;
                }
                else
                {
                    rx = 0;
                    tx = 0;
                }

                break;
            }

            default :
            {
                ctrs = getTrafficNumbersForApp( appUid );
                if( ctrs != null )
                {
                    rx = ctrs[0];
                    tx = ctrs[1];
                }
                else
                {
                    rx = TRAFFIC_UNDETERMINED;
                    tx = TRAFFIC_UNDETERMINED;
                }

                break;
            }

        }

        return new long[] { rx, tx, pseudoFileFound ? 1 : 0 };
    }


    /**
     * Computes the delta from the stored baseline without storing the new counters, so repeated
     * calls measure from the same baseline until updateUsages stores a new one.
     */
    public long[] getUsbTetheredDeltaUsage( boolean defaultIncomingFlag )
    {
        long[] ctrs = getOneAppUsageNumbers( USB_TETHERED_APPUID );
        return getDeltaUsageForOneApp(
                    USB_TETHERED_APPUID, ctrs[0], ctrs[1],
                    (ctrs[2] != 0 ) );
    }


    /**
     * Applies one collected change: zeroes tethering deltas when there is no upstream connection,
     * informs listeners, then stores the new baselines.
     */
    private void updateOneAppUsage( AppUsageChange usageChange )
    {
        final int appUid = usageChange.appUid;
        final UsageCounters.UsageType usageType = usageChange.usageType;
        boolean isZeroTraffic = false;
        long rxDelta = usageChange.rxDelta;
        long txDelta = usageChange.txDelta;

        // USB and Bluetooth tethering count only while some internet connection exists; Wi-Fi
        // tethering only while that connection is over mobile.
        switch( appUid )
        {
            case USB_TETHERED_APPUID :
            case BT_TETHERED_APPUID :
                isZeroTraffic = !NetHelper.isConnectedToInternet( context );
                break;

            case TETHERED_VIA_WIFI_APPUID :
                isZeroTraffic = !NetHelper.isConnectedToInternetViaMobile( context );
                break;

        }

        // Only the reported deltas are zeroed; the baselines below still move to the current
        // counters, so the suppressed traffic is not reported later.
        if( isZeroTraffic )
        {
            rxDelta = txDelta = 0;
        }

        // Listeners hear of changes where rx or tx grew.
        if( (rxDelta > 0) || (txDelta > 0) )
        {
            notifyListenersOfUsageUpdated( appUid, usageType,
                                           rxDelta, txDelta,
                                           usageChange.rxAdjustedDelta,
                                           usageChange.txAdjustedDelta );
        }

        // The older baseline becomes the counters just read, so the next delta starts from here.
        if( appXxLastMgr != null )
            appXxLastMgr.setXxLastForApp( appUid, usageChange.rx, usageChange.tx );

        int nsNetType;
        // NetworkStats baselines are stored only for determined day totals, keyed by the app uid
        // rather than the NetworkStats uid.
        if( usageChange.rxNsDay != TRAFFIC_UNDETERMINED )
        {
            nsNetType = UsageCounters.getNetworkTypeForUsageType( usageType );
            appXxLastNsDayMgr.setXxLastForApp( usageChange.appUid, nsNetType,
                                               usageChange.rxNsDay, usageChange.txNsDay );
        }
        if( usageChange.rxNsDayWimax != TRAFFIC_UNDETERMINED )
        {
            appXxLastNsDayMgr.setXxLastForApp( usageChange.appUid,
                                               ConnectivityManager.TYPE_WIMAX,
                                               usageChange.rxNsDayWimax, usageChange.txNsDayWimax );
        }

    }


    /**
     * Returns {rxDelta, txDelta, rxDay, txDay}. With no entry for the NetworkStats uid all four
     * are zero, so the baseline becomes zero. With no baseline yet, or an rx baseline of -1, the
     * deltas are zero and only the day totals come back to seed the baseline. Otherwise each delta
     * is the total minus the baseline, e.g. 3500 - 3000 = 500, floored at zero when the total fell
     * below the baseline, such as after the day changed.
     */
    private long[] getNsDeltaUsageForOneApp( int nsNetType, int appUid, int nsAppUid,
                                             Map<Integer, long[]> usageByAppUid )
    {
        long[] deltaUsage;

        long[] usage = usageByAppUid.get( nsAppUid );
        if( usage == null )   /* no traffic so far for this app with this network type */
        {
            deltaUsage = new long[] { 0, 0, 0, 0 };
        }
        else
        {
            long rxDailyUsage = usage[0];
            long txDailyUsage = usage[1];

            AppXxLastNsDayMgr.AppXxLastNsDay stbAppXxLast =
                                appXxLastNsDayMgr.getXxLastForApp( appUid, nsNetType );
            if( (stbAppXxLast == null) || (stbAppXxLast.rx == -1) )
            {
                deltaUsage = new long[] { 0, 0, rxDailyUsage, txDailyUsage };
            }
            else
            {
                long rxCoef = stbAppXxLast.rx;
                long txCoef = stbAppXxLast.tx;

                long rxDelta = rxDailyUsage - rxCoef;
                if( rxDelta < 0 )
                {
                    if( Log.isLoggable( LOG_TAG, Log.VERBOSE ) )
                        Log.v( LOG_TAG, "getNsDeltaUsageForOneApp: rxDelta < 0 => rxDelta=0" );
                    rxDelta = 0;
                }
                long txDelta = txDailyUsage - txCoef;
                if( txDelta < 0 )
                {
                    if( Log.isLoggable( LOG_TAG, Log.VERBOSE ) )
                        Log.v( LOG_TAG, "getNsDeltaUsageForOneApp: txDelta < 0 => txDelta=0" );
                    txDelta = 0;
                }

                deltaUsage = new long[] { rxDelta, txDelta, rxDailyUsage, txDailyUsage };
            }
        }

        return deltaUsage;
    }


    /**
     * Get the data usage since the last registered data usage (term usually referred as "delta").
     *
     * @param appUid The UID of the application/user combination to get the data usage.
     * @param rxCtr The Rx counter obtained during the update.
     * @param txCtr The Tx counter obtained during the update.
     * @param rxTxFlag Whether the counters were read from a tethering interface, in which
     *                 case the Rx and Tx deltas are swapped.
     * @return The rx and tx data usage in a bi-dimensional array.
     */
    private long[] getDeltaUsageForOneApp( int appUid, long rxCtr, long txCtr, boolean rxTxFlag )
    {
        long rxDelta;
        long txDelta;

        // With no older source there are no baselines, so both deltas are zero; this case logs
        // without the isLoggable guard used elsewhere.
        if( appXxLastMgr == null )
        {
            rxDelta = txDelta = 0;
            Log.d( LOG_TAG, String.format(
                                "Can't update usage for app (uid=%d), no vintage UBA " +
                                    "source available => ignored",
                                appUid ) );
        }
        else
        {
            AppXxLastMgr.AppXxLast appCurrentStoredTrafficNumbers =
                                    appXxLastMgr.getXxLastForApp( appUid );
            // No stored baseline for this uid gives zero deltas.
            if( appCurrentStoredTrafficNumbers == null )
            {
                rxDelta = txDelta = 0;
                if( Log.isLoggable( LOG_TAG, Log.DEBUG ) )
                {
                    Log.d( LOG_TAG, String.format(
                                        "Can't update usage for app (uid=%d), xxLast ctrs " +
                                            "unknown => ignored",
                                        appUid ) );
                }
            }
            else
            {
                long rxLast = appCurrentStoredTrafficNumbers.rx;
                long txLast = appCurrentStoredTrafficNumbers.tx;
                // An undetermined counter gives zero; a baseline of -1 counts the whole counter as
                // new; otherwise the delta is counter minus baseline.
                if( rxCtr == TRAFFIC_UNDETERMINED )
                    rxDelta = 0;    // counter undetermined
                else if( rxLast == -1 )
                    rxDelta = rxCtr;
                else
                {
                    rxDelta = rxCtr - rxLast;
                    // A counter below its baseline means the counter restarted;
                    // NetHelper.adjustLastCtrValueIfNeeded supplies a replacement baseline for the
                    // subtraction.
                    if( rxDelta < 0 )
                    {
                        if( Log.isLoggable( LOG_TAG, Log.VERBOSE ) )
                        {
                            Log.v( LOG_TAG, "updateUsages: rx counter reset, probably " +
                                            "after a reboot" );
                        }
                        long adjustedRxLast = NetHelper.adjustLastCtrValueIfNeeded( rxCtr, rxLast );
                        rxDelta = rxCtr - adjustedRxLast;
                    }
                }
                if( txCtr == TRAFFIC_UNDETERMINED )
                    txDelta = 0;    // counter undetermined
                else if( txLast == -1 )
                    txDelta = txCtr;
                else
                {
                    txDelta = txCtr - txLast;
                    if( txDelta < 0)
                    {
                        if( Log.isLoggable( LOG_TAG, Log.VERBOSE ) )
                        {
                            Log.v( LOG_TAG, "updateUsages: tx counter reset, probably " +
                                            "after a reboot" );
                        }
                        long adjustedTxLast = NetHelper.adjustLastCtrValueIfNeeded( txCtr, txLast );
                        txDelta = txCtr - adjustedTxLast;
                    }
                }

                // Example: interface deltas of rx 300 and tx 900 are reported as rx 900 and tx
                // 300.
                if( rxTxFlag )
                {
                    long temp = rxDelta;
                    rxDelta = txDelta;
                    txDelta = temp;
                }
            }

        }

        return new long[] { rxDelta, txDelta };
    }


    /**
     * Both branches on the old state give the same mapping, so the result depends only on the new
     * state and roaming: mobile and roaming gives ROAMING, mobile otherwise LOCAL, and not mobile
     * gives WIFI.
     */
    private UsageCounters.UsageType getUsageTypeFromNetworkState(
                                                NetMonitorService.MobileConnectionState oldConnectState,
                                                NetMonitorService.MobileConnectionState newConnectState,
                                                boolean ignoreRoamingFlag )
    {
        boolean wasUsingMobile = NetworkMonitor.isConnectedToMobileNetwork( oldConnectState );
        boolean newIsUsingMobile = NetworkMonitor.isConnectedToMobileNetwork( newConnectState );
        boolean isRoaming = NetHelper.isRoaming( context ) && !ignoreRoamingFlag;

        UsageCounters.UsageType usageType =
                (wasUsingMobile
                ? (newIsUsingMobile
                   ? (isRoaming ? UsageCounters.UsageType.ROAMING
                                       : UsageCounters.UsageType.LOCAL)
                                    : UsageCounters.UsageType.WIFI)
                                : (newIsUsingMobile
                   ? (isRoaming ? UsageCounters.UsageType.ROAMING
                                       : UsageCounters.UsageType.LOCAL)
                                    : UsageCounters.UsageType.WIFI)) ;

        return usageType;
    }


    /**
     * A label for the method in use: NetworkStats when currently usable, else the older source's
     * id, else None.
     */
    public String getUsageByAppMethod()
    {
        return AndroidNetworkStatsAdapter.canCurrentlyBeUsedOnThisDevice( context )
                    ? "Android 6+ NetworkStats"
                    : ((statsSource != null) ? statsSource.getId() : "None");
    }


    /**
     * Null when there is no source or its refresh fails, which getOneAppUsageNumbers turns into
     * TRAFFIC_UNDETERMINED.
     */
    public long[] getTrafficNumbersForApp( int appUid )
    {
        return ((statsSource != null) && statsSource.refresh())
                    ? statsSource.getTrafficNumbersForApp( appUid ) : null;
    }


    /**
     * Each listener is called while the list's lock is held; an exception from one is logged and
     * ignored, so the remaining listeners and the update still run.
     */
    private void notifyListenersOfPreUpdate( UsageCounters.UsageType usageType,
                                             NetworkMonitor.UpdateTrafficInfo updateInfo )
    {
        synchronized( dataUsageListeners )
        {
            for( WeakReference<AppDataUsageListener> listenerRef : dataUsageListeners )
            {
                AppDataUsageListener listener = listenerRef.get();
                if( listener != null )
                {
                    try
                    {
                        listener.onPreAppUsagesUpdated( usageType, updateInfo );
                    }
                    catch( Exception e )
                    {
                        if( Log.isLoggable( LOG_TAG, Log.DEBUG ) )
                        {
                            Log.d( LOG_TAG, "Unable to invoke data usage listener " +
                                            "onPreAppUsagesUpdated() => ignored." );
                        }
                    }
                }
            }
        }

    }


    /**
     * Called from updateOneAppUsage once for each app whose rx or tx delta is positive; passes
     * both the raw and the scaled deltas.
     */
    private void notifyListenersOfUsageUpdated( int appUid,
                                                UsageCounters.UsageType usageType,
                                                long rxDelta, long txDelta,
                                                long rxAdjustedDelta, long txAdjustedDelta )
    {
        synchronized( dataUsageListeners )
        {
            for( WeakReference<AppDataUsageListener> listenerRef : dataUsageListeners )
            {
                AppDataUsageListener listener = listenerRef.get();
                if( listener != null )
                {
                    try
                    {
                        listener.onAppUsageUpdated( appUid, usageType,
                                                    rxDelta, txDelta,
                                                    rxAdjustedDelta, txAdjustedDelta );
                    }
                    catch( Exception e )
                    {
                        if( Log.isLoggable( LOG_TAG, Log.DEBUG ) )
                        {
                            Log.d( LOG_TAG, "Unable to invoke data usage listener " +
                                            "onAppUsageUpdated() => ignored." );
                        }
                    }
                }
            }
        }

    }


    /**
     * Notes cleared references during the loop and purges them only afterwards, since removing
     * inside the for-each iteration would break it.
     */
    private void notifyListenersOfPostUpdate()
    {
        synchronized( dataUsageListeners )
        {
            boolean foundNullListeners = false;

            for( WeakReference<AppDataUsageListener> listenerRef : dataUsageListeners )
            {
                AppDataUsageListener listener = listenerRef.get();
                if( listener == null )
                {
                    foundNullListeners = true;
                }
                else
                {
                    try
                    {
                        listener.onPostAppUsagesUpdated();
                    }
                    catch( Exception e )
                    {
                        if( Log.isLoggable( LOG_TAG, Log.DEBUG ) )
                        {
                            Log.d( LOG_TAG, "Unable to invoke data usage listener " +
                                            "onPostAppUsagesUpdated() => ignored." );
                        }
                    }
                }
            }

            if( foundNullListeners )
                purgeDataUsageListeners();
        }

    }



    //***********************************************************************************************
    //***** TetheringStateListener interface:  *****

    @Override
    public void onStartUsbTether( String usbInfName )
    {
        // Moves the USB baseline to the interface's current counters so traffic from before
        // tethering started is not counted.
        setXxLastToCurrentValuesIfMobileConnection(
                USB_TETHERED_APPUID, usbInfName );
    }
    @Override
    public void onStopUsbTether( String usbInfName )
    {
        // Stopping while on mobile broadcasts a refresh request, so the last tethered traffic is
        // counted promptly.
        if( NetHelper.isConnectedToInternetViaMobile( context ) )
            requestServiceToRefreshNow();
    }


    @Override
    public void onStartBluetoothTether( String bnepName )
    {
        setXxLastToCurrentValuesIfMobileConnection(
                BT_TETHERED_APPUID, bnepName );
    }
    @Override
    public void onStopBluetoothTether( String bnepName )
    {
        if( NetHelper.isConnectedToInternetViaMobile( context ) )
            requestServiceToRefreshNow();
    }


    @Override
    public void onStartWifiTether( String apName )
    {
        setXxLastToCurrentValuesIfMobileConnection(
                TETHERED_VIA_WIFI_APPUID, apName );
    }
    @Override
    public void onStopWifiTether( String apName )
    {
        if( NetHelper.isConnectedToInternetViaMobile( context ) )
            requestServiceToRefreshNow();
    }


    /**
     * Acts only with an older source, a mobile internet connection, an existing baseline record
     * and readable interface counters; otherwise the baseline is left alone. It writes the
     * counters into the record that appXxLastMgr returns.
     */
    private void setXxLastToCurrentValuesIfMobileConnection( int appUid, String infName )
    {
        if( appXxLastMgr != null )
        {
            if( NetHelper.isConnectedToInternetViaMobile( context ) )
            {
                AppXxLastMgr.AppXxLast appXxLast = appXxLastMgr.getXxLastForApp( appUid );
                if( appXxLast != null )
                {
                    long[] tetheringCtrs = NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles(
                                                infName );
                    if( tetheringCtrs != null )
                    {
                        appXxLast.rx = tetheringCtrs[0];
                        appXxLast.tx = tetheringCtrs[1];
                    }
                }
            }
        }

    }

    /**
     * The refresh request goes out as a broadcast with this action; whatever receives it performs
     * the update.
     */
    private void requestServiceToRefreshNow()
    {
        Intent intent = new Intent( "com.daltario.datausage.ACTION_REFRESH_NOW" );
        context.sendBroadcast( intent );
    }

    //***** ^^^ TetheringStateListener interface  *****
    //***********************************************************************************************


    private class AppUsageChange
    {
        /**
         * One app's result from updateUsages, held until scaling is done and then applied by
         * updateOneAppUsage.
         */
        public int appUid;
        public String packageName;
        public UsageCounters.UsageType usageType;
        /**
         * Raw counters just read, stored as the older baselines.
         */
        public long rx;
        public long tx;
        public long rxDelta;
        public long txDelta;
        /**
         * Start equal to the raw deltas; only adjustDelta changes them.
         */
        public long rxAdjustedDelta;
        public long txAdjustedDelta;

        public int nsAppUid;
        /**
         * TRAFFIC_UNDETERMINED when NetworkStats gave no day total, which keeps updateOneAppUsage
         * from storing a baseline.
         */
        public long rxNsDay;
        public long txNsDay;
        public long rxNsDayWimax;
        public long txNsDayWimax;


        public AppUsageChange( int appUid, String packageName, UsageCounters.UsageType usageType,
                               long rx, long tx,
                               int nsAppUid, long rxNsDay, long txNsDay,
                               long rxNsDayWimax, long txNsDayWimax,
                               long rxDelta, long txDelta )
        {
            this.appUid = appUid;
            this.packageName = packageName;
            this.usageType = usageType;
            this.rx = rx;
            this.tx = tx;

            this.nsAppUid = nsAppUid;
            this.rxNsDay = rxNsDay;
            this.txNsDay = txNsDay;
            this.rxNsDayWimax = rxNsDayWimax;
            this.txNsDayWimax = txNsDayWimax;

            this.rxAdjustedDelta = this.rxDelta = rxDelta;
            this.txAdjustedDelta = this.txDelta = txDelta;
        }
    }

}
