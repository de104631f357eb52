/*
 * Keeps a long-running Android service that samples mobile, roaming and Wi-Fi traffic through
 * NetworkMonitor2 on its own monitor thread. It rolls day, week, month and plan periods over when
 * their end dates pass, and turns the totals into quota statuses, predictions, an
 * ACTION_NET_DATA_CHANGED broadcast and an ongoing status-bar notification. Start requests go
 * through handleStart, which runs initService once to compute periods, register the action
 * receiver and schedule alarms before the monitor thread runs. In run(), each pass takes
 * monitorLock, updates traffic, calls broadcastNetData when something changed or a refresh was
 * requested, then checks rollovers and sleeps outside the lock. Other threads steer it through the
 * volatile updateMode, forceRefresh and stopRequested fields and wake it with Thread.interrupt,
 * while the pause flag is stored and guarded by pauseLock.
 */
package net.cyronor.android.g3watchdogpro.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.AppConstants;
import net.cyronor.android.g3watchdogpro.MainActivity;
import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.UpdateMgr;
import net.cyronor.android.g3watchdogpro.compat.ApiCompat;
import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.backup.DbBackupManager;
import net.cyronor.android.g3watchdogpro.net.NetInterfaces;
import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.net.disabling.DataEnabledWatcher;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisablerManager;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkState;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisabler;
import net.cyronor.android.g3watchdogpro.prediction.AmnesicUsagePredictor;
import net.cyronor.android.g3watchdogpro.prediction.MixedUsagePredictor;
import net.cyronor.android.g3watchdogpro.prediction.MovingAveragePredictor;
import net.cyronor.android.g3watchdogpro.prediction.PredictorParams;
import net.cyronor.android.g3watchdogpro.prediction.UsagePredictor;
import net.cyronor.android.g3watchdogpro.report.UsageReportsActivity;
import net.cyronor.android.g3watchdogpro.settings.AlertCondition;
import net.cyronor.android.g3watchdogpro.settings.PlanCounterType;
import net.cyronor.android.g3watchdogpro.settings.ResetPeriod;
import net.cyronor.android.g3watchdogpro.settings.SettingsActivity;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager.PredictionMethod;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.sms.SmsHelper;
import net.cyronor.android.g3watchdogpro.sms.SmsReporter;
import net.cyronor.android.g3watchdogpro.usage.BilledUsage;
import net.cyronor.android.g3watchdogpro.usage.BilledUsageDaoDb;
import net.cyronor.android.g3watchdogpro.usage.PeriodUsageStatusInfo;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.RawUsageDaoImpl;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.usage.UsageStatusInfo;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageDaoDbImpl;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageDao;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;
import net.cyronor.android.g3watchdogpro.util.Util2;
import net.cyronor.android.g3watchdogpro.util.TechParamsHelper;

import org.acra.ACRA;

/**
 * Implements Runnable so that the service object itself is the body of the monitor thread;
 * startMonitorThread wraps this in a new Thread, so all thread state lives in fields of this one
 * instance and is shared with the main thread.
 */
public class NetMonitorService extends Service implements Runnable {

    private static final String TAG = "3gwp.Service";
    private static Boolean versionChanged = null; // Tri-value boolean !
    /**
     * Like versionChanged, null means the check has not run yet in this process; after the first
     * call the cached result is returned without reading the stored model again.
     */
    private static Boolean deviceModelChanged = null;
    /**
     * Cached result of UpdateMgr.performUpdateIfNeeded, null until isUpdateNeeded first runs in
     * this process.
     */
    private static Boolean updateNeeded = null;

    // Lock used to synchronize the monitor thread with the other threads
    // that update the usage counters.
    private static Object monitorLock = new Object();

    /**
     * Exposed so that code outside the service can hold the same lock while it changes counters;
     * run() holds it for the counter, broadcast and rollover part of each pass.
     */
    public static Object getMonitorLock() {
        return monitorLock;
    }

    /**
     * Set to true in onCreate; startMonitorIfReady starts the thread only when this is true, and
     * the single-iteration and stop exits in run() also consult it.
     */
    private boolean initialized;
    Context context;
    /**
     * Refresh request read by the monitor thread: any value other than NONE makes the next pass
     * broadcast, and NORMAL also bypasses the 15 s notification guard; run() resets it to NONE
     * after each pass.
     */
    private volatile AutoRefreshMode updateMode;

    // Set to force a refresh even if counters did not change (ex: after
    // settings changed).
    private volatile boolean forceRefresh;
    /**
     * Set by stopMonitorThread before it interrupts the thread and cleared by startMonitorThread;
     * run() leaves its loop when it finds it set after an interrupted sleep.
     */
    private volatile boolean stopRequested;
    /**
     * Poll period of the monitor thread, read from the poll-interval setting when the thread
     * starts and reloaded after an interrupted sleep if forceRefresh was set.
     */
    long sleepIntervalMs;
    /** End date of current local Day period. */
    private Calendar localDayEndDate;
    /** End date of current roaming Day period. */
    private Calendar roamingDayEndDate;
    /** End date of current local Week period. */
    private Calendar localWeekEndDate;
    /** End date of current roaming Week period. */
    private Calendar roamingWeekEndDate;
    /** End date of current local Month period. */
    private Calendar localMonthEndDate;
    /** End date of current roaming Month period. */
    private Calendar roamingMonthEndDate;
    /** Start date of local Day period. */
    private Calendar localDayStartDate;
    /** Start date of roaming Day period. */
    private Calendar roamingDayStartDate;
    /** Start date of local Week period. */
    private Calendar localWeekStartDate;
    /** Start date of roaming Week period. */
    private Calendar roamingWeekStartDate;
    /** Start date of local Month period. */
    private Calendar localMonthStartDate;
    /** Start date of roaming Month period. */
    private Calendar roamingMonthStartDate;
    /** Current local plan start date. */
    private Calendar localPlanStartDate;
    /** Current local plan end date. */
    private Calendar localPlanEndDate;
    /** Current roaming plan start date. */
    private Calendar roamingPlanStartDate;
    /** Current roaming plan end date. */
    private Calendar roamingPlanEndDate;
    /**
     * Warning threshold in percent of the quota, passed to buildUsageStatus; loadWarnLevel copies
     * it from the settings.
     */
    private int warnLevel;
    private int undeterminedColor;
    private int okColor;
    private int warningColor;
    private int criticalColor;

    /**
     * Last notification status for local and roaming readings; broadcastNetData compares the new
     * status with the one for the readings shown, and a difference drives the ticker, the SMS
     * alert and vibration.
     */
    private AlertLevel localUsageStatus;
    private AlertLevel roamingUsageStatus;
    private NotificationManager notificationManager;
    /**
     * Time of the last posted notification, used for the 15 s guard; setting it to 0 lets the next
     * post through at once.
     */
    long lastNotificationTime;
    NetworkMonitor2 usageCounter;
    /**
     * Start time of the most recent monitor pass, written while monitorLock is held.
     */
    long lastIterationTime;
    /**
     * Time of the last data broadcast; a pass broadcasts anyway once more than 900000 ms (15
     * minutes) have passed since it, and the initial 0 makes the first pass late.
     */
    private long lastBroadcastTime;
    UsagePredictor usagePredictor;
    Thread monitorThread;
    /**
     * Mobile connection state seen by the last checkConnectivity call; compared with the fresh
     * state to detect connect, disconnect and roaming changes, and passed to the counter on each
     * refresh.
     */
    ConnectionState mobileConnectionState;
    /**
     * When true, run() stops after one pass while the service is not initialized;
     * startMonitorThread sets it only if initialized is false.
     */
    private volatile boolean singleIterationRequested;
    /** Pause/resume mutex, independent from the monitor lock. */
    private Object pauseLock = new Object();
    /**
     * Recommended usage for today, computed when the day period starts; computeDayPredictions
     * falls back on it when a day or less is left in the plan.
     */
    private long localDayPrediction;
    private long roamingDayPrediction;
    private BroadcastReceiver actionReceiver;
    private String[] weekdayNames;
    /**
     * Becomes true at the end of initService; until then handleStart keeps routing starts to
     * initialization, and isDataPending reports it to bound activities.
     */
    private boolean serviceInitialized;
    SettingsManager appSettings;
    private PredictionMethod predictionMethod;
    /**
     * Usage and quota sources handed to the moving-average and mixed predictors each time
     * updatePredictor rebuilds them.
     */
    private PredictorParams predictionInputs;
    /** Tells which setting value was used to create the current predictor. */
    private int predictionSettingValue;
    private NetworkDisablerManager disablingManager;
    DbBackupManager backupManager;
    /** True while ClockJumpTask waits for the clock to settle. */
    volatile boolean clockSettling;
    /**
     * Alert and report SMS scheduler, rescheduled or cancelled in initService depending on whether
     * the SMS app is installed.
     */
    private SmsReporter smsAlerts;
    NetworkState disablingState;
    DataEnabledWatcher disablingNotifier;
    private int lastStartId;
    /**
     * Taken from the latest start intent; when true the initial setup screen is opened after
     * initialization or on a later start.
     */
    private boolean startSettingsRequested;
    /**
     * True once startForeground has been called with the notification; later posts then go through
     * notify, and hiding the notification calls stopForeground instead of cancel.
     */
    private boolean foregroundShown;
    boolean monitorEnabled;

    /**
     * Handed to every client in onBind.
     */
    private final IBinder binder = new ServiceBinder(this);

    /**
     * Reapplies the language chosen in the settings to the application context, so a configuration
     * change does not leave the app in another locale.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util2.setLocale(context, appSettings.getLanguage());
    }

    /**
     * Does the setup that needs no start intent: settings, locale, the predictor and the weekday
     * and colour resources. Counters, periods, receivers and alarms wait for initService, which
     * handleStart runs on the first start request.
     */
    @Override
    public void onCreate() {
        if (Log.isLoggable(TAG, Log.INFO))
            Log.i(TAG, "Service creation...");

        context = getApplicationContext();

        // Marks the service as not yet set up so the first handleStart call runs initialization;
        // initialized, by contrast, is set to true here for the life of the object.
        serviceInitialized = false;
        foregroundShown = false;
        monitorEnabled = false;
        initialized = true;

        appSettings = SettingsManager.getInstance(context);

        Util2.setLocale(context, appSettings.getLanguage());

        BilledUsageDaoDb dailyUsageTracker = BilledUsageDaoDb.getInstance(context,
                appSettings);
        WifiUsageDaoDbImpl monthUsageTracker = WifiUsageDaoDbImpl.getInstance(context,
                appSettings);

        // Create the Predictor object using SettingsManager parameter value.
        predictionSettingValue = -1;
        predictionInputs = new PredictorParams(appSettings,
                dailyUsageTracker, monthUsageTracker);
        predictionMethod = PredictionMethod.UNKNOWN;
        // Passing false builds the predictor unconditionally and records the method and day count
        // it used; usagePredictor must exist before the log call below and before initService
        // hands it to SmsReporter.
        updatePredictor(false);
        Log.i(TAG, String.format("Using a %s to predict usage.",
                usagePredictor.getName()));

        // Indexed by Calendar.DAY_OF_WEEK - 1 in buildDetailedStatus, so the array is expected to
        // hold seven names starting with Sunday.
        weekdayNames = getResources().getStringArray(R.array.weekdays);
        Resources resources = getResources();
        // Colour resources, as UsageStatusInfo and its readers hold them.
        undeterminedColor = R.color.statusColorUndetermined;
        okColor = R.color.statusColorOk;
        warningColor = R.color.statusColorWarning;
        criticalColor = R.color.statusColorCritical;
    }

    /**
     * Entry point on platforms that deliver starts through the legacy onStart; because
     * onStartCommand is overridden without calling super, each start reaches handleStart only
     * once.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "onStart called");
        handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG,
                    String.format(
                            "onStartCommand(intent=%s, flags=%d, startId=%d)",
                            intent, flags, startId));
        // With START_STICKY a service restarted by the system receives a null intent, which
        // handleStart treats as a request to re-check connectivity and refresh.
        handleStart(intent, startId);
        return START_STICKY; // Restart service if killed.
    }

    /**
     * Routes every start request. The first one initializes the service, or returns early after a
     * boot that happened before the billing start; later ones refresh on a null intent, open the
     * setup screen, or re-check connectivity. All paths but the early return end by making sure
     * the monitor thread runs.
     */
    private void handleStart(final Intent intent, int startId) {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, String.format("handleStart called (intent=%s)", intent));
        lastStartId = startId;

        startSettingsRequested = intent != null ? intent.getBooleanExtra(
                "startSettingsActivity", false) : false;

        if (!serviceInitialized) {
            boolean autoStartedFromBoot = intent != null ? intent
                    .getBooleanExtra("autoStartedFromBoot", false) : false;
            boolean autoStartedAfterUpdate = intent != null ? intent
                    .getBooleanExtra("autoStartedAfterUpdate", false) : false;
            boolean autoStarted = autoStartedFromBoot || autoStartedAfterUpdate;
            // The counter singleton is needed both by the boot check below and by initService, so
            // it is fetched before either.
            usageCounter = NetworkMonitor2.getInstance(context);

            // Finish the initialization asynchronously after boot when needed.
            if (autoStartedFromBoot && usageCounter.isBeforeBillingStart()) {
                new ClockJumpTask(this, autoStartedFromBoot)
                        .execute(new Void[0]);
                // Returns before startMonitorIfReady, so this call starts no monitor thread and
                // serviceInitialized stays false.
                return;
            }

            initService(autoStarted);
        } else {
            // A null intent here is a system restart of the sticky service: connectivity is
            // re-checked as if it had changed, and a NORMAL refresh is requested.
            if (intent == null) {
                checkConnectivity(true, true);
                triggerMonitor(false);
            } else if (startSettingsRequested) {
                showInitialSetup();
            } else if (intent.getBooleanExtra("checkConnectivity", false)) {
                // Failures of this check are logged and ignored so a start request does not end in
                // an exception.
                try {
                    checkConnectivity(true, true);
                } catch (Throwable e) {
                    Log.w(TAG, String.format(
                            "handleStart: can't check connectivity, (SQLite?)"
                                    + " error: %s: %s => ignored.",
                            e.getClass().getSimpleName(), e.getMessage()));
                }
            }
        }

        // startMonitorThread does nothing when the thread is already alive, so repeated start
        // requests keep a single thread running.
        startMonitorIfReady();
    }

    /**
     * Launches SettingsActivity with the initialSetup extra set; the NEW_TASK flag is required
     * because the caller is a Service, not an Activity.
     */
    private void showInitialSetup() {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("initialSetup", true);
        // Needed to start an activity from a Service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * @param autoStarted
     *            whether the service was started automatically (after boot
     *            or after an update).
     */
    void initService(boolean autoStarted) {
        if (Log.isLoggable(TAG, Log.INFO))
            Log.i(TAG, String.format(
                    "continueServiceInitialization(autoStarted=%s) called",
                    autoStarted));

        // Each of these three checks runs at most once per process thanks to the static caches, so
        // calling them on every initialization costs nothing after the first.
        checkAndroidVersionChanged(context);
        checkDeviceModelChanged(context);
        isUpdateNeeded(context);
        forceRefresh = false;

        // The disabler manager and the backup manager must exist before checkPeriodRollovers
        // below, which can ask the disabler to turn the network off and can run an automatic
        // backup.
        disablingManager = NetworkDisablerManager.getInstance(context, appSettings);

        disablingNotifier = new DataEnabledWatcher(context);

        backupManager = DbBackupManager.getInstance(context,
                RawUsageDaoImpl.getInstance(context, appSettings),
                BilledUsageDaoDb.getInstance(context, appSettings),
                WifiUsageDaoDbImpl.getInstance(context, appSettings),
                SettingsDao.getInstance(context),
                AppUsageDao.getInstance(context, appSettings));

        if (autoStarted) {
            // Restore the saved period dates so that periods elapsed while
            // the service was stopped are rolled over.
            localPlanEndDate = appSettings.getQuotaEndCalendar();
            roamingPlanEndDate = appSettings.getRoamingEndCalendar();
            localDayEndDate = appSettings.getLocalDayEndDate();
            roamingDayEndDate = appSettings.getRoamingDayEndDate();
            localWeekEndDate = appSettings.getLocalWeekEndDate();
            roamingWeekEndDate = appSettings.getRoamingWeekEndDate();
            localMonthEndDate = appSettings.getLocalMonthEndDate();
            roamingMonthEndDate = appSettings.getRoamingMonthEndDate();
            localPlanStartDate = appSettings.getQuotaStartCalendar();
            roamingPlanStartDate = appSettings.getRoamingStartCalendar();
            // With false, ended periods only get their counters reset and the carryover adjusted;
            // the new periods are computed by initAllPeriods right after. Without the restored end
            // dates these fields would still be null and no rollover would be detected.
            checkPeriodRollovers(false);
        }

        // Computes every period from the current time and settings; the plan periods come first
        // because setLocalDayPeriod and setRoamingDayPeriod divide by the time left to the plan
        // end dates.
        initAllPeriods();

        loadWarnLevel();
        // Both statuses start UNDETERMINED, so the first broadcast that yields OK, WARNING or
        // CRITICAL counts as a change and posts the notification at once.
        localUsageStatus = roamingUsageStatus = AlertLevel.UNDETERMINED;

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // One receiver handles the app's own actions plus connectivity, date, time and time zone
        // changes; it is registered here and unregistered in onDestroy.
        actionReceiver = new ActionReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SIM_MIGRATED");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SIM_SWITCHED");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_DATABASE_RESTORED");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_PAUSE_USAGE_COUNTING");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_RESUME_USAGE_COUNTING");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_DISABLE_NETWORK");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_ENABLE_NETWORK");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_LOCAL_MIDNIGHT_REACHED");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_ROAMING_MIDNIGHT_REACHED");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_END_PLAN_PERIOD_REACHED");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_END_ROAMING_PLAN_PERIOD_REACHED");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_REFRESH_NOW");

        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_MOBILE_PLAN_CTRS");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_MOBILE_DAY_CTRS");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_MOBILE_WEEK_CTRS");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_MOBILE_MONTH_CTRS");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_WIFI_PLAN_CTRS");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_WIFI_DAY_CTRS");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_WIFI_WEEK_CTRS");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_WIFI_MONTH_CTRS");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_ROAMING_PLAN_CTRS");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_ROAMING_DAY_CTRS");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_ROAMING_WEEK_CTRS");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_ROAMING_MONTH_CTRS");
        intentFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_AUTO_BACKUP");

        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // The app's own actions are received only from inside this application: from Tiramisu onward
        // by the flag, before it from senders holding the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, intentFilter,
                    "net.cyronor.android.g3watchdogpro.permission.INTERNAL_BROADCAST", null);
        }

        // No refresh is pending until the connectivity check or an explicit trigger asks for one.
        updateMode = AutoRefreshMode.NONE;

        // Alarms for the next local and roaming midnight and for the plan end; the roaming plan
        // alarm is only set when a roaming quota exists.
        scheduleMidnightAlarm(Usage.NetworkType.LOCAL);
        scheduleMidnightAlarm(Usage.NetworkType.ROAMING);
        scheduleLocalPlanEndAlarm();
        if (appSettings.hasRoamingQuota()) {
            scheduleRoamingPlanEndAlarm();
        }
        smsAlerts = SmsReporter.getInstance(context, usagePredictor);
        if (SmsHelper.isSmsAppInstalled(context)) {
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG,
                        "Alert & Report SMS features are available"
                                + " (3G Watchdog SMS app installed)");

            smsAlerts.rescheduleAll();
        } else {
            smsAlerts.cancelAll();
        }

        // Starting from UNDETERMINED gives the forced connectivity check below a neutral previous
        // state to compare with.
        mobileConnectionState = ConnectionState.UNDETERMINED;

        // force=true handles the current state as new, so the counter gets a CONNECTION or
        // DISCONNECTION event and, with restartMonitor=true, the monitor thread is started or
        // woken.
        checkConnectivity(true, true);
        // Automatic starts also request a NORMAL refresh so the notification appears without
        // waiting for usage to change.
        if (autoStarted) {
            triggerMonitor(false);
        }
        // Set only once everything above has run; later starts then skip initialization.
        serviceInitialized = true;
        if (startSettingsRequested) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            showInitialSetup();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Gives the counter a final SHUTDOWN update, stops the monitor thread within 2 s, and releases
     * the receiver and the data-enabled watcher. Errors are logged or swallowed so super.onDestroy
     * always runs.
     */
    @Override
    public void onDestroy() {
        if (Log.isLoggable(TAG, Log.INFO))
            Log.i(TAG, "onDestroy called");
        try {
            // No SHUTDOWN update while paused, in line with paused time never being counted.
            if (!isUsagePaused()) {
                usageCounter.updateTraffic(MonitorEvent.SHUTDOWN, mobileConnectionState,
                        mobileConnectionState);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("onDestroy: exception %s: %s",
                    e.getClass().getSimpleName(), e.getMessage()));
        }
        // The three steps share one try block, so if one throws, the steps after it are skipped
        // silently.
        try {
            stopMonitorThread(2000);
            unregisterReceiver(actionReceiver);
            disablingNotifier.dispose();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Only logs the available memory reported by ActivityManager; a failure to read it is ignored.
     */
    @Override
    public void onLowMemory() {
        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
                    .getMemoryInfo(memoryInfo);
            Log.w(TAG, String.format(
                    "onLowMemory called: available memory=%d",
                    memoryInfo.availMem));
        } catch (Exception e) {
        }
        super.onLowMemory();
    }

    /**
     * Pauses usage counting. Returns false if it was already paused.
     */
    final boolean pauseUsageCounting() {
        // Holds pauseLock so pause and resume cannot interleave: current mobile, Wi-Fi and per-app
        // usage is saved first, then the flag is stored, then the monitor thread is woken so its
        // next pass takes the paused branch.
        synchronized (pauseLock) {
            if (!isUsagePaused()) {
                usageCounter.saveMobileUsage();
                usageCounter.saveWifiUsage();
                if (AppUsageManager.isSupported()) {
                    AppUsageManager.getInstance(context,
                            appSettings).storeUsages();
                }
                setUsagePaused(true);
                TechParamsHelper.remove(context, "nsDoNotAdjustMobileDayCounter");
                TechParamsHelper.remove(context, "nsDoNotAdjustWifiDayCounter");

                if (isMonitorAlive()) {
                    monitorThread.interrupt();
                }
                if (Log.isLoggable(TAG, Log.INFO))
                    Log.i(TAG, "Usage counting PAUSED");
                return true;
            }
        }
        return false;
    }

    /**
     * Resumes usage counting. Returns false if it was not paused.
     */
    final boolean resumeUsageCounting() {
        // Under pauseLock and then monitorLock it resets the counter references so traffic made
        // while paused is skipped, syncs the mobile and Wi-Fi network statistics and the per-app
        // baselines, and only then clears the flag; the thread is woken afterwards to refresh.
        synchronized (pauseLock) {
            if (isUsagePaused()) {
                boolean storedConnected;
                synchronized (monitorLock) {
                    // Reset the counter references, so that usage during the
                    // pause is not counted.
                    storedConnected = true;
                    usageCounter.refreshTraffic(storedConnected, storedConnected);

                    usageCounter.syncMobileNetStats();
                    usageCounter.syncWifiCounters();
                    usageCounter.syncWifiNetStats();
                    if (AppUsageManager.isSupported()) {
                        AppUsageManager.getInstance(context,
                                appSettings).resetRxTxLastFromStats();
                    }
                    // The flag is cleared inside monitorLock after the references are reset, so
                    // the monitor never reads the old references with counting enabled.
                    setUsagePaused(false);
                }
                if (isMonitorAlive()) {
                    monitorThread.interrupt();
                }
                if (Log.isLoggable(TAG, Log.INFO))
                    Log.i(TAG, "Usage counting RESUMED");
                return true;
            }
        }
        return false;
    }

    /**
     * The flag lives in the technical params store, so isUsagePaused reads it back from there on
     * every call rather than from a field.
     */
    private void setUsagePaused(boolean paused) {
        synchronized (pauseLock) {
            TechParamsHelper.putBoolean(context,
                    "usageCountingPaused", paused);
        }
    }

    /**
     * Returns true if the Android version changed since the last run, and
     * then lets UpdateMgr handle the change.
     */
    public static boolean checkAndroidVersionChanged(Context context) {
        // Compares AppConstants.sdkVersion with the code stored under androidVersionCode; on a
        // difference UpdateMgr reacts and the new code is stored, so the next process sees no
        // change. The answer is cached in versionChanged for the rest of this process.
        if (versionChanged == null) {
            int previousVersionCode = (int) TechParamsHelper.getLong(context,
                    "androidVersionCode");
            versionChanged = AppConstants.sdkVersion != previousVersionCode;
            if (versionChanged) {
                new UpdateMgr(context).onAndroidVersionChanged(AppConstants.sdkVersion);
                TechParamsHelper.putLong(context, "androidVersionCode",
                        AppConstants.sdkVersion);
            }
        }
        return versionChanged;
    }

    /**
     * Returns true if the device model changed since the last run, and then
     * lets UpdateMgr handle the change.
     */
    public static boolean checkDeviceModelChanged(Context context) {
        if (deviceModelChanged == null) {
            String model = Build.MODEL;
            // Build.MODEL is compared with equals, so a stored model that is absent or different
            // counts as a change.
            deviceModelChanged = !model.equals(TechParamsHelper.getString(context,
                    "deviceModel"));
            if (deviceModelChanged) {
                new UpdateMgr(context).onDeviceModelChanged();
                TechParamsHelper.putString(context, "deviceModel", model);
            }
        }
        return deviceModelChanged;
    }

    /**
     * Runs UpdateMgr.performUpdateIfNeeded at most once per process and caches its answer;
     * initService calls it only for that side effect.
     */
    public static boolean isUpdateNeeded(Context context) {
        if (updateNeeded == null) {
            updateNeeded = new UpdateMgr(context).performUpdateIfNeeded();
        }
        return updateNeeded;
    }

    /**
     * Returns true when usage counting is paused.
     */
    final boolean isUsagePaused() {
        // Reads the stored flag, defaulting to false when it was never written; taking pauseLock
        // makes a reader wait until a pause or resume in progress has finished.
        synchronized (pauseLock) {
            return TechParamsHelper.getBoolean(context,
                    "usageCountingPaused", false);
        }
    }

    /** For bound activities: true when usage counting is paused. */
    public static boolean isCountingPaused(NetMonitorService service) {
        return service.isUsagePaused();
    }

    /** For bound activities: true once the service is initialized and has usage data to hand. */
    public static boolean isDataPending(NetMonitorService service) {
        return service.serviceInitialized;
    }

    /** For bound activities: pauses usage counting. */
    public static boolean pauseCounting(NetMonitorService service) {
        return service.pauseUsageCounting();
    }

    /** For bound activities: resumes usage counting. */
    public static boolean resumeCounting(NetMonitorService service) {
        return service.resumeUsageCounting();
    }

    /**
     * May return null.
     */
    final NetworkDisabler getDisablingHandler() {
        // Every caller in this class checks the result for null before use, since the manager may
        // have no active disabler.
        return disablingManager
                .getActiveDisabler();
    }

    /**
     * Schedules an exact alarm for the next midnight in the zone that applies to the given usage
     * type now. Example: at 22:10 in that zone, truncation gives 00:00 today and adding a day
     * gives 00:00 tomorrow. Local and roaming use different actions, so their pending intents are
     * distinct and rescheduling one replaces only its own alarm.
     */
    void scheduleMidnightAlarm(Usage.NetworkType usageType) {
        Calendar midnightDate = Util2.truncateToDay(appSettings.getTimeZoneForUsageNow(usageType));
        midnightDate.add(Calendar.DATE, 1);
        long triggerAtMs = midnightDate.getTimeInMillis();
        Intent intent = new Intent(
                usageType == Usage.NetworkType.ROAMING
                        ? "net.cyronor.android.g3watchdogpro.ACTION_ROAMING_MIDNIGHT_REACHED"
                        : "net.cyronor.android.g3watchdogpro.ACTION_LOCAL_MIDNIGHT_REACHED");
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, 0, intent, 0);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        ApiCompat.setExactAlarm(am, triggerAtMs, pendingIntent);

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "Set Midnight alarm");
    }

    /**
     * Sets an alarm at the end of the local plan period, unless it ends at
     * midnight. Returns whether the alarm was set.
     */
    public final boolean scheduleLocalPlanEndAlarm() {
        // The midnight test reads the fields of localPlanEndDate in its own time zone; an end at
        // exactly 00:00:00.000 returns false with no alarm, any other end gets an exact broadcast
        // alarm. localPlanEndDate must already be computed, which initAllPeriods ensures first.
        if (localPlanEndDate.get(Calendar.HOUR_OF_DAY) == 0
                && localPlanEndDate.get(Calendar.MINUTE) == 0
                && localPlanEndDate.get(Calendar.SECOND) == 0
                && localPlanEndDate.get(Calendar.MILLISECOND) == 0) {
            return false;
        } else {
            scheduleBroadcastAlarm(localPlanEndDate,
                    "net.cyronor.android.g3watchdogpro.ACTION_END_PLAN_PERIOD_REACHED");
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "Set End local plan period alarm");
            return true;
        }
    }

    /**
     * Sets an alarm at the end of the roaming plan period, unless it ends at
     * midnight. Returns whether the alarm was set.
     */
    public final boolean scheduleRoamingPlanEndAlarm() {
        // Same rule as scheduleLocalPlanEndAlarm, applied to roamingPlanEndDate with its own
        // action; roamingPlanEndDate must already be set.
        if (roamingPlanEndDate.get(Calendar.HOUR_OF_DAY) == 0
                && roamingPlanEndDate.get(Calendar.MINUTE) == 0
                && roamingPlanEndDate.get(Calendar.SECOND) == 0
                && roamingPlanEndDate.get(Calendar.MILLISECOND) == 0) {
            return false;
        } else {
            scheduleBroadcastAlarm(roamingPlanEndDate,
                    "net.cyronor.android.g3watchdogpro.ACTION_END_ROAMING_PLAN_PERIOD_REACHED");
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "Set End roaming plan period alarm");
            return true;
        }
    }

    /**
     * Request code 0 is shared by all these alarms; they stay apart only because each uses a
     * different action, and scheduling an action again replaces its pending alarm.
     */
    private void scheduleBroadcastAlarm(Calendar endDate, String action) {
        Intent intent = new Intent(action);
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, 0, intent, 0);
        long triggerAtMs = endDate.getTimeInMillis();
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        ApiCompat.setExactAlarm(am, triggerAtMs, pendingIntent);
    }

    /**
     * Requests a monitor iteration, starting the monitor thread if needed.
     * 
     * @param autoFast
     *            selects the AUTO update mode instead of NORMAL.
     */
    void triggerMonitor(boolean autoFast) {
        // Writes the mode before waking or starting the thread, so the pass that follows sees it
        // and broadcasts; an interrupt ends the thread's sleep early, while a dead thread is
        // replaced.
        updateMode = (autoFast ? AutoRefreshMode.AUTO : AutoRefreshMode.NORMAL);
        if (isMonitorAlive()) {
            monitorThread.interrupt();
        } else {
            startMonitorThread(true);
        }
    }

    /**
     * A thread that has ended, normally or through an exception, counts as not alive, so a new one
     * may be started.
     */
    private boolean isMonitorAlive() {
        return monitorThread != null && monitorThread.isAlive();
    }

    /**
     * Synchronized on the service so two callers cannot both see no live thread and start two.
     * Returns true only when it started a new thread; callers take false to mean they should
     * interrupt the running one instead.
     */
    private synchronized boolean startMonitorThread(boolean singleIteration) {
        boolean wasAlive = isMonitorAlive();
        if (!wasAlive) {
            monitorThread = new Thread(this);
            monitorThread.setName("3GWP Net Monitor thread");
            // singleIteration only takes effect while initialized is false; stopRequested is
            // cleared so a stop meant for an earlier thread does not end the new one.
            this.singleIterationRequested = singleIteration && !initialized;
            stopRequested = false;
            monitorThread.start();
        }
        return !wasAlive;
    }

    final boolean startMonitorIfReady() {
        // Returns false without starting anything when initialized is false; otherwise true only
        // if a new thread was started.
        return initialized ? startMonitorThread(false) : false;
    }

    /**
     * @param timeoutMs
     *            maximum time to wait for the monitor thread to stop.
     */
    private synchronized boolean stopMonitorThread(long timeoutMs) {
        // Asks the thread to stop by setting stopRequested and interrupting it, then waits up to
        // timeoutMs, or not at all for 0. Returns false and keeps the reference when the thread is
        // still alive after that; otherwise clears the reference and returns whether a thread had
        // been running.
        final Thread thread = monitorThread;
        boolean wasAlive = thread != null && thread.isAlive();
        if (wasAlive) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "Request thread to STOP...");
            stopRequested = true;
            thread.interrupt();
            if (timeoutMs > 0) {
                try {
                    thread.join(timeoutMs);
                } catch (InterruptedException e) {
                }
            }
            if (thread.isAlive()) {
                Log.w(TAG, String.format(
                        "stopMonitorThread: monitor thread still alive after"
                                + " %d ms",
                        timeoutMs));
                return false;
            }
        }
        monitorThread = null;
        return wasAlive;
    }

    @Override
    public void run() {
        ClockCheckReceiver screenReceiver = null;
        try {
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG,
                        String.format("Monitor thread started,"
                                + " pid=%d, tid=%d",
                                android.os.Process.myPid(),
                                android.os.Process.myTid()));

            sleepIntervalMs = SettingsActivity.getRefreshIntervalMs(appSettings.getPollIntervalId());

            // The screen-on receiver lives only as long as this thread; it is unregistered when
            // the loop ends or when an exception escapes it.
            screenReceiver = new ClockCheckReceiver(this);
            registerReceiver(screenReceiver, new IntentFilter(
                    Intent.ACTION_SCREEN_ON));

            lastNotificationTime = 0;
            lastBroadcastTime = 0;

            // Counters from the previous iteration, used to detect changes.
            long previousRoamingBilledUsage = -1;
            // Starting at -1, below any non-negative total, makes the first pass always see a
            // change and broadcast.
            long previousRoamingRawUsage = -1;
            long previousWifiUsage = -1;
            long previousMobileBilledUsage = -1;
            long previousMobileRawUsage = -1;
            String stopReason;
            while (true) {
                long currentRoamingBilledUsage;
                long currentRoamingRawUsage;
                long currentWifiUsage;
                long currentMobileBilledUsage;
                long currentMobileRawUsage;
                boolean periodsRolledOver;
                synchronized (monitorLock) {
                    long nowMs = System.currentTimeMillis();
                    lastIterationTime = nowMs;
                    // The pause flag is read once per pass while monitorLock is held; resume
                    // clears it while holding the same lock.
                    boolean usagePaused = isUsagePaused();

                    // Refresh anyway if the last broadcast is older than 15 min.
                    boolean lateIteration = nowMs - lastBroadcastTime > 900000L;

                    // Initialized services re-check connectivity here without forcing and without
                    // restarting the monitor, since this code already runs on the monitor thread.
                    if (!usagePaused) {
                        if (initialized) {
                            checkConnectivity(false, false);
                        }
                        // updateTraffic returns three objects in a fixed order: the raw record,
                        // the billed totals and the Wi-Fi usage; the casts below rely on that
                        // order.
                        Object[] usageInfo = usageCounter.updateTraffic(MonitorEvent.REFRESH,
                                mobileConnectionState,
                                mobileConnectionState);
                        RawUsage usageRecord = (RawUsage) usageInfo[0];
                        BilledUsage usageTotals = (BilledUsage) usageInfo[1];
                        WifiUsage wifiUsage = (WifiUsage) usageInfo[2];

                        long mobileRawReceived = usageRecord.rxPlan;
                        long mobileRawSent = usageRecord.txPlan;
                        currentMobileRawUsage = mobileRawReceived
                                + mobileRawSent;

                        currentRoamingRawUsage = usageRecord.rxRoamingPlan
                                + usageRecord.txRoamingPlan;

                        // The verified start dates are written back into the raw record, so the
                        // broadcast extras carry the clamped values.
                        long planStartCountingDateMs = usageRecord.startCountingDateMs = getVerifiedLocalPlanStart();
                        long roamingPlanStartCountingDateMs = usageRecord.roamingStartCountingDateMs = getVerifiedRoamingPlanStart();

                        long wifiReceived = wifiUsage.rxPlan;
                        long wifiSent = wifiUsage.txPlan;
                        currentWifiUsage = wifiReceived + wifiSent;

                        long mobileReceived = usageTotals.rxPlan;
                        long mobileSent = usageTotals.txPlan;
                        currentMobileBilledUsage = mobileReceived
                                + mobileSent;
                        currentRoamingBilledUsage = usageTotals.rxRoamingPlan
                                + usageTotals.txRoamingPlan;

                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, String.format(
                                    "Mobile raw: %d (received=%d, sent=%d)",
                                    currentMobileRawUsage, mobileRawReceived,
                                    mobileRawSent));
                            Log.d(TAG, String.format(
                                    "Mobile billed: %d (received=%d, sent=%d)",
                                    currentMobileBilledUsage, mobileReceived,
                                    mobileSent));
                            Log.d(TAG, String.format(
                                    "Wifi: %d (received=%d, sent=%d)",
                                    currentWifiUsage, wifiReceived, wifiSent));
                        }

                        // A difference in any of the five totals from the previous pass counts as
                        // a change; each total is received plus sent bytes.
                        boolean usageChanged = currentMobileRawUsage != previousMobileRawUsage
                                || currentMobileBilledUsage != previousMobileBilledUsage
                                || currentWifiUsage != previousWifiUsage
                                || currentRoamingRawUsage != previousRoamingRawUsage
                                || currentRoamingBilledUsage != previousRoamingBilledUsage;

                        // A pending mode, a forced refresh, a change or a late pass each cause a
                        // broadcast; otherwise the pass only checks rollovers.
                        if (updateMode != AutoRefreshMode.NONE || forceRefresh
                                || usageChanged || lateIteration) {
                            broadcastNetData(usageRecord,
                                    usageTotals, wifiUsage,
                                    usageChanged,
                                    NetworkMonitor2.isConnectedState(mobileConnectionState),
                                    planStartCountingDateMs,
                                    roamingPlanStartCountingDateMs,
                                    usageRecord.lastUpdatedMs);
                        }
                    } else {
                        // While paused the counters are not read; a requested or late broadcast
                        // reuses the last known usage with countersChanged false, so the disabler
                        // limits are left alone.
                        if (updateMode != AutoRefreshMode.NONE || forceRefresh
                                || lateIteration) {
                            RawUsage usageRecord = usageCounter.currentMobileUsage;
                            usageRecord.startCountingDateMs = getVerifiedLocalPlanStart();
                            usageRecord.roamingStartCountingDateMs = getVerifiedRoamingPlanStart();

                            broadcastNetData(usageCounter.currentMobileUsage,
                                    usageCounter.usageAggregator.getBilled(),
                                    usageCounter.currentWifiUsage,
                                    false, NetworkMonitor2.isConnectedState(mobileConnectionState),
                                    usageRecord.startCountingDateMs,
                                    usageRecord.roamingStartCountingDateMs,
                                    usageRecord.lastUpdatedMs);
                        }
                        // Carrying the previous totals forward means the first pass after resuming
                        // compares against the values from before the pause.
                        currentRoamingBilledUsage = previousRoamingBilledUsage;
                        currentRoamingRawUsage = previousRoamingRawUsage;
                        currentWifiUsage = previousWifiUsage;
                        currentMobileBilledUsage = previousMobileBilledUsage;
                        currentMobileRawUsage = previousMobileRawUsage;
                    }

                    // Cleared inside the lock after the broadcast, so broadcastNetData still sees
                    // the requesting mode, for example NORMAL to bypass the notification guard.
                    updateMode = AutoRefreshMode.NONE;
                    forceRefresh = false;

                    // With true, ended periods are reset and their new periods computed in the
                    // same call.
                    periodsRolledOver = checkPeriodRollovers(true);
                } // End sync block

                // These two exits apply only while initialized is false; an initialized service
                // leaves the loop only through an interrupted sleep with stopRequested set.
                if (singleIterationRequested) {
                    singleIterationRequested = false;
                    if (!initialized) {
                        stopReason = "threadSingleIteration true";
                        break;
                    }
                }

                if (stopRequested && !initialized) {
                    stopReason = "Stop requested";
                    break;
                }

                if (periodsRolledOver) {
                    // Refresh immediately after a period rollover.
                    updateMode = AutoRefreshMode.NORMAL;
                    previousRoamingBilledUsage = currentRoamingBilledUsage;
                    previousRoamingRawUsage = currentRoamingRawUsage;
                    previousWifiUsage = currentWifiUsage;
                    previousMobileBilledUsage = currentMobileBilledUsage;
                    previousMobileRawUsage = currentMobileRawUsage;
                    // Skips the sleep so the next pass runs at once in NORMAL mode and broadcasts
                    // the figures of the new period.
                    continue;
                }

                // The monitorLock must not be held while sleeping.
                long interval = sleepIntervalMs;
                try {
                    if (Log.isLoggable(TAG, Log.DEBUG))
                        Log.d(TAG, String.format("will SLEEP %d ms", interval));
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    if (Log.isLoggable(TAG, Log.DEBUG))
                        Log.d(TAG, "Monitor thread sleep interrupted");

                    // forceRefresh is still true here when refreshNetData woke the thread, so a
                    // changed poll-interval setting takes effect at once.
                    if (forceRefresh) {
                        sleepIntervalMs = SettingsActivity.getRefreshIntervalMs(appSettings.getPollIntervalId());
                    }
                    // The stop request is honoured only after an interrupted sleep, so
                    // stopMonitorThread's interrupt is what makes the loop end.
                    if (stopRequested) {
                        stopReason = "Stop requested";
                        break;
                    }
                }
                // Reached after a full or interrupted sleep; this pass's totals become the base
                // for change detection in the next.
                previousRoamingBilledUsage = currentRoamingBilledUsage;
                previousRoamingRawUsage = currentRoamingRawUsage;
                previousWifiUsage = currentWifiUsage;
                previousMobileBilledUsage = currentMobileBilledUsage;
                previousMobileRawUsage = currentMobileRawUsage;
            }
            // Clears the service's reference on a normal exit; the exception path below leaves it,
            // and isMonitorAlive then reports the dead thread as not alive.
            monitorThread = null;

            unregisterReceiver(screenReceiver);
            screenReceiver = null;

            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, String.format("Thread stopped, reason: %s",
                        stopReason));
        } catch (Throwable e) {
            // Any error ends the thread after logging; the screen receiver is released so it does
            // not outlive the thread, and a later triggerMonitor can start a new one.
            Log.e(TAG, String.format(
                    "Monitor thread: exception %s: %s",
                    e.getClass().getSimpleName(), e.getMessage()));
            if (screenReceiver != null) {
                try {
                    unregisterReceiver(screenReceiver);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Return the date since which counters are started for the current plan.
     * If that date is earlier than the plan start date, return the latter !
     */
    private long getVerifiedLocalPlanStart() {
        // Clamps the counting start to the plan start and persists the clamp through
        // setLocalPlanStart. Example: counting began on the 1st but the plan began on the 15th, so
        // the 15th is stored and returned; a counting start after the plan start is returned
        // unchanged.
        long countingStartDate = usageCounter.currentMobileUsage.startCountingDateMs;
        long planStartDate = localPlanStartDate.getTimeInMillis();
        if (countingStartDate < planStartDate) {
            Log.w(TAG, String.format(
                    "getVerifiedPlanStartCountingDateMs: planStartCountingDateMs (%d)"
                            + " < localPlanStartDate (%d) => set to localPlanStartDate",
                    countingStartDate, planStartDate));
            usageCounter.setLocalPlanStart(planStartDate);
            countingStartDate = planStartDate;
        }
        return countingStartDate;
    }

    /**
     * Return the date since which counters are started for the current
     * roaming plan. If that date is earlier than the plan start date, return
     * the latter !
     */
    private long getVerifiedRoamingPlanStart() {
        // Same clamp as getVerifiedLocalPlanStart, applied to the roaming counting start and
        // roamingPlanStartDate, persisted through setRoamingPlanStart.
        long countingStartDate = usageCounter.currentMobileUsage.roamingStartCountingDateMs;
        long planStartDate = roamingPlanStartDate.getTimeInMillis();
        if (countingStartDate < planStartDate) {
            Log.w(TAG, String.format(
                    "getVerifiedRoamingPlanStartCountingDateMs:"
                            + " roamingPlanStartCountingDateMs (%d)"
                            + " < roamingPlanStartDate (%d)"
                            + " => set to roamingPlanStartDate",
                    countingStartDate, planStartDate));
            usageCounter.setRoamingPlanStart(planStartDate);
            countingStartDate = planStartDate;
        }
        return countingStartDate;
    }

    /**
     * Computes the usage status, broadcasts it, and updates the status bar
     * notification.
     */
    private void broadcastNetData(RawUsage usageRecord,
            BilledUsage usageTotals, WifiUsage wifiUsage,
            boolean countersChanged, boolean networkConnected,
            long planStartCountingDateMs, long roamingPlanStartCountingDateMs,
            long lastDataChangeTime) {
        // Called from the monitor thread under monitorLock. It derives plan and today figures for
        // local and roaming usage, feeds them to the active disabler, broadcasts them all as
        // extras, then builds, posts, updates or removes the status-bar notification according to
        // the display and visibility settings.
        TimeZone timeZone = appSettings.getPlanTimeZone();
        long todayStartMs = Util2.truncateToDay(timeZone).getTimeInMillis();
        TimeZone roamingTimeZone = appSettings.getRoamingTimeZone();
        long roamingTodayStartMs = Util2.truncateToDay(
                roamingTimeZone).getTimeInMillis();
        long planQuota = appSettings.getQuotaRemaining();
        // Stored period types are 1-based, hence the -1 before indexing ResetPeriod.values(); a
        // stored 0 would throw ArrayIndexOutOfBoundsException.
        ResetPeriod planPeriodType = ResetPeriod.values()[appSettings.getQuotaPeriodType() - 1];
        int planPeriodValue = appSettings.getQuotaPeriodValue();

        long mobileReceived = usageTotals.rxPlan;
        long mobileUsage = usageTotals.txPlan + mobileReceived;
        long mobileDayReceived = usageTotals.rxDay;
        long mobileLocalDayUsage = usageTotals.txDay
                + mobileDayReceived;
        long nowMs = System.currentTimeMillis();

        long planStartDate = localPlanStartDate.getTimeInMillis();
        long planEndDate = localPlanEndDate.getTimeInMillis();
        // Example: a 30-day plan that started 10 days ago gives planDurationMs 2592000000 and
        // periodElapsedMs 864000000, which later yields a planTimePercent of 33.3.
        long planDurationMs = planEndDate - planStartDate;
        long periodElapsedMs = nowMs - planStartDate;
        String periodElapsedStr = Util2.humanizeDuration(context,
                periodElapsedMs);
        String periodRemainingStr = Util2.humanizeDuration(context, planEndDate
                - nowMs);
        // Joins the compact remaining quota and the remaining time into one string for the
        // detailed status text.
        String mobileUsedLeft = String.format("%s / %s", Util2
                .formatFileSizeCompact(planQuota - mobileUsage), periodRemainingStr);
        // Projection of the usage reached by the plan end and the date the quota would run out,
        // both from the current predictor.
        long mobileUsagePrediction = usagePredictor
                .projectUsage(Usage.NetworkType.LOCAL, mobileUsage, mobileLocalDayUsage,
                        localPlanStartDate, localPlanEndDate,
                        planStartCountingDateMs, timeZone);
        Calendar computedLocalDepletionDate = usagePredictor
                .predictDate(Usage.NetworkType.LOCAL, mobileUsage, planQuota,
                        planDurationMs, planStartCountingDateMs,
                        mobileLocalDayUsage, timeZone);

        long roamingBaseQuota = appSettings.getRoamingQuota();
        // Roaming figures are computed only when roaming is not counted as local usage and a
        // roaming quota is set; otherwise the roaming predictions stay 0 and the depletion date
        // null.
        boolean roamingActivated = !appSettings.isCountRoamingUsageAsLocal()
                && roamingBaseQuota != 0;

        long planRoamingQuota = appSettings.getRoamingQuotaRemaining();
        ResetPeriod planRoamingPeriodType = ResetPeriod.values()[appSettings.getRoamingPlanPeriodType() - 1];
        int planRoamingPeriodValue = appSettings.getRoamingPlanPeriodValue();
        long roamingUsage = usageTotals.rxRoamingPlan + usageTotals.txRoamingPlan;
        long roamingDayUsage = usageTotals.rxRoamingDay
                + usageTotals.txRoamingDay;
        long roamingStartMs = roamingPlanStartDate.getTimeInMillis();
        long roamingEndMs = roamingPlanEndDate.getTimeInMillis();
        long roamingDurationMs = roamingEndMs - roamingStartMs;
        String roamingPeriodElapsedStr = Util2.humanizeDuration(context,
                nowMs - roamingStartMs);
        String roamingPeriodRemainingStr = Util2.humanizeDuration(context,
                roamingEndMs - nowMs);
        String roamingUsedLeft = String.format("%s / %s", Util2
                .formatFileSizeCompact(planRoamingQuota - roamingUsage),
                roamingPeriodRemainingStr);
        long roamingWarnLevel = 0;
        long roamingUsagePrediction = 0;
        Calendar computedRoamingDepletionDate = null;
        if (roamingActivated) {
            roamingWarnLevel = appSettings.getRoamingWarnLevel();
            roamingUsagePrediction = usagePredictor
                    .projectUsage(Usage.NetworkType.ROAMING, roamingUsage, roamingDayUsage,
                            roamingPlanStartDate, roamingPlanEndDate,
                            roamingPlanStartCountingDateMs, roamingTimeZone);
            computedRoamingDepletionDate = usagePredictor
                    .predictDate(Usage.NetworkType.ROAMING, roamingUsage, planRoamingQuota,
                            roamingDurationMs,
                            roamingPlanStartCountingDateMs,
                            roamingDayUsage, roamingTimeZone);
        }

        // The snapshot carries the recommended mobile per-day usage, its delta, the recommended
        // roaming per-day usage and its delta, read back through planUsedValue, planLeftValue,
        // dayUsedValue and dayLeftValue in that order.
        CounterSnapshot estimate = computeDayPredictions(mobileUsage, planQuota, roamingUsage, planRoamingQuota);
        long recMobileUsagePerDay = estimate.planUsedValue;
        long deltaRecMobileUsagePerDay = estimate.planLeftValue;
        long recRoamingUsagePerDay = estimate.dayUsedValue;
        long deltaRecRoamingUsagePerDay = estimate.dayLeftValue;

        // Prediction and depletion date for today
        long todayEnvelopeStartDate = Math.max(todayStartMs,
                planStartCountingDateMs);
        // Today's window starts at the later of midnight and the counting start, so a plan that
        // began at 15:00 today projects only from 15:00.
        long dayEstimatedUsage = usagePredictor
                .projectUsageForPeriod(Usage.NetworkType.LOCAL, mobileLocalDayUsage,
                        todayEnvelopeStartDate, timeZone);
        // Predicts when today's usage would reach the recommended daily amount, treating the day
        // as an 86400000 ms (24 h) quota period.
        Calendar depletionDate = usagePredictor.predictDate(Usage.NetworkType.LOCAL,
                mobileLocalDayUsage, recMobileUsagePerDay, 86400000L,
                todayEnvelopeStartDate, mobileLocalDayUsage, timeZone);

        // Same but for roaming
        Calendar roamingDayDepletionDate;
        long roamingDayUsagePrediction;
        if (roamingActivated) {
            long roamingEnvelopeStartMs = Math.max(roamingTodayStartMs,
                    roamingPlanStartCountingDateMs);
            roamingDayUsagePrediction = usagePredictor
                    .projectUsageForPeriod(Usage.NetworkType.ROAMING, roamingDayUsage,
                            roamingEnvelopeStartMs, roamingTimeZone);
            roamingDayDepletionDate = usagePredictor.predictDate(Usage.NetworkType.ROAMING,
                    roamingDayUsage, recRoamingUsagePerDay, 86400000L,
                    roamingEnvelopeStartMs, roamingDayUsage,
                    roamingTimeZone);
        } else {
            roamingDayDepletionDate = null;
            roamingDayUsagePrediction = 0;
        }

        // The disabler gets counters only on a forced refresh and limits only when the counters
        // changed; with no active disabler both steps are skipped.
        NetworkDisabler disablingHandler = getDisablingHandler();
        if (disablingHandler != null) {
            if (forceRefresh) {
                disablingHandler.setUsageCounters(mobileUsage, roamingUsage,
                        mobileLocalDayUsage, roamingDayUsage,
                        recMobileUsagePerDay, recRoamingUsagePerDay);
            }

            if (countersChanged) {
                disablingHandler.setUsageLimits(mobileUsage, roamingUsage,
                        mobileLocalDayUsage, roamingDayUsage,
                        recMobileUsagePerDay, recRoamingUsagePerDay);
            }
        }
        // The plan status uses the remaining quota and the user warn level; the day status uses
        // the recommended daily amount as its quota, so a recommendation of 0 marks today CRITICAL
        // at 100 %.
        PeriodUsageStatusInfo mobileUsageStatusPair = buildUsageStatus(
                mobileUsage, mobileUsagePrediction,
                computedLocalDepletionDate, planQuota, warnLevel);
        PeriodUsageStatusInfo roamingUsageStatusPair;
        if (roamingActivated) {
            roamingUsageStatusPair = buildUsageStatus(roamingUsage,
                    roamingUsagePrediction, computedRoamingDepletionDate,
                    planRoamingQuota, roamingWarnLevel);
        } else {
            // Without roaming activated only the roaming usage value is passed on, with no quota,
            // prediction or warn level.
            roamingUsageStatusPair = new PeriodUsageStatusInfo(roamingUsage);
        }
        // Double division: a zero-length period gives Infinity or NaN rather than an exception.
        double planTimePercent = periodElapsedMs * 100.0 / planDurationMs;
        double roamingPlanTimePercent = (nowMs - roamingStartMs) * 100.0
                / (roamingEndMs - roamingStartMs);

        // Today status as well
        PeriodUsageStatusInfo mobileDayStatusPair = buildUsageStatus(mobileLocalDayUsage,
                dayEstimatedUsage, depletionDate, recMobileUsagePerDay,
                warnLevel);
        PeriodUsageStatusInfo roamingDayStatusPair;
        if (roamingActivated) {
            roamingDayStatusPair = buildUsageStatus(roamingDayUsage,
                    roamingDayUsagePrediction, roamingDayDepletionDate,
                    recRoamingUsagePerDay, roamingWarnLevel);
        } else {
            roamingDayStatusPair = new PeriodUsageStatusInfo(roamingDayUsage);
        }

        // Detailed status
        Spanned planUsageDetStatus = buildDetailedStatus(planPeriodType,
                planPeriodValue, periodElapsedStr, mobileUsedLeft,
                Util2.formatFileSize(mobileUsage), Util2.formatFileSize(planQuota),
                formatCalendarForDisplay(localPlanEndDate),
                mobileUsageStatusPair.used.percent, localPlanEndDate);
        // Stays null when roaming is not activated, and that null is still put into the broadcast.
        Spanned planRoamingUsageDetStatus = null;
        if (roamingActivated) {
            planRoamingUsageDetStatus = buildDetailedStatus(
                    planRoamingPeriodType, planRoamingPeriodValue,
                    roamingPeriodElapsedStr, roamingUsedLeft,
                    Util2.formatFileSize(roamingUsage),
                    Util2.formatFileSize(planRoamingQuota),
                    formatCalendarForDisplay(roamingPlanEndDate),
                    roamingUsageStatusPair.used.percent, roamingPlanEndDate);
        }

        // Every computed figure travels as an extra of this broadcast; the raw, billed and Wi-Fi
        // records go as arrays and the statuses as JSON strings.
        Intent intent = new Intent("net.cyronor.android.g3watchdogpro.ACTION_NET_DATA_CHANGED");
        intent.putExtra("lastDataChangeTime", lastDataChangeTime);

        // Local plan
        intent.putExtra("planQuota", planQuota);
        intent.putExtra("planPeriodValue", appSettings.getQuotaPeriodValue());
        intent.putExtra("planPeriodType", ResetPeriod.values()[appSettings.getQuotaPeriodType() - 1].ordinal());
        intent.putExtra("planStartDateMs", planStartDate);
        intent.putExtra("planStartCountingDateMs", planStartCountingDateMs);
        intent.putExtra("planEndDateMs", planEndDate);
        intent.putExtra("warnLevel", warnLevel);
        intent.putExtra("planTimePercent", planTimePercent);
        intent.putExtra("mobileRawUsage", usageRecord.toArray());
        intent.putExtra("mobileBilledUsage", usageTotals.toArray());
        intent.putExtra("wifiUsage", wifiUsage.toArray());
        intent.putExtra("planUsageStatusInfo", mobileUsageStatusPair.toJson());
        intent.putExtra("dayUsageStatusInfo", mobileDayStatusPair.toJson());
        intent.putExtra("planUsageDetailedStatus", planUsageDetStatus);

        // Local day
        intent.putExtra("recUsagePerDay", recMobileUsagePerDay);
        intent.putExtra("deltaRecUsagePerDay", deltaRecMobileUsagePerDay);

        // Roaming plan
        intent.putExtra("planRoamingQuota", planRoamingQuota);
        intent.putExtra("planRoamingStartDateMs", roamingStartMs);
        intent.putExtra("planRoamingStartCountingDateMs",
                roamingPlanStartCountingDateMs);
        intent.putExtra("planRoamingEndDateMs", roamingEndMs);
        intent.putExtra("planRoamingTimePercent", roamingPlanTimePercent);
        intent.putExtra("planRoamingUsageStatusInfo", roamingUsageStatusPair.toJson());
        intent.putExtra("dayRoamingUsageStatusInfo", roamingDayStatusPair.toJson());
        intent.putExtra("planRoamingUsageDetailedStatus", planRoamingUsageDetStatus);

        // Roaming day
        intent.putExtra("recRoamingUsagePerDay", recRoamingUsagePerDay);
        intent.putExtra("deltaRecRoamingUsagePerDay", deltaRecRoamingUsagePerDay);

        intent.putExtra("connected", networkConnected);
        sendBroadcast(intent);
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "Broadcast net.cyronor.android.g3watchdogpro.ACTION_NET_DATA_CHANGED");
        // Recorded so run() can tell when 15 minutes pass without a broadcast.
        lastBroadcastTime = nowMs;

        // Roaming readings are displayed only if roaming is activated and
        // the device is currently roaming.
        boolean roamingNow = NetInterfaces.isRoaming(context);
        boolean useRoamingReadings = roamingActivated
                && roamingNow;
        // When local readings are shown, the local period type and value replace the roaming ones
        // so formatPeriodLabel describes the local plan.
        if (!useRoamingReadings) {
            planRoamingPeriodValue = planPeriodValue;
            planRoamingPeriodType = planPeriodType;
        }

        // Display modes are stored 1-based like the period types. The switch picks the used, left
        // or predicted reading of the plan or of today, and the quota shown beside it: the plan
        // quota for plan modes, the recommended daily amount for day modes.
        PlanCounterType displayMode = PlanCounterType.values()[appSettings.getNotifUsageDisplayMode() - 1];
        UsageStatusInfo selectedUsage;
        // Defaults to the roaming quota and is replaced in every local branch and every day
        // branch.
        long displayQuota = planRoamingQuota;
        switch (displayMode) {
        case PLAN_USED:
            if (useRoamingReadings) {
                selectedUsage = roamingUsageStatusPair.used;
            } else {
                selectedUsage = mobileUsageStatusPair.used;
                displayQuota = planQuota;
            }
            break;
        case PLAN_LEFT:
            if (useRoamingReadings) {
                selectedUsage = roamingUsageStatusPair.left;
            } else {
                selectedUsage = mobileUsageStatusPair.left;
                displayQuota = planQuota;
            }
            break;
        case PLAN_PREDICTED:
            if (useRoamingReadings) {
                selectedUsage = roamingUsageStatusPair.predicted;
            } else {
                selectedUsage = mobileUsageStatusPair.predicted;
                displayQuota = planQuota;
            }
            break;
        case DAY_USED:
            if (useRoamingReadings) {
                selectedUsage = roamingDayStatusPair.used;
                displayQuota = recRoamingUsagePerDay;
            } else {
                selectedUsage = mobileDayStatusPair.used;
                displayQuota = recMobileUsagePerDay;
            }
            break;
        case DAY_LEFT:
            if (useRoamingReadings) {
                selectedUsage = roamingDayStatusPair.left;
                displayQuota = recRoamingUsagePerDay;
            } else {
                selectedUsage = mobileDayStatusPair.left;
                displayQuota = recMobileUsagePerDay;
            }
            break;
        case DAY_PREDICTED:
            if (useRoamingReadings) {
                selectedUsage = roamingDayStatusPair.predicted;
                displayQuota = recRoamingUsagePerDay;
            } else {
                selectedUsage = mobileDayStatusPair.predicted;
                displayQuota = recMobileUsagePerDay;
            }
            break;
        default:
            displayQuota = -1;
            selectedUsage = null;
            break;
        }
        double displayPercent = selectedUsage.percent;
        AlertLevel newStatus = selectedUsage.status;
        // The status is compared with the one stored for the kind of readings now shown, so
        // switching between local and roaming readings compares against that kind's last status.
        boolean statusChanged = newStatus != (useRoamingReadings ? roamingUsageStatus
                : localUsageStatus);
        int icon = selectedUsage.iconRes;
        // Below release 22 with white icons chosen, any determined gauge is swapped for the single
        // white gauge; from 22 on, buildUsageStatus already picked a white variant per status.
        if (icon != R.drawable.undetermined_gauge
                && appSettings.isUseWhiteNotifIcon() && AppConstants.sdkVersion < 22) {
            icon = R.drawable.white_gauge;
        }
        String usageInfoLine;
        // An undetermined status gets no info line; its content text comes from the no-prediction
        // string instead.
        if (newStatus != AlertLevel.UNDETERMINED) {
            long displayValue = selectedUsage.usage;
            switch (displayMode) {
            case PLAN_USED:
                usageInfoLine = getString(R.string.nmsUsageInfoUsed,
                        Util2.formatFileSize(displayValue),
                        Util2.formatFileSize(displayQuota),
                        formatPeriodLabel(useRoamingReadings ? roamingPlanEndDate : localPlanEndDate,
                                planRoamingPeriodType, planRoamingPeriodValue));
                break;
            case PLAN_LEFT:
                usageInfoLine = getString(R.string.nmsUsageInfoLeft,
                        Util2.formatFileSize(displayValue),
                        Util2.formatFileSize(displayQuota),
                        formatPeriodLabel(useRoamingReadings ? roamingPlanEndDate : localPlanEndDate,
                                planRoamingPeriodType, planRoamingPeriodValue));
                break;
            case PLAN_PREDICTED:
                usageInfoLine = getString(R.string.nmsUsageInfoPredicted,
                        Util2.formatFileSize(displayValue),
                        Util2.formatFileSize(displayQuota),
                        formatPeriodLabel(useRoamingReadings ? roamingPlanEndDate : localPlanEndDate,
                                planRoamingPeriodType, planRoamingPeriodValue));
                break;
            case DAY_USED:
                usageInfoLine = getString(R.string.nmsUsageInfoUsedToday,
                        Util2.formatFileSize(displayValue),
                        Util2.formatFileSize(displayQuota));
                break;
            case DAY_LEFT:
                usageInfoLine = getString(R.string.nmsUsageInfoLeftToday,
                        Util2.formatFileSize(displayValue),
                        Util2.formatFileSize(displayQuota));
                break;
            case DAY_PREDICTED:
                usageInfoLine = getString(R.string.nmsUsageInfoPredictedToday,
                        Util2.formatFileSize(displayValue),
                        Util2.formatFileSize(displayQuota));
                break;
            default:
                usageInfoLine = null;
                break;
            }
        } else {
            usageInfoLine = null;
        }
        String tickerText;
        String contentText;
        // Only WARNING and CRITICAL get a ticker, and only on the pass where the status changed,
        // so the ticker shows once per change.
        switch (newStatus) {
        case OK:
            contentText = getString(R.string.nmsOK, usageInfoLine);
            tickerText = null;
            break;
        case WARNING:
            contentText = getString(R.string.nmsWarning, usageInfoLine);
            tickerText = statusChanged ? contentText : null;
            break;
        case CRITICAL:
            contentText = getString(R.string.nmsCritical, usageInfoLine);
            tickerText = statusChanged ? contentText : null;
            break;
        case UNDETERMINED: {
            // For an undetermined status, the value holds minus the time
            // left before a prediction is available.
            long noPredictionMs = -selectedUsage.usage;
            // Example: a usage of -7200000 gives 7200000 ms, shown as two hours until a prediction
            // is available.
            contentText = getString(R.string.nmsUsageInfoNoPrediction,
                    Util2.humanizeDuration(context, noPredictionMs));
            tickerText = null;
            break;
        }
        default:
            tickerText = null;
            contentText = null;
            break;
        }

        // Stores the new status for the kind of readings shown so the next pass compares against
        // it.
        if (statusChanged) {
            if (useRoamingReadings) {
                if (Log.isLoggable(TAG, Log.INFO))
                    Log.i(TAG, String.format(
                            "Roaming usage status changed: %s -> %s ",
                            roamingUsageStatus, newStatus));
                roamingUsageStatus = newStatus;
            } else {
                if (Log.isLoggable(TAG, Log.INFO))
                    Log.i(TAG, String.format(
                            "Local usage status changed: %s -> %s ",
                            localUsageStatus, newStatus));
                localUsageStatus = newStatus;
            }
            // Reset the time guard to have the notification posted now.
            lastNotificationTime = 0;
        }
        // A foreground service keeps a notification even when the visibility setting hides it;
        // that notification is then posted with low priority and a one-pixel icon further down.
        boolean foregroundEnabled = appSettings.isForegroundService();
        boolean showNotification = networkConnected;
        // IF_3G_ON keeps the default taken from networkConnected; the visibility setting is
        // 1-based like the other stored enums.
        switch (AlertCondition.values()[appSettings.getNotifIconVisibility() - 1]) {
        case ALWAYS:
            showNotification = true;
            break;
        case NEVER:
            showNotification = false;
            break;
        case IF_3G_ON:
            break;
        case OVER_WARNING:
            showNotification = newStatus == AlertLevel.WARNING
                    || newStatus == AlertLevel.CRITICAL;
            break;
        case OVER_QUOTA:
            showNotification = newStatus == AlertLevel.CRITICAL;
            break;
        default:
            showNotification = false;
            break;
        }

        if (showNotification || foregroundEnabled) {
            // Time guard to avoid posting notifications too often.
            if (updateMode == AutoRefreshMode.NORMAL
                    || nowMs - lastNotificationTime >= 15000) {
                // Posting happens when NORMAL mode was requested or at least 15000 ms (15 s)
                // passed since the last post; a status change has already reset
                // lastNotificationTime to 0. The day cases set DAY as the period name and fall
                // through to the matching plan case for the title.
                String periodTypeName = Usage.Period.PLAN.name();
                String messageText;
                switch (displayMode) {
                case DAY_USED:
                    periodTypeName = Usage.Period.DAY.name();
                case PLAN_USED:
                    messageText = getString(R.string.nmsContentTitleUsed,
                            Double.valueOf(displayPercent));
                    break;
                case DAY_LEFT:
                    periodTypeName = Usage.Period.DAY.name();
                case PLAN_LEFT:
                    messageText = getString(R.string.nmsContentTitleLeft,
                            Double.valueOf(displayPercent));
                    break;
                case DAY_PREDICTED:
                    periodTypeName = Usage.Period.DAY.name();
                case PLAN_PREDICTED:
                    // An undetermined prediction gets a title without a percentage.
                    if (newStatus == AlertLevel.UNDETERMINED) {
                        messageText = getString(R.string.nmsContentTitleNoPrediction);
                        break;
                    }
                    messageText = getString(R.string.nmsContentTitlePredicted,
                            Double.valueOf(displayPercent));
                    break;
                default:
                    messageText = null;
                    break;
                }

                if (useRoamingReadings) {
                    // The R. prefix marks a title built from roaming readings.
                    messageText = "R. " + messageText;
                }
                int sdkInt = Build.VERSION.SDK_INT;
                int shortNotifMsgFlags;
                if (sdkInt < 11) {
                    shortNotifMsgFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP;
                } else {
                    shortNotifMsgFlags = Intent.FLAG_ACTIVITY_CLEAR_TASK;
                    intent = sdkInt >= 17 ? new Intent(this, UsageReportsActivity.class) : intent;
                }
                intent.setFlags(shortNotifMsgFlags);

                int activityFlags = 0;
                Class<?> activityClass;
                // When the main screen is active the notification opens the reports screen
                // single-top; otherwise it opens the main screen. The extra carries PLAN or DAY
                // under selectPeriodTypeName.
                if (MainActivity.isActive) {
                    activityClass = UsageReportsActivity.class;
                    activityFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
                } else {
                    activityClass = MainActivity.class;
                }
                Intent shortNotificationMsgIntent = new Intent(this, activityClass);
                shortNotificationMsgIntent.setFlags(activityFlags);
                shortNotificationMsgIntent.putExtra("selectPeriodTypeName",
                        (CharSequence) periodTypeName);

                // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with
                // request code 0, so the latest period name is delivered.
                PendingIntent contentIntent = PendingIntent.getActivity(
                        this, 0, shortNotificationMsgIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // Low priority is wanted only when the notification exists solely because of the
                // foreground setting.
                boolean setLowPriority = !showNotification;
                boolean lowPriority = false;
                Resources res = getResources();

                int largeIconResId = sdkInt >= 20
                        ? R.drawable.app_icon_grey : icon;

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setOngoing(true)
                        .setWhen(nowMs)
                        .setSmallIcon(icon)
                        .setLargeIcon(BitmapFactory.decodeResource(res,
                                largeIconResId))
                        .setTicker(tickerText)
                        .setContentTitle(messageText)
                        .setContentText(contentText)
                        .setContentIntent(contentIntent);

                // From release 16 the notification gets PRIORITY_MIN below, below 14 only the when
                // value changes, and on 14 and 15 neither applies; every low-priority post uses
                // the one-pixel small icon.
                if (setLowPriority) {
                    if (sdkInt >= 16) {
                        lowPriority = true;
                    } else if (sdkInt < 14) {
                        builder.setWhen(sdkInt >= 9 ? -9223372036854775807L
                                : Long.MAX_VALUE);
                    }
                    builder.setSmallIcon(R.drawable.notif_icon_1_px);
                }

                // support-v4 r7's builder has no colour, priority or visibility: set on the notification.
                Notification notification = builder.getNotification();
                // The colour comes from the status colour resource that buildUsageStatus chose for
                // the selected reading.
                notification.color = getResources().getColor(selectedUsage.statusColorRes);
                if (lowPriority) {
                    notification.priority = Notification.PRIORITY_MIN;
                }
                if (AppConstants.sdkVersion >= 21
                        && appSettings.isNotifHideOnSecureLockScreen()) {
                    notification.visibility = Notification.VISIBILITY_SECRET;
                }

                // Alerts fire once per change into WARNING or CRITICAL: an optional SMS to the
                // configured number when the SMS app is installed, and optional vibration.
                if (statusChanged
                        && (newStatus == AlertLevel.WARNING || newStatus == AlertLevel.CRITICAL)) {
                    notification.icon = icon;
                    if (appSettings.isSmsAlertsOn() && SmsHelper.isSmsAppInstalled(context)) {
                        String alertText = String.format("%s (%s)", messageText,
                                contentText);
                        String smsText = String.format(
                                "%s:\n%s", context
                                        .getString(R.string.smsAlert),
                                alertText);
                        SmsHelper.sendSms(context,
                                appSettings.getSmsAlertsDestPhoneNumber(), smsText);

                        if (Log.isLoggable(TAG, Log.INFO))
                            Log.i(TAG, "Sent SMS alert");
                    }
                    if (appSettings.shouldVibrate()) {
                        // The pattern starts at once and alternates 100 ms on and 100 ms off,
                        // giving five buzzes.
                        notification.vibrate = new long[] { 0, 100, 100, 100,
                                100, 100, 100, 100, 100, 100 };
                    }
                }

                try {
                    // startForeground is used once, while foreground is enabled and not yet shown;
                    // later posts update the notification through notify with id 1. Posting errors
                    // are logged and the time guard still advances.
                    if (foregroundEnabled && !foregroundShown) {
                        ApiCompat.startForeground(context, this, notification);
                        foregroundShown = true;
                    } else {
                        notificationManager.notify(1, notification);
                    }
                } catch (Exception e) {
                    if (Log.isLoggable(TAG, Log.WARN))
                        Log.w(TAG, String.format("Couldn't post notification"
                                + " %s: %s",
                                notification, e));
                }
                lastNotificationTime = nowMs;
            }
        } else {
            // Cancel foreground notification
            if (foregroundShown) {
                // Hiding goes through stopForeground when the notification was made foreground,
                // otherwise it cancels id 1.
                ApiCompat.stopForeground(context, this);
                foregroundShown = false;
            } else {
                notificationManager.cancel(1);
            }
        }
    }

    /**
     * Computes the recommended usage per day for the local and roaming plans,
     * and the delta with the average usage per day so far.
     */
    CounterSnapshot computeDayPredictions(long mobileUsage, long mobileQuota,
            long roamingUsage, long roamingQuota) {
        // For each plan with quota left, the recommendation spreads the remaining quota over the
        // remaining days, and the delta is that recommendation minus the average daily use so far.
        // Example: quota 3000 MB, 1000 MB used and 10 days left give 200 MB per day; 20 days
        // elapsed give an average of 50 MB, so the delta is 150 MB. A plan at or over quota leaves
        // both values 0.
        long nowMs = System.currentTimeMillis();
        long recMobileUsagePerDay = 0;
        long deltaRecMobileUsagePerDay = 0;
        if (mobileUsage < mobileQuota) {
            ResetPeriod periodType = ResetPeriod.values()[appSettings.getQuotaPeriodType() - 1];
            int periodValue = appSettings.getQuotaPeriodValue();
            // A one-day plan recommends its whole quota, and the delta is what is left of it
            // today.
            if (periodType == ResetPeriod.DAY && periodValue == 1) {
                deltaRecMobileUsagePerDay = mobileQuota - mobileUsage;
                recMobileUsagePerDay = mobileQuota;
            } else {
                double remainingDays = (localPlanEndDate.getTimeInMillis() - nowMs) / 8.64E07;
                // With a day or less left, dividing by the remaining fraction would raise the
                // figure above the quota left, so the day prediction set at the start of the day
                // is used instead.
                if (remainingDays <= 1.0) {
                    recMobileUsagePerDay = localDayPrediction;
                } else {
                    recMobileUsagePerDay = (long) ((mobileQuota - mobileUsage) / remainingDays);

                    // Counting started today: scale down to the part of the
                    // day left.
                    long mobileCountingStart = usageCounter.currentMobileUsage.startCountingDateMs;
                    // Example: counting started at 18:00 today in the plan zone, leaving 6 of 24
                    // hours, so 200 MB per day becomes 50 MB.
                    if (Util2.isSameDay(nowMs, mobileCountingStart)) {
                        recMobileUsagePerDay = (long) (recMobileUsagePerDay
                                * ((Util2.truncateToDay(appSettings.getPlanTimeZone())
                                        .getTimeInMillis() + 86400000L - mobileCountingStart) / 8.64E07));
                    }
                }
                // The average divides plan usage by the days since localPlanStartDate, as a
                // fraction, not since the counting start.
                deltaRecMobileUsagePerDay = recMobileUsagePerDay
                        - (long) (mobileUsage / ((nowMs - localPlanStartDate.getTimeInMillis()) / 8.64E07));
            }
        }

        // Roaming
        long recRoamingUsagePerDay = 0;
        long deltaRecRoamingUsagePerDay = 0;
        // Roaming follows the same rules; a zero roaming quota skips it entirely and leaves both
        // roaming values 0.
        if (roamingQuota != 0 && roamingUsage < roamingQuota) {
            ResetPeriod planRoamingPeriodType = ResetPeriod.values()[appSettings.getRoamingPlanPeriodType() - 1];
            int planRoamingPeriodValue = appSettings.getRoamingPlanPeriodValue();
            if (planRoamingPeriodType == ResetPeriod.DAY && planRoamingPeriodValue == 1) {
                deltaRecRoamingUsagePerDay = roamingQuota - roamingUsage;
                recRoamingUsagePerDay = roamingQuota;
            } else {
                double remainingDays = (roamingPlanEndDate.getTimeInMillis() - nowMs) / 8.64E07;
                if (remainingDays <= 1.0) {
                    recRoamingUsagePerDay = roamingDayPrediction;
                } else {
                    recRoamingUsagePerDay = (long) ((roamingQuota - roamingUsage) / remainingDays);
                    long roamingCountingStart = usageCounter.currentMobileUsage.roamingStartCountingDateMs;
                    if (Util2.isSameDay(nowMs, roamingCountingStart)) {
                        recRoamingUsagePerDay = (long) (recRoamingUsagePerDay
                                * ((Util2.truncateToDay(appSettings.getRoamingTimeZone())
                                        .getTimeInMillis() + 86400000L - roamingCountingStart) / 8.64E07));
                    }
                }
                deltaRecRoamingUsagePerDay = recRoamingUsagePerDay
                        - (long) (roamingUsage / ((nowMs - roamingPlanStartDate.getTimeInMillis()) / 8.64E07));
            }
        }
        return new CounterSnapshot(this, recMobileUsagePerDay, deltaRecMobileUsagePerDay,
                recRoamingUsagePerDay, deltaRecRoamingUsagePerDay);
    }

    /**
     * Uses a different format when the calendar is not in the device time
     * zone.
     */
    private static String formatCalendarForDisplay(Calendar calendar) {
        // A calendar in the device's default zone gets the medium date-time format, one in any
        // other zone gets the date-time format with the long time.
        return calendar.getTimeZone().equals(TimeZone.getDefault())
                ? Util2.formatMediumDateTime(calendar)
                : Util2.formatDateTimeLongTime(calendar);
    }

    private Spanned buildDetailedStatus(ResetPeriod periodType,
            int periodValue, String periodElapsedStr, String mobileUsedLeft,
            String mobileUsageStr, String planQuotaStr,
            CharSequence endOfPeriodDate, double usagePercent, Calendar periodEndDate) {
        // Picks a localized HTML template by period type and by whether the length is 1, filling
        // it with elapsed time, percent used, usage, quota and, for longer periods, the length,
        // end date and left string. Any other period type returns null.
        Spanned detailedStatus = null;
        switch (periodType) {
        case DAY:
            if (periodValue == 1) {
                detailedStatus = Util2.formatHtml(this,
                        R.string.detailedStatusDaily1, Double.valueOf(usagePercent), mobileUsageStr, planQuotaStr);
            } else {
                detailedStatus = Util2.formatHtml(this,
                        R.string.detailedStatusDaily2_1, periodElapsedStr,
                        Double.valueOf(usagePercent), mobileUsageStr, planQuotaStr, Integer.valueOf(periodValue), endOfPeriodDate, mobileUsedLeft);
            }
            break;

        case WEEK:
            // DAY_OF_WEEK runs from 1 for Sunday to 7, so the index is 0 to 6. Example: a plan
            // ending on a Sunday reads weekdayNames[0].
            String weekday = weekdayNames[periodEndDate
                    .get(Calendar.DAY_OF_WEEK) - 1];
            if (periodValue == 1) {
                detailedStatus = Util2.formatHtml(this,
                        R.string.detailedStatusWeekly1_1, periodElapsedStr,
                        Double.valueOf(usagePercent), mobileUsageStr, planQuotaStr, weekday, mobileUsedLeft);
            } else {
                detailedStatus = Util2.formatHtml(this,
                        R.string.detailedStatusWeekly2_1, periodElapsedStr,
                        Double.valueOf(usagePercent), mobileUsageStr, planQuotaStr, Integer.valueOf(periodValue), endOfPeriodDate, mobileUsedLeft);
            }
            break;

        case MONTH:
            if (periodValue == 1) {
                detailedStatus = Util2.formatHtml(this,
                        R.string.detailedStatusMonthly1_1, periodElapsedStr,
                        Double.valueOf(usagePercent), mobileUsageStr, planQuotaStr, endOfPeriodDate, mobileUsedLeft);
            } else {
                detailedStatus = Util2.formatHtml(this,
                        R.string.detailedStatusMonthly2_1, periodElapsedStr,
                        Double.valueOf(usagePercent), mobileUsageStr, planQuotaStr, Integer.valueOf(periodValue), endOfPeriodDate, mobileUsedLeft);
            }

            break;

        default:
            break;
        }
        return detailedStatus;
    }

    /**
     * Builds the used, left and predicted statuses.
     * 
     * @param dailyMaxQuota
     *            warning level, in percent of the quota
     */
    private PeriodUsageStatusInfo buildUsageStatus(
            long value, long predictedValue,
            Calendar predictedEndDate,
            long quota, long dailyMaxQuota) {
        // Example with quota 1000 MB and warn level 80: warnQuota is 800 MB, so 500 MB is OK at 50
        // %, 900 MB is WARNING and 1000 MB or more is CRITICAL. The left reading never goes below
        // 0 and copies the used status. A quota of 0 or less makes used and predicted CRITICAL at
        // 100 % with nothing left.
        UsageStatusInfo usagePlan = new UsageStatusInfo();

        // Used
        usagePlan.usage = value;
        long warnQuota;
        if (quota <= 0) {
            usagePlan.percent = 100.0;
            usagePlan.status = AlertLevel.CRITICAL;
            usagePlan.statusColorRes = criticalColor;
            // Status-specific white gauges are chosen only from release 22 on; earlier releases
            // get the coloured ones here, and broadcastNetData swaps in the single white gauge.
            if (appSettings.isUseWhiteNotifIcon() && AppConstants.sdkVersion >= 22) {
                usagePlan.iconRes = R.drawable.critical_white_gauge;
            } else {
                usagePlan.iconRes = R.drawable.critical_colored_gauge;
            }
            warnQuota = 0;
        } else {
            usagePlan.percent = (double) value / quota * 100.0;
            // Computed in double and truncated, so 999 bytes at 80 % gives 799.
            warnQuota = (long) ((double) quota * dailyMaxQuota / 100.0);
            if (usagePlan.usage < warnQuota) {
                usagePlan.status = AlertLevel.OK;
                usagePlan.statusColorRes = okColor;
                if (appSettings.isUseWhiteNotifIcon() && AppConstants.sdkVersion >= 22) {
                    usagePlan.iconRes = R.drawable.ok_white_gauge;
                } else {
                    usagePlan.iconRes = R.drawable.ok_colored_gauge;
                }
            } else if (usagePlan.usage < quota) {
                usagePlan.status = AlertLevel.WARNING;
                usagePlan.statusColorRes = warningColor;
                if (appSettings.isUseWhiteNotifIcon() && AppConstants.sdkVersion >= 22) {
                    usagePlan.iconRes = R.drawable.warn_white_gauge;
                } else {
                    usagePlan.iconRes = R.drawable.warn_colored_gauge;
                }
            } else {
                usagePlan.status = AlertLevel.CRITICAL;
                usagePlan.statusColorRes = criticalColor;
                if (appSettings.isUseWhiteNotifIcon() && AppConstants.sdkVersion >= 22) {
                    usagePlan.iconRes = R.drawable.critical_white_gauge;
                } else {
                    usagePlan.iconRes = R.drawable.critical_colored_gauge;
                }
            }
        }
        usagePlan.statusLabel = getStatusText(usagePlan.status);

        // Left
        UsageStatusInfo usageLeft = new UsageStatusInfo();
        if (quota <= 0) {
            usageLeft.usage = 0;
            usageLeft.percent = 0.0;
        } else {
            usageLeft.usage = Math.max(0L, quota - value);
            usageLeft.percent = Math.max(0.0, (double) usageLeft.usage / quota * 100.0);
        }
        usageLeft.status = usagePlan.status;
        usageLeft.statusColorRes = usagePlan.statusColorRes;
        usageLeft.iconRes = usagePlan.iconRes;
        usageLeft.statusLabel = usagePlan.statusLabel;

        // Predicted
        UsageStatusInfo usagePredicted = new UsageStatusInfo();
        usagePredicted.usage = predictedValue;
        if (quota <= 0) {
            usagePredicted.percent = 100.0;
            usagePredicted.status = AlertLevel.CRITICAL;
            usagePredicted.statusColorRes = criticalColor;
            if (appSettings.isUseWhiteNotifIcon() && AppConstants.sdkVersion >= 22) {
                usagePredicted.iconRes = R.drawable.critical_white_gauge;
            } else {
                usagePredicted.iconRes = R.drawable.critical_colored_gauge;
            }
        } else {
            // A negative prediction means no prediction is available yet.
            usagePredicted.percent = predictedValue < 0
                    ? -1.0
                    : (double) predictedValue / quota * 100.0;
            // The predicted reading is compared against the same warnQuota and quota as the used
            // one.
            if (usagePredicted.usage < 0) {
                usagePredicted.status = AlertLevel.UNDETERMINED;
                usagePredicted.statusColorRes = undeterminedColor;
                usagePredicted.iconRes = R.drawable.undetermined_gauge;
            } else if (usagePredicted.usage < warnQuota) {
                usagePredicted.status = AlertLevel.OK;
                usagePredicted.statusColorRes = okColor;
                if (appSettings.isUseWhiteNotifIcon() && AppConstants.sdkVersion >= 22) {
                    usagePredicted.iconRes = R.drawable.ok_white_gauge;
                } else {
                    usagePredicted.iconRes = R.drawable.ok_colored_gauge;
                }
            } else if (usagePredicted.usage < quota) {
                usagePredicted.status = AlertLevel.WARNING;
                usagePredicted.statusColorRes = warningColor;
                if (appSettings.isUseWhiteNotifIcon() && AppConstants.sdkVersion >= 22) {
                    usagePredicted.iconRes = R.drawable.warn_white_gauge;
                } else {
                    usagePredicted.iconRes = R.drawable.warn_colored_gauge;
                }
            } else {
                usagePredicted.status = AlertLevel.CRITICAL;
                usagePredicted.statusColorRes = criticalColor;
                if (appSettings.isUseWhiteNotifIcon() && AppConstants.sdkVersion >= 22) {
                    usagePredicted.iconRes = R.drawable.critical_white_gauge;
                } else {
                    usagePredicted.iconRes = R.drawable.critical_colored_gauge;
                }
            }
        }
        usagePredicted.statusLabel = getStatusText(usagePredicted.status);

        // A missing depletion date is passed on as -1.
        long depletionMs = -1;
        if (predictedEndDate != null) {
            depletionMs = predictedEndDate.getTimeInMillis();
        }
        PeriodUsageStatusInfo result = new PeriodUsageStatusInfo(usagePlan, usageLeft,
                usagePredicted, depletionMs);
        return result;
    }

    /**
     * Returns the label of the end of the period: time or "midnight" for
     * one-day periods, weekday for one-week periods, date otherwise.
     */
    private CharSequence formatPeriodLabel(Calendar periodDate,
            ResetPeriod periodType, int periodValue) {
        // Example: a one-day plan ending at 00:00 shows the midnight string and one ending at
        // 06:30 shows the formatted time; a one-week plan shows the full weekday name from the
        // EEEE pattern. Seconds are ignored by the midnight test, and a type other than DAY, WEEK
        // or MONTH yields null.
        CharSequence periodLabel = null;
        switch (periodType) {
        case DAY:
            if (periodValue <= 1) {
                int hour = periodDate.get(Calendar.HOUR_OF_DAY);
                int minute = periodDate.get(Calendar.MINUTE);
                boolean midnight = hour == 0 && minute == 0;
                if (midnight) {
                    periodLabel = getString(R.string.nmsmidnight);
                } else {
                    periodLabel = Util2.formatTime(periodDate);
                }
            } else {
                periodLabel = Util2.formatMediumDate(periodDate);
            }
            break;

        case WEEK:
            if (periodValue <= 1) {
                periodLabel = DateFormat.format("EEEE", periodDate);
            } else {
                periodLabel = Util2.formatMediumDate(periodDate);
            }
            break;

        case MONTH:
            periodLabel = Util2.formatMediumDate(periodDate);
            break;
        }
        return periodLabel;
    }

    /**
     * Starts new day, week, month and plan periods whose end date is past.
     * Returns true if any period was rolled over.
     * 
     * @param checkOnlySlowRollover
     *            when true, the new periods are also computed.
     */
    private boolean checkPeriodRollovers(boolean checkOnlySlowRollover) {
        // Each period is tested against now in its own zone: the plan zone for local and Wi-Fi,
        // the roaming zone for roaming. A passed end date resets its counters; with true the next
        // period is computed too, with false the end date stays, which is why initService follows
        // with initAllPeriods. A null end date skips that period.
        Calendar nowCal = Calendar.getInstance(appSettings.getPlanTimeZone());
        Calendar nowRoamingCal = Calendar.getInstance(appSettings
                .getRoamingTimeZone());
        boolean localDayNewPeriod = false;
        boolean changed = false;
        boolean roamingDayNewPeriod = false;
        boolean disablingActivated = appSettings.isAutoDisableMobileNetwork();
        // The end of the day may also switch the mobile network off when auto-disabling on day end
        // is on and a disabler is active.
        if (localDayEndDate != null && nowCal.after(localDayEndDate)) {
            if (disablingActivated && appSettings.isAutoDisableOnEndDay()) {
                NetworkDisabler disablingHandler = getDisablingHandler();
                if (disablingHandler != null) {
                    disablingHandler.setNetworkRule(
                            getString(R.string.bidNotifDisabledCauseEndDay), true, true);
                }
            }
            // Wi-Fi day, week, month and plan counters roll over together with the local ones, in
            // the plan zone.
            usageCounter.resetDailyLocal();
            usageCounter.resetDailyWifi();
            if (checkOnlySlowRollover)
                setLocalDayPeriod();
            localDayNewPeriod = true;
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, "--> New Day (in local plan TZ) counting started");
            changed = true;
        }
        if (roamingDayEndDate != null && nowRoamingCal.after(roamingDayEndDate)) {
            usageCounter.resetDailyRoaming();
            if (checkOnlySlowRollover)
                setRoamingDayPeriod();
            roamingDayNewPeriod = true;
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, "--> New Day (in roaming plan TZ) counting started");
            changed = true;
        }

        if (localWeekEndDate != null && nowCal.after(localWeekEndDate)) {
            usageCounter.resetWeeklyLocal();
            usageCounter.resetWeeklyWifi();
            if (checkOnlySlowRollover)
                setLocalWeekPeriod();
            changed = true;
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, "--> New Week (in local plan TZ) counting started");
        }
        if (roamingWeekEndDate != null && nowRoamingCal.after(roamingWeekEndDate)) {
            usageCounter.resetWeeklyRoaming();
            if (checkOnlySlowRollover)
                setRoamingWeekPeriod();
            changed = true;
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, "--> New Week (in roaming plan TZ) counting started");
        }

        if (localMonthEndDate != null && nowCal.after(localMonthEndDate)) {
            usageCounter.resetMonthlyLocal();
            usageCounter.resetMonthlyWifi();
            if (checkOnlySlowRollover)
                setLocalMonthPeriod();
            changed = true;
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, "--> New Month (in local plan TZ) counting started");
        }
        if (roamingMonthEndDate != null && nowRoamingCal.after(roamingMonthEndDate)) {
            usageCounter.resetMonthlyRoaming();
            if (checkOnlySlowRollover)
                setRoamingMonthPeriod();
            changed = true;
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, "--> New Month (in roaming plan TZ) counting started");
        }

        if (localPlanEndDate != null && nowCal.after(localPlanEndDate)) {
            if (disablingActivated && appSettings.isAutoDisableOnEndPeriod()) {
                NetworkDisabler disablingHandler = getDisablingHandler();
                if (disablingHandler != null) {
                    disablingHandler.setNetworkRule(
                            getString(R.string.bidNotifDisabledCauseEndPeriod), true, true);
                }
            }
            // Reduce the rollover credit by the usage over the quota.
            BilledUsage usageTotals = usageCounter.usageAggregator.getBilled();
            long usedWithAdjust = usageTotals.rxPlan + usageTotals.txPlan;
            long limit = appSettings.getQuota()
                    + appSettings.getQuotaCarryover();
            // Example: quota 1000 MB with 200 MB carryover gives a limit of 1200 MB; 1300 MB used
            // cuts the carryover to 100 MB and 1500 MB used clamps it to 0. Usage at or below the
            // limit leaves the carryover unchanged.
            if (usedWithAdjust > limit) {
                appSettings.setQuotaCarryover(Math.max(appSettings.getQuotaCarryover()
                        - (usedWithAdjust - limit), 0L));
            }

            // The automatic backup runs only when the rollover is seen on the same calendar day as
            // the plan end, so a catch-up on a later day does not trigger one.
            if (appSettings.isAutoBackup()
                    && Util2.truncateToDay(nowCal).compareTo(
                            Util2.truncateToDay(localPlanEndDate)) == 0) {
                assert localPlanStartDate != null && roamingPlanStartDate != null;
                backupManager.runAutoBackup();
            }

            usageCounter.resetLocalPlan();
            usageCounter.resetWifiPlan();

            // initPlanPeriods recomputes both dates from the stored plan start and saves them.
            if (checkOnlySlowRollover) {
                initPlanPeriods();
            }
            changed = true;
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, "--> New local plan period started");
        }
        if (roamingPlanEndDate != null && nowRoamingCal.after(roamingPlanEndDate)) {
            if (disablingActivated && appSettings.isAutoDisableOnEndRoamingPeriod()) {
                NetworkDisabler disablingHandler = getDisablingHandler();
                if (disablingHandler != null) {
                    disablingHandler.setNetworkRule(
                            getString(R.string.bidNotifDisabledCauseEndRoamingPeriod), true, true);
                }
            }
            if (appSettings.hasRoamingQuota()) {
                BilledUsage usageTotals = usageCounter.usageAggregator.getBilled();
                long roamingReceived = usageTotals.rxRoamingPlan;
                long usedWithAdjust = usageTotals.txRoamingPlan + roamingReceived;
                long limit = appSettings.getRoamingQuota()
                        + appSettings.getRoamingQuotaCarryover();
                if (usedWithAdjust > limit) {
                    appSettings.setRoamingQuotaCarryover(Math.max(appSettings.getRoamingQuotaCarryover()
                            - (usedWithAdjust - limit), 0L));
                }
            }

            if (appSettings.isAutoBackup()
                    && Util2.truncateToDay(nowRoamingCal).compareTo(
                            Util2.truncateToDay(roamingPlanEndDate)) == 0) {
                assert localPlanStartDate != null && roamingPlanStartDate != null;
                backupManager.runAutoBackup();
            }
            usageCounter.resetRoamingPlan();
            if (checkOnlySlowRollover) {
                computeRoamingPlanPeriods();
            }
            changed = true;
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, "--> New roaming plan period started");
        }
        // Any rollover saves mobile and Wi-Fi usage once at the end, and a new day tells the
        // predictor that its local or roaming history changed.
        if (changed) {
            usageCounter.saveMobileUsage();
            usageCounter.saveWifiUsage();
            if (localDayNewPeriod) {
                usagePredictor.onLocalUsageChanged();
            }
            if (roamingDayNewPeriod) {
                usagePredictor.onRoamingUsageChanged();
            }
        }
        return changed;
    }

    /**
     * UNDETERMINED and any level not listed map to the undetermined label.
     */
    private String getStatusText(AlertLevel statusLevel) {
        int statusId;
        switch (statusLevel) {
        case OK:
            statusId = R.string.statusOk;
            break;

        case WARNING:
            statusId = R.string.statusWarning;
            break;

        case CRITICAL:
            statusId = R.string.statusCritical;
            break;
        default:
            statusId = R.string.statusUndetermined;
            break;
        }
        return getString(statusId);
    }

    void loadWarnLevel() {
        // Must run after the warn level setting changes, as refreshNetData does, since
        // buildUsageStatus reads only this copy.
        warnLevel = appSettings.getWarnLevel();
    }

    /**
     * @param updatePredictionOnly
     *            when true, the predictor is recreated only if the
     *            prediction settings changed.
     */
    private void updatePredictor(boolean updatePredictionOnly) {
        // With false the predictor is always rebuilt; with true only when the method or the
        // moving-average day count differs from the last build. AMNESIC takes no inputs, the other
        // two read the day count from the settings inside predictionInputs, and an unknown method
        // throws AppException.
        PredictionMethod newMethod = appSettings.getPredictionMethod();
        int newSetting = appSettings.getMovingAvgNbDays();
        if (!updatePredictionOnly
                || (newMethod != predictionMethod || newSetting != predictionSettingValue)) {
            PredictorParams inputs = predictionInputs;
            predictionMethod = newMethod;
            switch (newMethod) {
            case AMNESIC:
                usagePredictor = new AmnesicUsagePredictor();
                break;

            case MOVING_AVERAGE:
                usagePredictor = new MovingAveragePredictor(inputs.usage,
                        inputs.quotas, inputs.settings.getMovingAvgNbDays());
                break;

            case MIXED:
                usagePredictor = new MixedUsagePredictor(inputs.usage, inputs.quotas,
                        inputs.settings.getMovingAvgNbDays());
                break;

            default:
                throw new AppException(
                        "3gwp.UsagePredFactory",
                        "Invalid prediction method type (%s)",
                        newMethod);
            }
            // The day count is recorded only after a successful build.
            predictionSettingValue = newSetting;
        }
    }

    private void initAllPeriods() {
        // Plan periods are computed before the day periods because the day predictions divide by
        // the time left to the plan end dates.
        initPlanPeriods();
        computeRoamingPlanPeriods();
        setLocalDayPeriod();
        setRoamingDayPeriod();
        setLocalWeekPeriod();
        setRoamingWeekPeriod();
        setLocalMonthPeriod();
        setRoamingMonthPeriod();
    }

    private void initPlanPeriods() {
        // The SIM id comes from SimCardHelper2.getImsi; computePlanPeriods also saves the
        // resulting dates for that SIM.
        Calendar[] result = computePlanPeriods(SimCardHelper2.getImsi(context), appSettings);
        localPlanStartDate = result[0];
        localPlanEndDate = result[1];
    }

    /**
     * Computes the current local plan period of the given SIM and saves it
     * in the settings. Returns array where {0} = startDate; {1} endDate
     */
    public static Calendar[] computePlanPeriods(long simId,
            SettingsManager appSettings) {
        // Steps forward one period at a time from the stored start until the end lies after now.
        // Example: a monthly plan started 15 January and checked on 20 March goes 15 Jan to 15
        // Feb, 15 Feb to 15 Mar, then stops at 15 Mar to 15 Apr. A start in the future ends the
        // loop at once. The month day always comes from the stored start, so short months do not
        // shift later periods.
        Calendar now = Calendar
                .getInstance(appSettings
                        .getPlanTimeZone());
        Calendar startDate = appSettings.getQuotaStartCalendarAt(simId);
        Calendar endDate = null;
        boolean found = false;
        while (!found) {
            endDate = addPeriod(startDate, ResetPeriod.values()[appSettings.getQuotaPeriodTypeAt(simId) - 1],
                    appSettings.getQuotaPeriodValueAt(simId),
                    appSettings.getQuotaStartCalendarAt(simId).get(Calendar.DAY_OF_MONTH));
            // before() is false when now equals the end, so a period ending exactly now is skipped
            // to the next one.
            found = now.before(endDate);
            if (!found)
                startDate = endDate;
        }

        appSettings.setPlanPeriodAt(simId, startDate, endDate);
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, String.format("local plan startDate=%s"
                    + " endDate=%s", Util2.formatMediumDateTime(startDate), Util2
                    .formatMediumDateTime(endDate)));
        return new Calendar[] { startDate, endDate };
    }

    /**
     * Computes the current roaming plan period and saves it in the settings.
     */
    private void computeRoamingPlanPeriods() {
        // Same stepping as computePlanPeriods, in the roaming zone with the roaming start, type
        // and value of the current SIM; the result is saved in the settings and in the two roaming
        // plan fields.
        long simId = SimCardHelper2.getImsi(context);

        Calendar[] planPeriods;

        SettingsManager perSimPrefs = appSettings;
        Calendar now = Calendar.getInstance(perSimPrefs
                .getRoamingTimeZone());
        Calendar startDate = perSimPrefs
                .getRoamingStartCalendarAt(simId);
        Calendar endDate = null;
        boolean found = false;
        while (!found) {
            endDate = addPeriod(startDate, ResetPeriod.values()[perSimPrefs.getRoamingPlanPeriodTypeAt(simId) - 1],
                    perSimPrefs.getRoamingPlanPeriodValueAt(simId),
                    perSimPrefs.getRoamingStartCalendarAt(simId).get(Calendar.DAY_OF_MONTH));
            found = now.before(endDate);
            if (!found)
                startDate = endDate;
        }

        perSimPrefs.setRoamingPlanPeriodAt(simId, startDate, endDate);
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, String.format(
                    "roamingPlanStartDate=%s roamingPlanEndDate=%s",
                    Util2.formatMediumDateTime(startDate), Util2
                            .formatMediumDateTime(endDate)));
        planPeriods = new Calendar[] { startDate, endDate };
        roamingPlanStartDate = planPeriods[0];
        roamingPlanEndDate = planPeriods[1];
    }

    /**
     * @param monthDay
     *            day of month the period should end on, for monthly periods
     */
    public static Calendar addPeriod(Calendar startDateWithTZ,
            ResetPeriod periodType, int value, int monthDay) {
        // Works on a clone, so the caller's calendar is untouched. Day and week periods add 1 or 7
        // days per unit. Month periods add months, then set the day to monthDay capped at the
        // month's length: from 31 January, one month with monthDay 31 gives 28 or 29 February, and
        // from there one more month gives 31 March.
        Calendar c = (Calendar) startDateWithTZ.clone();
        switch (periodType) {
        case DAY:
            c.add(Calendar.DATE, value);
            break;

        case WEEK:
            c.add(Calendar.DATE, value * 7);
            break;

        case MONTH:
            c.add(Calendar.MONTH, value);
            c.set(Calendar.DAY_OF_MONTH,
                    Math.min(monthDay, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
            int dayInMonth = c.get(Calendar.DAY_OF_MONTH);
            if (dayInMonth != monthDay && dayInMonth == 1) {
                // The month has no such day: go back to the wanted day if
                // it exists, else to the last day of the previous month.
                Calendar previous = (Calendar) c.clone();
                int previousDate;
                do {
                    previous.add(Calendar.DATE, -1);
                    previousDate = previous.get(Calendar.DAY_OF_MONTH);
                    if (previousDate == monthDay)
                        c = previous;
                } while (previousDate > monthDay);
            }
            break;

        default:
            break;
        }
        return c;
    }

    /**
     * Sets the new local Day period and the recommended usage for the day.
     */
    private void setLocalDayPeriod() {
        // Today runs from midnight to the next midnight in the plan zone, and the end is saved so
        // a later automatic start can catch up. The prediction spreads the quota left over the
        // days to the plan end, counting at least one. Example: 2000 MB remaining, 500 MB used and
        // 5 days left give 300 MB; with half a day left the divisor stays 1, giving 1500 MB.
        Calendar startDate = Util2.truncateToDay(appSettings
                .getPlanTimeZone());
        Calendar endDate = (Calendar) startDate.clone();
        endDate.add(Calendar.DATE, 1);

        localDayStartDate = startDate;
        localDayEndDate = endDate;
        appSettings.setLocalDayEndDate(endDate);

        long planQuota = appSettings.getQuotaRemaining();
        if (appSettings.getQuotaPeriodType() == SettingsManager.QuotaPeriodType.ONE
                && appSettings.getQuotaPeriodValue() == 1) {
            localDayPrediction = planQuota;
        } else {
            BilledUsage usageTotals = usageCounter.usageAggregator.getBilled();
            long mobileReceived = usageTotals.rxPlan;
            localDayPrediction = (long) ((planQuota - (usageTotals.txPlan + mobileReceived))
                    / Math.max((localPlanEndDate.getTimeInMillis()
                            - System.currentTimeMillis()) / 8.64E07, 1.0));
        }
        long value = localDayPrediction;

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, String.format("localDayStartDate=%s localDayEndDate=%s",
                    Util2.formatMediumDateTime(startDate), Util2.formatMediumDateTime(endDate)));
    }

    /**
     * Sets the new roaming Day period and the recommended roaming usage for
     * the day.
     */
    private void setRoamingDayPeriod() {
        // Same as setLocalDayPeriod for the roaming zone; a remaining roaming quota of 0 gives a
        // day prediction of 0.
        Calendar startDate = Util2.truncateToDay(appSettings.getRoamingTimeZone());
        Calendar endDate = (Calendar) startDate.clone();
        endDate.add(Calendar.DATE, 1);

        roamingDayStartDate = startDate;
        roamingDayEndDate = endDate;
        appSettings.setRoamingDayEndDate(endDate);

        long roamingPlanPeriodQuota = appSettings.getRoamingQuotaRemaining();
        if (roamingPlanPeriodQuota == 0) {
            roamingDayPrediction = 0;
        } else {
            if (appSettings.getRoamingPlanPeriodType() == SettingsManager.QuotaPeriodType.ONE
                    && appSettings.getRoamingPlanPeriodValue() == 1) {
                roamingDayPrediction = roamingPlanPeriodQuota;
            } else {
                BilledUsage usageTotals = usageCounter.usageAggregator.getBilled();
                long roamingReceived = usageTotals.rxRoamingPlan;
                roamingDayPrediction = (long) ((roamingPlanPeriodQuota - (usageTotals.txRoamingPlan + roamingReceived))
                        / Math.max((roamingPlanEndDate.getTimeInMillis()
                                - System.currentTimeMillis()) / 8.64E07, 1.0));
            }
            long value = roamingDayPrediction;
        }

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, String.format(
                    "roamingDayStartDate=%s roamingDayEndDate=%s",
                    Util2.formatMediumDateTime(startDate), Util2
                            .formatMediumDateTime(endDate)));
    }

    private void setLocalWeekPeriod() {
        // The week starts where Util2.getStartOfWeek puts it in the plan zone and lasts one week;
        // the clone is cast to GregorianCalendar, so getStartOfWeek must return one.
        Calendar startDate = Util2.getStartOfWeek(appSettings
                .getPlanTimeZone());
        Calendar endDate = (GregorianCalendar) startDate.clone();
        endDate.add(Calendar.WEEK_OF_YEAR, 1);

        localWeekStartDate = startDate;
        localWeekEndDate = endDate;
        appSettings.setLocalWeekEndDate(endDate);

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, String.format(
                    "localWeekStartDate=%s localWeekEndDate=%s",
                    Util2.formatMediumDateTime(startDate), Util2.formatMediumDateTime(endDate)));
    }

    private void setRoamingWeekPeriod() {
        // Roaming counterpart of setLocalWeekPeriod, in the roaming zone, with its end saved for
        // catch-up on automatic starts.
        Calendar startDate = Util2.getStartOfWeek(appSettings.getRoamingTimeZone());
        Calendar endDate = (GregorianCalendar) startDate.clone();
        endDate.add(Calendar.WEEK_OF_YEAR, 1);

        roamingWeekStartDate = startDate;
        roamingWeekEndDate = endDate;
        appSettings.setRoamingWeekEndDate(endDate);

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, String.format(
                    "roamingWeekStartDate=%s roamingWeekEndDate=%s",
                    Util2.formatMediumDateTime(startDate), Util2
                            .formatMediumDateTime(endDate)));
    }

    private void setLocalMonthPeriod() {
        // A calendar month from Util2.getStartOfMonth to the same point a month later, in the plan
        // zone; the end is saved for catch-up on automatic starts.
        Calendar startDate = Util2.getStartOfMonth(appSettings
                .getPlanTimeZone());
        Calendar endDate = (Calendar) startDate.clone();
        endDate.add(Calendar.MONTH, 1);

        localMonthStartDate = startDate;
        localMonthEndDate = endDate;
        appSettings.setLocalMonthEndDate(endDate);

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, String.format(
                    "localMonthStartDate=%s localMonthEndDate=%s", Util2
                            .formatMediumDateTime(startDate), Util2
                            .formatMediumDateTime(endDate)));
    }

    private void setRoamingMonthPeriod() {
        // Roaming counterpart of setLocalMonthPeriod, in the roaming zone.
        Calendar startDate = Util2
                .getStartOfMonth(appSettings.getRoamingTimeZone());
        Calendar endDate = (Calendar) startDate.clone();
        endDate.add(Calendar.MONTH, 1);

        roamingMonthStartDate = startDate;
        roamingMonthEndDate = endDate;
        appSettings.setRoamingMonthEndDate(endDate);

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, String.format(
                    "roamingMonthStartDate=%s roamingMonthEndDate=%s",
                    Util2.formatMediumDateTime(startDate),
                    Util2.formatMediumDateTime(endDate)));
    }

    private void broadcastMobileCxStatus(boolean connected) {
        // Tells listeners whether the mobile network is connected, through the connected extra.
        Intent intent = new Intent(
                "net.cyronor.android.g3watchdogpro.ACTION_MOBILE_CX_STATUS_CHANGED");
        intent.putExtra("connected", connected);
        sendBroadcast(intent);
    }

    /**
     * Checks the mobile connection state, broadcasts roaming and connection
     * changes, and restarts the monitor if requested.
     * 
     * @param force
     *            handle the state as if it had changed
     * @param restartMonitor
     *            whether to trigger the monitor thread on changes
     */
    public final synchronized void checkConnectivity(final boolean force, final boolean restartMonitor) {
        // Synchronized on the service like startMonitorThread; run() calls it while holding
        // monitorLock. Transitions feed CONNECTION or DISCONNECTION events to the counter unless
        // counting is paused, and the new state is stored in mobileConnectionState at the end in
        // every case.
        ConnectionState connectivityState = usageCounter.getMobileNetworkState();
        // The current state is attached to crash reports as custom data.
        ACRA.getErrorReporter().putCustomData("mobileConnectionState",
                connectivityState.toString());

        boolean wasRoaming = NetworkMonitor2.isRoamingState(mobileConnectionState);
        boolean roamingNow = NetworkMonitor2.isRoamingState(connectivityState);
        // The roaming broadcast goes out on a change of roaming state or when forced.
        if (force || roamingNow != wasRoaming) {
            Intent intent = new Intent(
                    "net.cyronor.android.g3watchdogpro.ACTION_ROAMING_STATUS_CHANGED");
            intent.putExtra("roamingNewStatus", roamingNow);
            sendBroadcast(intent);
        }

        boolean wasConnected = NetworkMonitor2.isConnectedState(mobileConnectionState);
        boolean nowConnected = NetworkMonitor2.isConnectedState(connectivityState);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format(
                    "checkConnectivity(%s): mobileConnected=%s, wasMobConnected=%s, Roaming=%s, wasRoaming=%s",
                    force, nowConnected, wasConnected, roamingNow, wasRoaming));
        }
        if (nowConnected) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, String.format(
                        "Mobile Network connected - %sroaming",
                        roamingNow ? "" : "not "));
            if (!wasConnected || force) {
                if (!isUsagePaused()) {
                    usageCounter.updateTraffic(MonitorEvent.CONNECTION, connectivityState,
                            mobileConnectionState);
                }
                if (restartMonitor) {
                    updateMode = AutoRefreshMode.NORMAL;
                    // The state is stored before starting the thread so the thread's first pass
                    // already sees the new connection.
                    mobileConnectionState = connectivityState;
                    if (!startMonitorThread(false)) {
                        monitorThread.interrupt();
                    }
                }
                broadcastMobileCxStatus(true);
            }
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, String.format(
                        "Mobile Network not connected - %sroaming",
                        roamingNow ? "" : "not "));
            if (wasConnected || force) {
                if (!isUsagePaused()) {
                    usageCounter.updateTraffic(MonitorEvent.DISCONNECTION, connectivityState,
                            mobileConnectionState);
                }
                if (restartMonitor) {
                    // triggerMonitor already starts or wakes the thread; the call below then finds
                    // it alive and interrupts it again.
                    triggerMonitor(false);
                    if (!initialized) {
                        stopMonitorThread(0);
                    } else if (!startMonitorThread(false)) {
                        monitorThread.interrupt();
                    }
                }
                // With the IF_3G_ON visibility the notification is removed as soon as the mobile
                // connection drops.
                if (AlertCondition.values()[appSettings.getNotifIconVisibility() - 1] == AlertCondition.IF_3G_ON) {
                    notificationManager.cancel(1);
                }
                broadcastMobileCxStatus(false);
            }
        }
        mobileConnectionState = connectivityState;
    }

    /**
     * Refreshes the usage data to take changes in settings into account.
     */
    public final void refreshNetData(final boolean resetDataTimestamps,
            final boolean resetRoamingDataTimestamps,
            final boolean updatePredictionInputs,
            final boolean refreshSmsAlerts,
            final boolean refreshGaugeStyle, final int newWarnLevel,
            final boolean keepPredictor, final boolean maybeCancelNotifIcon,
            final boolean maybeResetAppUsageCounters) {
        // Applies a settings change in a fixed order: optional counter and timestamp resets, SMS
        // rescheduling, a gauge-style broadcast and a new warn level; then all periods and
        // plan-end alarms are recomputed, the warn level reloaded and the predictor updated;
        // finally forceRefresh is set before the monitor thread is woken or started, so its next
        // pass broadcasts and pushes counters to the disabler.
        AppUsageManager appUsageTracker;
        if (AppUsageManager.isSupported()) {
            appUsageTracker = AppUsageManager.getInstance(this, appSettings);
        } else {
            appUsageTracker = null;
        }
        // The plan start timestamps come from the stored start calendars, so counting restarts
        // from the configured plan start.
        if (resetDataTimestamps) {
            usageCounter.setLocalPlanStart(appSettings.getQuotaStartCalendar()
                    .getTimeInMillis());
        }
        if (resetRoamingDataTimestamps) {
            usageCounter.setRoamingPlanStart(appSettings.getRoamingStartCalendar()
                    .getTimeInMillis());
        }
        if (updatePredictionInputs) {
            usageCounter.refreshTraffic(false, false);
        }
        if (maybeResetAppUsageCounters && appUsageTracker != null) {
            appUsageTracker.resetRxTxLastFromStats();
        }
        if (maybeCancelNotifIcon) {
            usageCounter.syncWifiCounters();

            if (appUsageTracker != null) {
                appUsageTracker.resetUsageForType(Usage.NetworkType.WIFI);
            }
        }

        if (refreshSmsAlerts && SmsHelper.isSmsAppInstalled(context)) {
            smsAlerts.rescheduleAll();
        }
        if (refreshGaugeStyle) {
            context.sendBroadcast(new Intent(
                    "net.cyronor.android.g3watchdogpro.ACTION_DISABLER_WGT_ICON_STYLE_CHANGED"));
        }
        // -1 means keep the current warn level; a new value is saved before loadWarnLevel reads it
        // below.
        if (newWarnLevel != -1) {
            appSettings.setWarnLevel(newWarnLevel);
        }
        initAllPeriods();
        scheduleLocalPlanEndAlarm();
        scheduleRoamingPlanEndAlarm();

        loadWarnLevel();
        // keepPredictor true passes false, which rebuilds the predictor unconditionally; false
        // rebuilds it only when the method or day count changed.
        updatePredictor(!keepPredictor);

        // Volatile write before the interrupt, so the woken thread sees it both for the broadcast
        // and for reloading the poll interval.
        forceRefresh = true;
        if (isMonitorAlive()) {
            monitorThread.interrupt();
        } else {
            startMonitorThread(true);
        }
    }

    /**
     * Full refresh, with all options set.
     * 
     * @see #refreshNetData
     */
    public final void refreshWithWarnLevel(final int newWarnLevel) {
        // Every flag is true, so all counters, timestamps, alerts and gauge styles are refreshed
        // and the predictor is rebuilt unconditionally.
        refreshNetData(true, true, true, true, true, newWarnLevel, true, true,
                true);
    }

    /** Reloads the usage and the periods of the given SIM, then refreshes. */
    final void reloadForSim(long simId) {
        // Settings, counter state and periods are reloaded in that order, then a NORMAL refresh is
        // requested so the figures for that SIM are broadcast.
        appSettings.setImsi(simId);
        usageCounter.reloadState();
        initAllPeriods();
        triggerMonitor(false);
    }

    /** Rolls the local plan over and sets the alarm for the end of the new period. */
    final void onPlanPeriodEnded() {
        // With true the new plan period is computed, so the alarm below is set for the new end; if
        // the end has not passed yet nothing rolls over and the same alarm is set again.
        checkPeriodRollovers(true);
        scheduleLocalPlanEndAlarm();
    }

    /** Rolls the roaming plan over and sets the alarm for the end of the new period. */
    final void onRoamingPlanPeriodEnded() {
        // Same as onPlanPeriodEnded for the roaming plan and its end alarm.
        checkPeriodRollovers(true);
        scheduleRoamingPlanEndAlarm();
    }

    final boolean isWifiReady() {
        return NetInterfaces.isWifiConnected(context);
    }
}
