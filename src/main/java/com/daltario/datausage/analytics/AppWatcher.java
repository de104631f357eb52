package com.daltario.datausage.analytics;

import app.pkgcheck.PackageVerifier;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.Params;
import com.daltario.datausage.ParamsMgr;
import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.usage.byapp.InstalledAppsMgr;
import com.daltario.datausage.util.TechParamsHelper;
import com.daltario.datausage.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is thread-safe. <code>startWatchingApps()</code> and <code>stopWatchingApps()</code> are synchronized calls
 * to prevent concurrent starting/stopping over the mutable internal <code>watcherThread</code> object.
 */
public class AppWatcher implements ParamsMgr.ParamsUpdateListener, AppWatcherSource, DayDataMgr.Listener, Runnable {
    private static final long DEFAULT_MIN_SIGNIFICANT_CHECK_INTERVAL_MS = 10L;
    private static final int DEFAULT_CHECK_INTERVAL_SECS_AUS = 60;
    private static final int DEFAULT_CHECK_INTERVAL_SECS_PL = 5;

    // On Lollipop (SDK 21-22), we try to guess if getRunningAppProcesses() still reports the real foreground app.
    // The algorithm is to check a number of times if the foreground app is always us or not. If so, then that method
    // is considered broken and UsageStats must be used.
    private static final int MAX_PRE_LOLLIPOP_METHOD_CHECK_CNT = 180;

    private static final String WATCHER_THREAD_NAME = "3GW App watcher thread";
    private static final String TAG = "3gw.AppWatcher";

    private PowerManager powerManager;
    private AndroidUsageStatsAdapter androidUsageStatsAdapter;
    private long checkIntervalPlMs;
    private long checkIntervalAusMs;
    private long minSignificantCheckIntervalMs;
    private int foregroundAppUid;
    private Thread watcherThread;
    private volatile boolean pendingStopRequest;
    private Context context;
    private ActivityManager activityMgr;
    private Params params;
    private DayDataMgr dayDataMgr;
    private int acraLastAppSessionInfoMethodReported;
    private List<WeakReference<AppWatcherListener>> listeners;

    /** Lock for sync'ing access to androidUsageStatsAdapter */
    private static Object adapterLock = new Object();

    private static AppWatcher singleton = null;

    private static int g3watchdogUid = -1;

    // Static caches for the Lollipop detection of the app usage method
    private static Boolean mustUseAndroidUsageStatsDependsOnPerm = null;
    /**
     * null means undetermined; it is also filled from the tech params.
     */
    private static Boolean mustUseAndroidUsageStatsOnLollipopCache = null;
    private static int preLollipopMethodCheckCnt = 0;
    private static Object mustUseAndroidUsageStatsOnLollipopLock = new Object();

    // THREAD-SAFETY: done
    synchronized public static AppWatcher createOrGetInstance(Context aContext, ParamsMgr aParamsMgr, DayDataMgr aDayDataMgr) {
        if (singleton == null) {
            try {
                singleton = new AppWatcher(aContext, aParamsMgr, aDayDataMgr);
            } catch (SecurityException e) {
                // checkPermToGetRunningTasks() rethrows the SecurityException if getRunningTasks() is not allowed.
                if (Log.isLoggable(TAG, Log.WARN))
                    Log.w(TAG, String.format("Can't get running tasks (%s) => visited time feature disabled.", e));
                // singleton stays null, so a later call retries construction.
                return null;
            }
        }

        return singleton;
    }

    // THREAD-SAFETY: done
    synchronized public static AppWatcher getInstance() {
        if (singleton == null) {
            throw new G3WatchdogException(TAG, "Can't get AppWatcher singleton: not created yet.");
        }

        return singleton;
    }

    /**
     * @param aContext app's context
     * @param aParamsMgr caller-managed Params object. If null, default values are applied.
     * @param aDayDataMgr day data manager, so that we can getDayData() and be notified when day data is loaded or created.
     */
    private AppWatcher(Context aContext, ParamsMgr aParamsMgr, DayDataMgr aDayDataMgr) {
        context = aContext.getApplicationContext();
        acraLastAppSessionInfoMethodReported = -1;

        activityMgr = (ActivityManager)aContext.getSystemService(Context.ACTIVITY_SERVICE);

        // Looked up once per process; -1 means not known yet.
        if (g3watchdogUid == -1) {
            InstalledAppsMgr lInstalledAppsMgr = InstalledAppsMgr.createOrGetInstance(aContext);
            g3watchdogUid = lInstalledAppsMgr.get3GWatchdogUid();
        }

        // If PackageUsageStats are not available, check to make sure we can get the current app,
        // or else raise an SecurityException exception.
        int lStatsKind = mustUseAndroidUsageStats(aContext);
        // -1 and -2 both mean the old methods are used, now or meanwhile, so getRunningTasks() is
        // probed. A SecurityException reaches createOrGetInstance(), which then returns null.
        if ((lStatsKind == -1) || (lStatsKind == -2)) checkPermToGetRunningTasks();

        if (aParamsMgr != null) {
            params = new Params(aParamsMgr);
            setParamsFromParamsMgr();

            // We've a valid Params object => register us as a params listener so that we get the updated
            // check intervals.
            aParamsMgr.registerListener(this);
        } else {
            params = null;
            setParams(DEFAULT_CHECK_INTERVAL_SECS_PL, DEFAULT_CHECK_INTERVAL_SECS_AUS, DEFAULT_MIN_SIGNIFICANT_CHECK_INTERVAL_MS);
        }

        powerManager = (PowerManager)aContext.getSystemService(Context.POWER_SERVICE);
        watcherThread = null;
        // 0 means no foreground app seen yet.
        foregroundAppUid = 0;
        listeners = new ArrayList();

        if (mustUseAndroidUsageStatsOnLollipopCache == null) {
            mustUseAndroidUsageStatsOnLollipopCache = loadMustUseAndroidUsageStatsOnLollipop(aContext);
        }

        dayDataMgr = aDayDataMgr;
        if (AndroidUsageStatsAdapter.canBeUsedOnThisDevice()) {
            // Registering lets a new day replace the adapter through onDayDataLoadedOrCreated().
            setAndroidUsageStatsAdapterForDay(dayDataMgr.getDayData());
            dayDataMgr.registerDayDataListener(this);
        } else {
            androidUsageStatsAdapter = null;
        }

        // Kept last: run() reads the intervals, powerManager, listeners and dayDataMgr set above.
        startWatchingApps();
    }

    private void setAndroidUsageStatsAdapterForDay(DayData aDayData) {
        long lStartOfDayMs = aDayData.date.getTimeInMillis();
        // The window ends at the end of the same day as the day data's date.
        long lEndOfDayMs = Util.getEndOfDayDate(Util.getCalendarFromTimeInMillis(lStartOfDayMs)).getTimeInMillis();

        // Resumes after the last processed event so events are not counted twice. A value <= 0
        // means none was processed yet, so the window starts at the start of the day.
        long lStartTimeMs = aDayData.lastProcessedAppStatsEventTimeMs;
        if (lStartTimeMs <= 0) lStartTimeMs = lStartOfDayMs;

        // Replaced under adapterLock so processEvents() never runs while the adapter is being
        // swapped.
        synchronized (adapterLock) {
            androidUsageStatsAdapter = new AndroidUsageStatsAdapter(context, lStartTimeMs, lEndOfDayMs);
        }
    }

    private void setParams(int aCheckIntervalPlSecs, int aCheckIntervalAusSecs, long aMsMinSignificantCheckIntervalMs) {
        // int times 1000L is computed in long, so large second values don't overflow; for example
        // 60 s gives 60000 ms.
        checkIntervalPlMs = aCheckIntervalPlSecs * 1000L;
        checkIntervalAusMs = aCheckIntervalAusSecs * 1000L;
        minSignificantCheckIntervalMs = aMsMinSignificantCheckIntervalMs;
    }

    private void setParamsFromParamsMgr() {
        assert params != null;
        setParams(params.getAwCheckIntervalPlSecs(), params.getAwCheckIntervalAusSecs(), params.getAwMinSignificantCheckIntervalMs());
    }

    /*
        Returns 1 if UsageStats must be used and the permission is granted, 0 if UsageStats must be used but the
        permission is not granted, -1 if the older methods must be used, -2 if this is not determined yet.
     */
    // THREAD-SAFETY: done
    public static int mustUseAndroidUsageStats(Context aContext) {
        // Once known, the decision is kept in a static. A -2 result leaves it null so detection is
        // retried on the next call. The permission itself is checked on every call, since it can
        // change at any time.
        if (mustUseAndroidUsageStatsDependsOnPerm == null) {
            if (Constants.androidSdkLevel >= Build.VERSION_CODES.M) {
                // On Android >= 6.0, we always use PackageUsageStats
                mustUseAndroidUsageStatsDependsOnPerm = true;
            } else if (Constants.androidSdkLevel >= 21) {
                // On Lollipop, check whether the foreground app can still be detected via the running app processes.
                Boolean lMustUseAndroidUsageStatsOnLollipop = mustUseAndroidUsageStatsOnLollipop(aContext);

                if (lMustUseAndroidUsageStatsOnLollipop == null) {
                    return -2;
                } else {
                    mustUseAndroidUsageStatsDependsOnPerm = lMustUseAndroidUsageStatsOnLollipop.booleanValue();
                }
            } else {
                // On Android < Lollipop use old APIs like getRunningTasks()
                mustUseAndroidUsageStatsDependsOnPerm = false;
            }
        }

        if (mustUseAndroidUsageStatsDependsOnPerm) {
            return AndroidUsageStatsAdapter.hasPackageUsageStatsPermission(aContext) ? 1 : 0;
        } else
            return -1;
    }

    /**
     * Static mini wrapper to be used from client code for determining if app usage stats are available on the device.
     * @return true if UsageStats are available
     */
    public static boolean areAppUsageStatsAvailable(Context aContext) {
        // Only 0 (UsageStats required but permission missing) gives false; 1, -1 and -2 all give
        // true.
        return (mustUseAndroidUsageStats(aContext) != 0);
    }

    // Determines, on Lollipop, whether UsageStats must be used instead of the running app processes.
    // The decision is only made while the screen is on; null is returned while it is still undetermined.
    // Once decided, the result is kept in a cache var and in the tech params.
    private static Boolean mustUseAndroidUsageStatsOnLollipop(Context aContext) {
        // A value saved in the tech params is loaded first and ends detection here.
        if (mustUseAndroidUsageStatsOnLollipopCache == null) {
            mustUseAndroidUsageStatsOnLollipopCache = loadMustUseAndroidUsageStatsOnLollipop(aContext);
        }
        if (mustUseAndroidUsageStatsOnLollipopCache == null) {
            PowerManager lPowerMgr = (PowerManager)aContext.getSystemService(Context.POWER_SERVICE);
            // With the screen off nothing is decided and null (undetermined) is returned.
            if (lPowerMgr.isScreenOn()) {
                ActivityManager lActivityMgr = (ActivityManager)aContext.getSystemService(Context.ACTIVITY_SERVICE);
                int lForegroundAppUid = getForegroundAppUidNoPerm(lActivityMgr);

                // uid 0 means no foreground process was found, which settles at once on
                // UsageStats.
                if (lForegroundAppUid != 0) {
                    // The foreground app is us (or our uid is unknown): after enough such checks, consider the method broken.
                    if (g3watchdogUid == -1 || lForegroundAppUid == g3watchdogUid) {
                        // Static counter, never reset. It counts calls from any caller while the
                        // screen is on. Called only from the watcher loop at the default 5 s, 180
                        // checks take about 900 s of screen-on time. A single reading of another
                        // app's uid settles on false instead.
                        preLollipopMethodCheckCnt++;
                        if (preLollipopMethodCheckCnt < MAX_PRE_LOLLIPOP_METHOD_CHECK_CNT) {
                            return null;
                        } else {
                            mustUseAndroidUsageStatsOnLollipopCache = true;
                        }
                    } else
                        mustUseAndroidUsageStatsOnLollipopCache = false;
                } else
                    mustUseAndroidUsageStatsOnLollipopCache = true;

                // Persisted so a restart on the same model and SDK level skips detection.
                storeMustUseAndroidUsageStatsOnLollipop(aContext, mustUseAndroidUsageStatsOnLollipopCache);
            }
        }

        return mustUseAndroidUsageStatsOnLollipopCache;
    }

    private static Boolean loadMustUseAndroidUsageStatsOnLollipop(Context aContext) {
        synchronized (mustUseAndroidUsageStatsOnLollipopLock) {
            Boolean lResult = null;
            String lStorageKey = getStorageKeyForMustUseAndroidUsageStatsOnLollipop();

            // A missing key gives null, meaning undetermined; the false default is never used
            // since hasParam() is checked first.
            if (TechParamsHelper.hasParam(aContext, lStorageKey)) {
                lResult = TechParamsHelper.getBooleanParam(aContext, lStorageKey, false);
            }

            return lResult;
        }
    }

    private static void storeMustUseAndroidUsageStatsOnLollipop(Context aContext, Boolean aValue) {
        synchronized (mustUseAndroidUsageStatsOnLollipopLock) {
            String lStorageKey = getStorageKeyForMustUseAndroidUsageStatsOnLollipop();

            if (aValue != null) {
                TechParamsHelper.storeBooleanParam(aContext, lStorageKey, aValue);
            } else {
                TechParamsHelper.deleteParam(aContext, lStorageKey);
            }
        }
    }

    private static String getStorageKeyForMustUseAndroidUsageStatsOnLollipop() {
        // The key holds the model, with spaces turned into underscores, and the SDK level, so a
        // stored decision does not apply after an SDK level change or on another model.
        return String.format("mustUseAndroidUsageStatsOnLollipop:%s:%d", Build.MODEL.replace(" ", "_"), Constants.androidSdkLevel);
    }

    // THREAD-SAFETY: done
    @Override
    public boolean registerListener(AppWatcherListener aListener) {
        // Dead entries are purged first. Duplicates are found by identity (==), not equals(), and
        // return false.
        purgeListeners();
        synchronized (listeners) {
            for (WeakReference<AppWatcherListener> listenerRR : listeners) {
                if (listenerRR.get() == aListener)
                    // Already registered
                    return false;
            }

            // Held weakly: a listener no longer referenced elsewhere drops out without
            // unregistering.
            listeners.add(new WeakReference(aListener));
            return true;
        }
    }

    // THREAD-SAFETY: done
    @Override
    public boolean unregisterListener(AppWatcherListener aListener) {
        synchronized (listeners) {
            boolean lFound = false;
            boolean lHasDeadEntry = false;
            for (WeakReference<AppWatcherListener> listenerRR : listeners) {
                AppWatcherListener listener = listenerRR.get();
                if (listener == null) {
                    lHasDeadEntry = true;
                } else if (listener == aListener) {
                    // Clearing makes it a dead entry, which purgeListeners() removes; re-entering
                    // the same monitor is allowed since Java locks are reentrant.
                    listenerRR.clear();
                    lFound = true;
                    break;
                }
            }

            if (lFound || lHasDeadEntry) purgeListeners();

            return lFound;
        }
    }

    // THREAD-SAFETY: done
    private void purgeListeners() {
        synchronized (listeners) {
            Iterator<WeakReference<AppWatcherListener>> iter = listeners.iterator();
            while (iter.hasNext()) {
                // Removal goes through the iterator to avoid a ConcurrentModificationException.
                if (iter.next().get() == null)
                    iter.remove();
            }
        }
    }

    @Override
    public void run() {
        if (Log.isLoggable(TAG, Log.INFO)) {
        	Log.i(TAG, String.format("App watcher thread started, pid=%d, tid=%d", android.os.Process.myPid(), android.os.Process.myTid()));
        }
        // Starts with the shorter interval; each processing iteration then picks the interval of
        // the method in use. With the defaults, 60 s and 5 s, the first sleep is 5000 ms.
        long lCheckIntervalMs = Math.min(checkIntervalAusMs, checkIntervalPlMs);
        long lPrevIterStartTimeMs = SystemClock.uptimeMillis();
        long lCurIterStartTimeMs = 0;
        long lActualSleepMs;
        boolean lInterrupted = false;
        boolean lPreviousScreenWasOff = false;

        while (!pendingStopRequest) {
            lCurIterStartTimeMs = SystemClock.uptimeMillis();
            // A delta below 0 or above 10 intervals is dropped; with a 5000 ms interval anything
            // over 50000 ms is ignored and the iteration only sleeps.
            long lDeltaIterTimeMs = lCurIterStartTimeMs - lPrevIterStartTimeMs;

            // Paranoia: in case we would get a weird delta (negative or > 10 check intervals),
            // we'll discard this delta (i.e. won't do any processing for this iteration).
            if (((lDeltaIterTimeMs < 0) || (lDeltaIterTimeMs > (10 * lCheckIntervalMs)))) {
                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, String.format("Abnormal elapsed time (%s ms), system clock jump? => ignored", lDeltaIterTimeMs));
            } else {
                // We will do some processing only if:
                // - we have been interrupted (i.e. need to refresh immediately), or
                // - we've been sleeping for at least the min expected delay (for the App usage stats method, this delay must be big enough)
                if (lInterrupted || (lDeltaIterTimeMs >= minSignificantCheckIntervalMs)) {
                    DayData.AppSessionInfoMethod lNewAppSessionInfoMethod = null;

                    // Re-evaluated on every pass, so a permission change or a Lollipop decision
                    // applies while the thread runs.
                    int lStatsKind = mustUseAndroidUsageStats(context);

                    if (lStatsKind == 1) {
                        lCheckIntervalMs = checkIntervalAusMs;
                        synchronized (adapterLock) {
                            androidUsageStatsAdapter.processEvents(true, listeners);
                        }
                        lNewAppSessionInfoMethod = DayData.AppSessionInfoMethod.USAGE_STATS_PERM;
                    } else if ((lStatsKind != -1) && (lStatsKind != -2)) {
                        // UsageStats must be used but the permission is not granted => nothing to track
                        lCheckIntervalMs = checkIntervalAusMs;
                        // Reached only for 0: UsageStats required without permission, so nothing
                        // is tracked.
                        lNewAppSessionInfoMethod = DayData.AppSessionInfoMethod.USAGE_STATS_NO_PERM;
                    } else {
                        lCheckIntervalMs = checkIntervalPlMs;
                        boolean lScreenIsOn = powerManager.isScreenOn();
                        if (lScreenIsOn) {
                            // Screen ON
                            checkAppsViaOldMethods(lDeltaIterTimeMs, lPreviousScreenWasOff);
                        } else {
                            if (Log.isLoggable(TAG, Log.DEBUG)) { Log.d(TAG, "Screen is OFF => don't count app time"); }
                        }
                        // Remembered so the first screen-on check afterwards counts half the
                        // delta.
                        lPreviousScreenWasOff = !lScreenIsOn;

                        if (lStatsKind == -1) {
                            // We're using the older PL method.
                            lNewAppSessionInfoMethod = DayData.AppSessionInfoMethod.PRE_LOLLIPOP;
                        } else {
                            // The method of the device is not determined yet => we use pre-PL methods meanwhile.
                            lNewAppSessionInfoMethod = DayData.AppSessionInfoMethod.UNDETERMINED_USE_PRE_LOLLIPOP;
                        }
                    }

                    DayData lDayData = dayDataMgr.getDayData();
                    lDayData.appSessionInfoMethod = lNewAppSessionInfoMethod;
                    // Remember the last reported method
                    if (lNewAppSessionInfoMethod.ordinal() != acraLastAppSessionInfoMethodReported) {
                        // -1 at start matches no ordinal, so the first method is always recorded.
                        acraLastAppSessionInfoMethodReported = lNewAppSessionInfoMethod.ordinal();

                    }
                }
            }

            // Updated even when the delta was discarded or too small, so time from a skipped
            // iteration is never carried into the next delta.
            lPrevIterStartTimeMs = lCurIterStartTimeMs;
            try {
                lActualSleepMs = lCheckIntervalMs;
                if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, String.format("will SLEEP %d ms", lActualSleepMs));
                Thread.sleep(lCheckIntervalMs);
                // Only an interrupted sleep, as from refresh(), lets the next iteration process a
                // delta shorter than minSignificantCheckIntervalMs.
                lInterrupted = false;
            } catch (InterruptedException e) {
                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "App watcher thread sleep interrupted");
                // stopWatchingApps() sets pendingStopRequest before interrupting, so a stop ends
                // the loop instead of forcing a processing pass.
                if (!pendingStopRequest) lInterrupted = true;
            }
        }

        if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "App watcher thread stopped.");
    }

    /*
     * Allow external code to have us process pending UsageStats events, typically when up-to-date data is needed
     * while this thread is sleeping.
     * Returns true if some events have been processed.
     */
    public boolean processPendingAppUsageStatsEventsIfApplicable() {
        boolean lHasDoneSomething = false;

        // Check and processing share the lock, so the adapter can't be replaced between them.
        synchronized (adapterLock) {
            if (mustUseAndroidUsageStats(context) == 1) {
                lHasDoneSomething = androidUsageStatsAdapter.processEvents(true, listeners);
            }
        }

        return lHasDoneSomething;
    }

    /**
     * At each sleep, what we do is:
     * 1. get current foreground app
     * 2. compares it to the foreground app from the previous call
     * 3. if different (i.e. it changed), split the elapsed time into 2 parts, one for the previous app, and one for the
     * new app
     * 4. if identical, give the elapsed time to the current app
     */

    private void checkAppsViaOldMethods(long aDeltaIterTimeMs, boolean aPreviousScreenWasOff) {
        assert mustUseAndroidUsageStats(context) < 0;

        // A 0 reading skips the whole step and keeps foregroundAppUid, so that iteration's time
        // goes to no app and the next valid reading is compared with the last known app.
        int lCurForegroundAppUid = getForegroundAppUid();
        // foreground app may be 0 if something went wrong with getting the foreground app info

        if (0 != lCurForegroundAppUid) {
            // If the screen was off before, only count half of the elapsed time.
            long lDeltaPerAppSelectionChange = aPreviousScreenWasOff ? aDeltaIterTimeMs / 2 : aDeltaIterTimeMs;
            // On the first reading foregroundAppUid is still 0, so the first app gets
            // START_SESSION with the undivided delta and no END is sent.
            boolean lAppHasChanged = (lCurForegroundAppUid != foregroundAppUid);
            // If the current app has changed, and the previous app was not 0 (first check), we again divide the elapsed time by 2
            if (lAppHasChanged && (foregroundAppUid != 0)) lDeltaPerAppSelectionChange /= 2;
            // Worked example: a 10000 ms delta after the screen was off gives 5000 ms, and an app
            // change from a known uid halves it again to 2500 ms. Both the ending app and the
            // starting app get 2500 ms, and the new session is stamped at now minus 2500 ms.
            long lCurCheckTimeMs = System.currentTimeMillis() - lDeltaPerAppSelectionChange;

            synchronized (listeners) {
                boolean lHasDeadEntry = false;
                for (WeakReference<AppWatcherListener> listenerRR : listeners) {
                    AppWatcherListener listener = listenerRR.get();
                    if (listener == null) {
                        lHasDeadEntry = true;
                    } else {
                        // A listener that throws is skipped so the others are still notified.
                        try {
                            if (lAppHasChanged && (foregroundAppUid != 0)) {
                                // The previous app's END is stamped 1 ms before the new app's
                                // START, so the two sessions never share a timestamp.
                                listener.onAppStateChanged(foregroundAppUid, lDeltaPerAppSelectionChange, AppWatcherListener.SessionState.END_SESSION, lCurCheckTimeMs - 1);
                            }
                            listener.onAppStateChanged(lCurForegroundAppUid, lDeltaPerAppSelectionChange, lAppHasChanged ? AppWatcherListener.SessionState.START_SESSION : AppWatcherListener.SessionState.IN_SESSION, lCurCheckTimeMs);
                        } catch (Exception e) {
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "Unable to invoke app watcher listener's onAppStateChanged() => ignored.");
                            }
                        }
                    }
                }

                if (lHasDeadEntry) purgeListeners();
            }

            if (lAppHasChanged) {
                foregroundAppUid = lCurForegroundAppUid;
            }
        } // if (0 != lCurForegroundAppUid) {
    }

    private void checkPermToGetRunningTasks() {
        try {
            // Called only to surface a SecurityException; the result is ignored.
            activityMgr.getRunningTasks(1);
        } catch (java.lang.SecurityException e) {
            // Error related to the permission to execute this method. Throw it further.
            throw e;
        } catch (Exception e) {
            // Other failures are only logged.
            if (Log.isLoggable(TAG, Log.WARN))
                Log.w(TAG, String.format("checkPermToGetRunningTasks: can't get running tasks: %s", e));
        }
    }

    //------------------------------------------------------------
    // Following code is used to get the app being tracked.
    //------------------------------------------------------------

    /**
     * Retrieve the current foreground app uid using the old APIs, or 0 if not available.
     */
    private int getForegroundAppUid() {
        // Below SDK 21 getRunningTasks() is used; 21–22 use the running processes; 23 and above
        // give 0, since UsageStats applies there.
        if (Constants.androidSdkLevel < 21) {
            return getForegroundAppUidWithPerm();
        } else {
            // Only up to Android 22 via the running app processes
            return ((Constants.androidSdkLevel <= 22) ? getForegroundAppUidNoPerm() : 0);
        }
    }

    /*
     * IMPORTANT: this method relies on the resulting getPackageName() to correspond to the name in the package manager.
     */
    private int getForegroundAppUidWithPerm() {
        int lResult = 0;

        try {
            List<ActivityManager.RunningTaskInfo> lTaskList = activityMgr.getRunningTasks(1);
            // An empty list or a null field throws inside the try, so 0 is returned.
            String lForegroundAppName = lTaskList.get(0).topActivity.getPackageName();
            PackageInfo lAppPackage = PackageVerifier.getPackageInfoCompat(context.getPackageManager(), lForegroundAppName, /* most basic data */0);
            // This is the package's uid, which listeners receive as the app's identity.
            lResult = lAppPackage.applicationInfo.uid;
        } catch (Exception e) {
            // Ignore => 0 is returned
        }

        return lResult;
    }

    private static int getForegroundAppUidNoPerm(ActivityManager aActivityMgr) {
        // We want the first app process with foreground importance.
        // getRunningAppProcesses() may return null.
        List<ActivityManager.RunningAppProcessInfo> lProcessList = aActivityMgr.getRunningAppProcesses();

        if (lProcessList != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : lProcessList) {
                // Retrieve process importance
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // The first process with foreground importance in list order wins.
                    return appProcess.uid;
                }
            }
        }

        return 0;
    }

    private int getForegroundAppUidNoPerm() {
        return getForegroundAppUidNoPerm(activityMgr);
    }

    //------------------------------------------------------------
    // End of "get the app being tracked".
    //------------------------------------------------------------

    /**
     * Start (or restart if not started at the moment) the thread watching apps.
     * @return true if thread started, false if still running.
     */
    // THREAD-SAFETY: done
    protected synchronized boolean startWatchingApps() {
        // A thread that has ended is replaced by a new Thread object, since a Thread can only be
        // started once.
        boolean lWasAlreadyRunning = (watcherThread != null) && watcherThread.isAlive();

        if (!lWasAlreadyRunning) {
            watcherThread = new Thread(this);
            watcherThread.setName(WATCHER_THREAD_NAME);
            // Reset before start, or the new thread would exit at once on an earlier stop request.
            pendingStopRequest = false;
            watcherThread.start();
        }

        return !lWasAlreadyRunning;
    }

    /**
     * Stop the app watcher thread if it is running, and wait (up to a max timeout) for the stop to be effective.
     * @param aTimeoutMs timeout in milliseconds. If <= 0, then we don't wait for the stop.
     */
    // THREAD-SAFETY: done
    protected synchronized boolean stopWatchingApps(long aTimeoutMs) {
        boolean lWasRunning = (watcherThread != null) && watcherThread.isAlive();

        if (lWasRunning) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Request app watcher thread to STOP...");
            // Must be set before the interrupt so the woken thread sees the stop in its loop
            // condition; the field is volatile for cross-thread visibility.
            pendingStopRequest = true;
            watcherThread.interrupt();

            if (aTimeoutMs > 0) {
                try {
                    watcherThread.join(aTimeoutMs);
                } catch (InterruptedException e) {
                    // Ignored
                }
            }

            // Without a join (aTimeoutMs <= 0) the thread may still be alive here; false is
            // returned and watcherThread is kept, so refresh() or a later stop can still reach it.
            if (watcherThread.isAlive()) {
                Log.w(TAG, String.format("stopWatchingApps: app watcher thread still alive after %d ms", aTimeoutMs));
                return false;
            }
        }

        watcherThread = null;
        return lWasRunning;
    }

    /**
     * Force the app watcher thread to wake up and be refreshed. Useful when the thread may be at rest (no new changing
     * events to detect).
     */
    // THREAD-SAFETY: done
    synchronized public void refresh() {
        // Cuts the sleep short so run() processes at once, even below the minimum interval.
        if ((watcherThread != null) && watcherThread.isAlive()) watcherThread.interrupt();
    }

    //------------------------------------------------------------------
    // START ParamsUpdateListener interface implementation
    //------------------------------------------------------------------

    @Override
    public void onParamsUpdated(Context ctx, Map<String, String> updatedParams, Map<String, String> deletedParams) {
        // params is non-null here, since registration happens only when a ParamsMgr was given. New
        // intervals take effect at the next processing pass.
        setParamsFromParamsMgr();
    }

    //------------------------------------------------------------------
    // END ParamsUpdateListener interface implementation
    //------------------------------------------------------------------

    //------------------------------------------------------------------
    // START DayDataMgr.Listener interface implementation
    //------------------------------------------------------------------

    // THREAD-SAFETY: done
    @Override
    public void onDayDataLoadedOrCreated(DayData aDayData) {
        setAndroidUsageStatsAdapterForDay(aDayData);
    }
}
