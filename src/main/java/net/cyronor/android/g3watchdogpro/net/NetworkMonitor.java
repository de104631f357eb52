package net.cyronor.android.g3watchdogpro.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.AppConstants;
import net.cyronor.android.g3watchdogpro.billing.BillingRules;
import net.cyronor.android.g3watchdogpro.db.BillingPlan;
import net.cyronor.android.g3watchdogpro.db.DbHistoryFixer;
import net.cyronor.android.g3watchdogpro.db.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.device.ConnectionInfo;
import net.cyronor.android.g3watchdogpro.device.Nexus4Device;
import net.cyronor.android.g3watchdogpro.device.RoamingFallbackDevice;
import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.rtt.SampleHistory;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.service.MonitorEvent;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper;
import net.cyronor.android.g3watchdogpro.usage.BilledUsage;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.RawUsageStore;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.usage.UsageCounters;
import net.cyronor.android.g3watchdogpro.usage.UsageDao;
import net.cyronor.android.g3watchdogpro.usage.UsageHistory;
import net.cyronor.android.g3watchdogpro.usage.UsageSnapshot;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageDaoDbImpl;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageRecord;
import net.cyronor.android.g3watchdogpro.util.AppUtils;
import net.cyronor.android.g3watchdogpro.util.OperationResult;
import net.cyronor.android.g3watchdogpro.util.TechParamsHelper;

/**
 * Monitors mobile, WiMAX and Wifi traffic and keeps the usage counters up to
 * date. Uses {@link RawUsageStore} for persistence of mobile raw usage and a
 * {@link BillingRules} object for billed usage.
 * 
 * This class is a singleton, created through {@link #createInstance(Context)}.
 */
public class NetworkMonitor implements TrafficListener {

  private static final String LOGTAG = "3gwp.NetworkMonitor";

  /**
   * Value that TrafficStats mobile methods return when the method is not
   * supported.
   */
  private static int unsupportedValue;
  /** Result of the last {@link #isBeforeReset()} check. */
  private boolean pendingPlanReset;
  /**
   * TrafficStats methods, found through reflection; null when the API can't be
   * used.
   */
  private static Method rxBytesMethod;
  private static Method txBytesMethod;
  /**
   * Cached result of {@link #shouldUseInterfaceCounters(Context)}; null when it
   * must be computed again.
   */
  private static Boolean interfaceCountersCache = null;
  /** Result of {@link #shouldUseInterfaceCounters(Context)} at last mobile reading. */
  private static Boolean lastMobileAvailable = null;

  SettingsManager settings;
  /** Application context. */
  Context appContext;
  private RawUsage mobileUsage;
  private RawUsageStore mobileUsageStore;
  /**
   * Milliseconds between the last two updates; -1 until two updates have run.
   */
  private long updateInterval;
  /**
   * -1 until the first update.
   */
  private long lastUpdateTime;
  private BillingRules usageTracker;
  private UsageDao wifiUsageStore;
  private UsageCounters wifiUsage;
  /** Assigns user given values to the usage counters of a period. */
  private DbHistoryFixer planCounterAssigner;
  /**
   * Object in charge of tracking usage by application; null on platforms that
   * don't support it.
   */
  private AppUsageManager appUsageTracker;
  /**
   * RTT tracker for each network type. Array index is {@code
   * NetworkType.ordinal()}
   */
  private SampleHistory[] rttTrackers;
  /** Refresh interval setting last seen, used to detect when it decreases. */
  private int lastPeriodSetting;
  /** Window (in seconds) of the RTT trackers, derived from the refresh setting. */
  private int intervalSeconds;
  /**
   * Set after a boot; cleared once both mobile last values are known again.
   */
  private boolean pendingBootReset;
  /**
   * Previous raw mobile readings, -1 until known, used to spot a drop followed by an increase.
   */
  private long lastTxCounter;
  private long lastRxCounter;
  private ConnectivityManager connectivityManager;
  private boolean wimaxPresent; // true if WiMAX interface present
  private boolean wimaxCounted; // true if WiMAX counting is enabled
  private boolean roamingAsLocal;
  /** VPN state, as told by {@code vpn.connectivity} broadcasts. */
  static ToggleState vpnState;
  /**
   * Static so that hasMobileLog and readMobileLogTail work without an instance.
   */
  private static TrafficCountingLog mobileLog;
  private static TrafficCountingLog wifiLog;
  /**
   * Holds the last result of updateTraffic with its cause, network states and time.
   */
  private MonitorState trafficCache;
  /**
   * Receives the SIM switched, SIM migrated, database restored and settings
   * changed broadcasts of the application, and {@code vpn.connectivity}.
   */
  private BroadcastReceiver intentReceiver = new NetworkMonitorReceiver(this);
  /**
   * Also persisted in settings, but only when it changes.
   */
  private ConnectionState lastNetworkState;
  /** SQLite database used for transactions. */
  private SQLiteDatabase database;

  ///////////////////////////////////////////////////////////////////////////
  // Static initializers and singleton
  ///////////////////////////////////////////////////////////////////////////

  static {
    // Runs once at class load, and again on each reinitTrafficStats.
    initTrafficStats();
    mobileLog = new TrafficCountingLog("counting-pro-mobile.log");
    wifiLog = new TrafficCountingLog("counting-pro-wifi.log");
  }

  /** Updates {@link #vpnState} from a {@code vpn.connectivity} broadcast. */
  static void handleVpnConnectivity(Intent intent) {
    if ("vpn.connectivity".equals(intent.getAction())) {
      try {
        // Intents without the extra leave the state unchanged.
        if (!intent.hasExtra("connection_state")) {
          return;
        }
      }
      catch (Exception e) {
        if (Log.isLoggable(LOGTAG, Log.WARN)) {
          Log.w(LOGTAG, String.format(
              "onReceive %s: Unable to check if intent has extra %s (error: %s) => event ignored",
              "vpn.connectivity", "connection_state", e));
        }
        return;
      }
      String connectionState;
      try {
        connectionState = intent.getSerializableExtra("connection_state").toString();
        if (connectionState == null) {
          return;
        }
      }
      catch (Exception e) {
        if (Log.isLoggable(LOGTAG, Log.WARN)) {
          Log.w(LOGTAG, String.format(
              "onReceive %s: Unable to deserialize extra %s from intent (error: %s) => ignored",
              "vpn.connectivity", "connection_state", e));
        }
        return;
      }
      ToggleState newState;
      // Any value other than CONNECTED counts as OFF.
      if (connectionState.equals("CONNECTED")) {
        newState = ToggleState.ON;
      }
      else {
        newState = ToggleState.OFF;
      }
      // Logged only on a change.
      if (newState != vpnState) {
        if (Log.isLoggable(LOGTAG, Log.INFO)) {
          Log.i(LOGTAG, "VPN " + (newState == ToggleState.ON ? "connected" : "disconnected"));
        }
        vpnState = newState;
      }
    }
  }

  /** Re-reads the settings, then reloads all usage objects. */
  static void reloadAfterChange(NetworkMonitor monitor) {
    monitor.refreshMobileState();
    monitor.reloadUsage();
  }

  /**
   * Determines whether the TrafficStats API can be used: its methods must exist
   * and must not return UNSUPPORTED.
   */
  private static void initTrafficStats() {
    try {
      // Any reflection failure, including a missing UNSUPPORTED field, leaves both methods null.
      final Class<?> clazz = Class.forName("android.net.TrafficStats");
      rxBytesMethod = clazz.getMethod("getMobileRxBytes");
      txBytesMethod = clazz.getMethod("getMobileTxBytes");
      final Field field = clazz.getField("UNSUPPORTED");
      unsupportedValue = field.getInt(null);
    }
    catch (Exception nsme) {
      txBytesMethod = rxBytesMethod = null;
    }
    if (rxBytesMethod != null) {
      // Try a call to the API, it may be present but unsupported.
      boolean supported = false;
      try {
        // Probe call: the methods can exist and still return UNSUPPORTED.
        final long rxMobile = (Long) rxBytesMethod.invoke(null);
        supported = rxMobile != unsupportedValue;
      }
      catch (final Exception e) {
        // Ignore
      }

      // If the call failed, don't use API at all.
      if (!supported) {
        // Both are cleared together, so isTrafficStatsAvailable reports false.
        rxBytesMethod = txBytesMethod = null;
      }
    }
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG,
          String.format("Android TrafficStats methods %s",
              rxBytesMethod != null ? "available (2.2+)"
                  : "not available => will use interface reading"));
    }
  }

  /**
   * Tells whether traffic data can be obtained using TrafficStats API at all.
   * 
   * @return True if API is available
   */
  public static boolean isTrafficStatsAvailable() {
    return rxBytesMethod != null && txBytesMethod != null;
  }

  /**
   * Tells how mobile counters are read: true when through the TrafficStats API,
   * false when from the mobile interface. The result is cached until
   * {@link #interfaceCountersCache} is cleared.
   * 
   * @param context Context
   * @return True if TrafficStats API is to be used
   */
  public static boolean shouldUseInterfaceCounters(Context context) {
    if (interfaceCountersCache == null) {
      final ConnectionInfo connectionInfo = new ConnectionInfo(context);
      // false means the mobile interface is read.
      boolean result = false;
      // With no API and no known interface, readMobileCounters always returns null and no mobile
      // usage is counted; only a warning is logged.
      if (!isTrafficStatsAvailable()) {
        if (NetworkUtils.getMobileInterfaceName(connectionInfo.context) == null
            && Log.isLoggable(LOGTAG, Log.WARN)) {
          Log.w(LOGTAG, "TrafficStats API unavailable AND interface unknown => NO "
              + "mobile usage will be counted!");
        }
      }
      else if (AppConstants.device.isWifiUsage(connectionInfo)) {
        if (!SettingsManager.getOrCreateInstance(connectionInfo.context)
            .isUseOldCountingInterface()) {
          result = true;
        }
        else if (NetworkUtils.getMobileInterfaceName(connectionInfo.context) == null) {
          if (Log.isLoggable(LOGTAG, Log.WARN)) {
            Log.w(LOGTAG, "Use pre-Froyo requested but interface " +
                "unknown => fall back to TrafficStats");
          }
          result = true; // Fall back
        }
      }
      // Cleared by refreshMobileState and by a MobileSource sample.
      interfaceCountersCache = result;
    }
    return interfaceCountersCache;
  }

  /**
   * Persisted flag, consumed and removed by the constructor of the next instance.
   */
  public static void markBootReset(Context context) {
    TechParamsHelper.putBoolean(context, "pendingResetRxTxLastAfterBoot", true);
  }

  /** Tells whether the mobile traffic log exists. */
  public static boolean hasMobileLog() {
    return mobileLog != null;
  }

  /** Singleton instance */
  private static NetworkMonitor instance = null;

  /** Returns the singleton, creating it if needed. */
  public static synchronized NetworkMonitor createInstance(Context context) {
    if (instance == null) {
      instance = new NetworkMonitor(context);
    }
    return instance;
  }

  /** Returns the singleton; throws if it was not created yet. */
  public static synchronized NetworkMonitor getInstance() {
    if (instance == null) {
      throw new AppException(LOGTAG,
          "Can't get NetworkMonitor singleton: not created yet.");
    }
    return instance;
  }

  /**
   * Peek for an instance but don't create one if it isn't already created.
   */
  public static synchronized NetworkMonitor peekInstance() {
    return instance;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Object/instance
  ///////////////////////////////////////////////////////////////////////////

  /** Constructor. Initialize monitoring stuff. */
  private NetworkMonitor(Context context) {
    // Holding the application context keeps this long-lived singleton from retaining a
    // shorter-lived context.
    appContext = context.getApplicationContext();
    settings = SettingsManager.getOrCreateInstance(appContext);
    roamingAsLocal = settings.isCountRoamingUsageAsLocal();
    wimaxCounted = settings.isCountWimaxAsMobile();
    updateInterval = -1;
    lastUpdateTime = -1;
    trafficCache = new MonitorState(this);
    // Static state reset on creation; until a broadcast arrives, isVpnActive looks for a VPN
    // interface instead.
    NetworkMonitor.vpnState = ToggleState.UNKNOWN;
    connectivityManager = (ConnectivityManager) appContext
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // Checked once, at creation.
    wimaxPresent = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null;

    // One receiver serves all five actions.
    appContext.registerReceiver(intentReceiver,
        new IntentFilter("net.cyronor.android.g3watchdogpro.ACTION_SIM_SWITCHED"));
    appContext.registerReceiver(intentReceiver,
        new IntentFilter("net.cyronor.android.g3watchdogpro.ACTION_SIM_MIGRATED"));
    appContext.registerReceiver(intentReceiver, new IntentFilter(
        "net.cyronor.android.g3watchdogpro.ACTION_DATABASE_RESTORED"));
    appContext.registerReceiver(intentReceiver, new IntentFilter(
        "net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED"));
    appContext.registerReceiver(intentReceiver, new IntentFilter("vpn.connectivity"));

    lastNetworkState = settings.getLastKnownNetworkState();
    database = DbOpenHelper.getInstance().getWritableDatabase();
    mobileUsageStore = UsageHistory.getInstance(appContext, settings);
    // -1 means no previous raw reading.
    lastTxCounter = -1;
    lastRxCounter = -1;
    // Loaded before appUsageTracker is assigned, so the daily app usage reset in
    // loadMobileRawUsage is skipped here.
    mobileUsage = loadMobileRawUsage();
    usageTracker = BillingRules.create(appContext, settings, mobileUsage);
    wifiUsageStore = WifiUsageDaoDbImpl.getInstance(appContext, settings);
    wifiUsage = loadWifiUsage();

    if (AppUsageManager.isSupported()) {
      appUsageTracker = AppUsageManager.getInstance(appContext, settings);
    }
    else {
      appUsageTracker = null;
    }
    pendingBootReset = false;
    // The boot flag is removed only after resetAfterBoot, so if the reset throws, the flag stays
    // for the next creation.
    if (TechParamsHelper.getBoolean(appContext, "pendingResetRxTxLastAfterBoot", false)) {
      if (hasMobileLog()) {
        TrafficCountingLog log = mobileLog;
        if (log.isEnabled(appContext)) {
          log.appendLine(String.format("%s,%s", TrafficSample.TIME_FORMAT.format(new Date()),
              "BOOT detected -> reset xLast"));
        }
      }
      resetAfterBoot(); // Sets pendingBootReset
      TechParamsHelper.remove(appContext, "pendingResetRxTxLastAfterBoot");
    }
    MobileSource mobile = MobileSource.getInstance();
    mobile.attach(appContext);
    mobile.describe(this);
    WifiInterface wifi = WifiInterface.getInstance();
    wifi.attach(appContext);
    wifi.describe(this);
    WimaxInterface wimax = WimaxInterface.getInstance();
    wimax.attach(appContext);
    wimax.describe(this);

    // Initialize RTT trackers
    // WARNING - SampleHistory window is in seconds!
    lastPeriodSetting = settings.getAutoRefreshIntervalSecs();
    // E.g. a setting of 2 gives 60 s and 4 gives 120 s.
    intervalSeconds = intervalForCycleDay(settings.getAutoRefreshIntervalSecs());
    // One tracker per NetworkType, indexed by ordinal.
    rttTrackers = new SampleHistory[NetworkType.values().length];
    for (NetworkType type : NetworkType.values()) {
      final SampleHistory rttTracker = new SampleHistory(appContext, type.name(),
          intervalSeconds);
      rttTrackers[type.ordinal()] = rttTracker;
    }
    this.planCounterAssigner = DbHistoryFixer.getInstance(mobileUsageStore, usageTracker,
        wifiUsageStore);
  }

  /**
   * Re-reads the counting settings and clears the cached choice of counting
   * method.
   */
  final void refreshMobileState() {
    roamingAsLocal = settings.isCountRoamingUsageAsLocal();
    wimaxCounted = settings.isCountWimaxAsMobile();
    // The next readMobileTraffic recomputes the counting method and, if it differs from the last
    // reading, rebases the last values.
    interfaceCountersCache = null;
    if (appUsageTracker != null) {
      appUsageTracker.restartMonitors();
    }
    trafficCache.reloadSettings();
  }

  /** Returns the RTT trackers, indexed by {@code NetworkType.ordinal()}. */
  public final SampleHistory[] getRttTrackers() {
    return rttTrackers;
  }

  /**
   * Returns the RTT tracker of a network type.
   * 
   * @param type Type of network
   * @return RTT tracker for that type
   */
  public final SampleHistory getRttTracker(NetworkType type) {
    return rttTrackers[type.ordinal()];
  }

  /** Removes samples out of the window from all sample history objects. */
  public final void updateRttClock() {
    for (final SampleHistory sampleHistory : rttTrackers) {
      sampleHistory.removeOlderThan(System.currentTimeMillis());
    }
  }

  /**
   * Updates all sample history objects with the tracking window derived from
   * the refresh setting. Removes old samples if the window has shrunk.
   */
  public final void refreshSamplePeriod() {
    final int newInterval = intervalForCycleDay(settings.getAutoRefreshIntervalSecs());
    if (newInterval != intervalSeconds) {
      for (final SampleHistory sampleHistory : rttTrackers) {
        // Old samples are dropped only when the window shrinks; a growing window keeps them.
        final boolean shouldRemove = newInterval < sampleHistory.windowSeconds;
        sampleHistory.windowSeconds = newInterval;
        if (shouldRemove) {
          sampleHistory.removeOlderThan(System.currentTimeMillis());
        }
      }
      intervalSeconds = newInterval;
    }
  }

  /** Clears all RTT trackers if the refresh setting has decreased. */
  public final void handleRttReset() {
    int cycleDay = settings.getAutoRefreshIntervalSecs();
    // Trackers are cleared only when the setting decreased; the setting seen is stored either way.
    if (cycleDay < lastPeriodSetting) {
      for (SampleHistory rttTracker : rttTrackers) {
        rttTracker.clear();
      }
    }
    lastPeriodSetting = cycleDay;
  }

  /**
   * Reset given RTT tracker.
   * 
   * @param type Tracker type to reset
   */
  public final void resetRttTracker(NetworkType type) {
    SampleHistory tracker = getRttTracker(type);
    tracker.clear();
  }

  /** Reset all rtt trackers */
  public final void resetAllRtt() {
    for (NetworkType type : NetworkType.values()) {
      resetRttTracker(type);
    }
  }

  /**
   * Given the refresh setting, returns the window of the RTT trackers.
   * 
   * @param days Refresh setting (1 to 5)
   * @return Number of seconds
   */
  private static int intervalForCycleDay(int days) {
    // The assert runs only with assertions enabled. Without it, any value up to 3, including 0 or
    // negatives, gives 60, and any value above 3 gives 120.
    assert days > 0 && days <= 5;
    int intervalSeconds;
    if (days <= 3) {
      intervalSeconds = 60;
    }
    else {
      intervalSeconds = 120;
    }
    return intervalSeconds;
  }

  public final UsageSnapshot[] getMobileUsageRecords() {
    return mobileUsageStore.getSnapshots(false);
  }

  /** Returns raw readings of mobile usage. */
  public final RawUsage getMobileRawUsage() {
    return mobileUsage;
  }

  /**
   * Returns billed mobile usage at given time.
   * 
   * @param time Time for which we want mobile usage
   * @return Billed usage object for that time, or a new empty one if none is
   *         stored.
   */
  public final BilledUsage getMobileUsageAt(long time) {
    BilledUsage result = usageTracker.getBilledUsage(time);
    // The empty object is not stored.
    if (result == null) {
      result = new BilledUsage(time);
    }
    return result;
  }

  /** Returns latest billed mobile usage. */
  public final BilledUsage getMobileTotalUsage() {
    return usageTracker.getLatestBilled();
  }

  /**
   * Returns Wifi usage at given time.
   * 
   * @param time Time for which we want usage
   * @return Usage object for that time, or a new empty one if none is stored.
   */
  public final UsageCounters getWifiUsageAt(final long time) {
    UsageCounters result = wifiUsageStore.loadUsage(time);
    // The empty object is not stored.
    if (result == null) {
      result = new UsageCounters(time);
    }
    return result;
  }

  /** Returns Wifi usage for this day */
  public final UsageCounters getWifiUsage() {
    return wifiUsage;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Other public methods
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Reloads all usage objects from storage.
   */
  public final synchronized void reloadUsage() {
    mobileUsage = loadMobileRawUsage();
    usageTracker.refreshBilling();
    if (appUsageTracker != null) {
      appUsageTracker.onSimChanged();
    }
    wifiUsage = loadWifiUsage();
  }

  /** Saves all in-memory usage objects to storage. */
  public final void saveUsage() {
    // All stores commit together; an exception in any of them rolls back the whole save.
    database.beginTransaction();
    try {
      saveMobileRawUsage();
      usageTracker.saveBilling();
      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG, "Saved mobile billed usage to storage");
      }
      // Save app usage
      if (appUsageTracker != null) {
        appUsageTracker.storeUsages();
        if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
          Log.d(LOGTAG, "Saved mobile usage by app to storage");
        }
      }
      saveWifiUsage();
      database.setTransactionSuccessful();
    }
    finally {
      database.endTransaction();
    }
  }

  /**
   * Saves mobile usage object in database.
   */
  private void saveMobileRawUsage() {
    mobileUsageStore.saveRaw(mobileUsage);
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "Saved mobile raw usage to storage");
    }
  }
  private void saveWifiUsage() {
    wifiUsageStore.storeUsage(wifiUsage);
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "Saved wifi usage to storage");
    }
  }

  /**
   * Updates mobile and Wifi usage counters and saves them. If the last update
   * had a compatible cause, the same network states and is recent enough, its
   * cached result is returned instead.
   * 
   * @param type Cause or event that triggered the update.
   * @param networkState Network state when the method is called.
   * @param prevState Network state before event occurred.
   * @return Mobile raw usage, latest billed usage and Wifi usage.
   */
  public final synchronized Object[] updateTraffic(MonitorEvent type,
      ConnectionState networkState, ConnectionState prevState) {

    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG,
          String.format("updateTraffic called, reason: %s, curNetworkState: %s, " +
              "prevNetworkState", type, networkState, prevState));
    }
    Object[] result;
    final long time = System.currentTimeMillis();
    MonitorState state = trafficCache;

    if (state.cache != null && !state.helper.isExpired()) {
      boolean cached;
      // A REFRESH may reuse a result produced by a REFRESH, CONNECTION or DISCONNECTION. A
      // CONNECTION or DISCONNECTION only reuses one of its own cause. Any other cause always
      // recomputes.
      switch (type) {
        case REFRESH:
          switch (state.updateType) {
            case REFRESH:
            case CONNECTION:
            case DISCONNECTION:
              cached = true;
              break;
            default:
              cached = false;
              break;
          }
          break;
        case CONNECTION:
        case DISCONNECTION:
          cached = type == state.updateType;
          break;
        default:
          cached = false;
          break;
      }
      // The cached result is reused only when both network states match the ones it was computed
      // for and it is younger than the poll interval. state.rxLast holds the time of that
      // computation, not a counter. E.g. a result computed at 10 000 ms is reused at 14 000 ms
      // only if pollInterval exceeds 4 000 ms.
      if (cached && networkState == state.lastEvent
          && prevState == state.pendingEvent
          && time - state.rxLast < state.pollInterval) {
        result = state.cache;
      }
      else {
        result = null;
      }
    }
    else {
      result = null;
    }
    if (result != null) {
      if (Log.isLoggable(LOGTAG, Log.INFO)) {
        Log.i(LOGTAG, String.format(
            "UpdateTraffic (cause: %s): skip update & use cache " +
                "(last update too recent)", type));
      }
    }
    else {
      reloadIfSimChanged();
      if (settings == null) {
        settings = SettingsManager.getOrCreateInstance(appContext);
      }

      // updateMobileTraffic opens its own transaction inside this one. On Android, a nested
      // transaction that ends without success makes the outer one roll back too.
      database.beginTransaction();
      try {
        // True only when mobile counters come from the TrafficStats API.
        final boolean wifiCountedAsMobile = shouldUseInterfaceCounters(appContext);
        final boolean isNexus4OnLollipop = AppConstants.device instanceof Nexus4Device
            && AppConstants.sdkVersion >= 21;
        // readWifiDeltas counts tethered Wifi as mobile only when this holds: API not used, no
        // sum-of-apps global usage, and not a Nexus4Device on SDK 21 or later.
        final boolean countAppUsage = !(wifiCountedAsMobile
            || settings.isUseUbaAsGlobalUsage() || isNexus4OnLollipop);
        long[] deltas = readWifiDeltas(countAppUsage, time);

        // When counting from the interface, add USB tethering usage measured by app
        if (!wifiCountedAsMobile && NetworkUtils.isCountingEnabled(appContext)
            && NetworkUtils.isUsbTetheringActive(appContext)
            && appUsageTracker != null) {
          // Index 0 is rx and 1 is tx. They are added in place to the Wifi deltas.
          final long[] usbDeltas = appUsageTracker.getUsbTetheringUsage();
          deltas[0] = deltas[0] + usbDeltas[0];
          deltas[1] = deltas[1] + usbDeltas[1];
        }

        updateMobileTraffic(type, networkState, prevState, deltas, time);
        setNetworkState(networkState);
        database.setTransactionSuccessful();
      }
      finally {
        // An error at commit is swallowed, so the RTT samples, bookkeeping and cache below are
        // still updated from the in-memory usage.
        try {
          database.endTransaction();
        }
        catch (final SQLiteException e) {
          // Ignored
        }
      }

      // The RTT trackers receive the rates only after the transaction, whether or not it
      // committed.
      getRttTracker(NetworkType.LOCAL).addSample(mobileUsage.rxRate, mobileUsage.txRate,
          time);
      getRttTracker(NetworkType.ROAMING).addSample(mobileUsage.rxRoamingRate,
          mobileUsage.txRoamingRate, time);
      getRttTracker(NetworkType.WIFI).addSample(wifiUsage.rxRate, wifiUsage.txRate, time);

      // Bookkeeping stuff
      if (lastUpdateTime != -1) {
        updateInterval = time - lastUpdateTime;
      }
      lastUpdateTime = time;
      final long duration = System.currentTimeMillis() - time;
      if (Log.isLoggable(LOGTAG, Log.INFO)) {
        Log.i(LOGTAG,
            String.format("updateTraffic (cause: %s) completed in %d ms",
                type, duration));
      }
      result = new Object[] { mobileUsage, usageTracker.getLatestBilled(), wifiUsage };
      // The cache key is the cause, both network states and the time of this update.
      state = trafficCache;
      state.updateType = type;
      state.lastEvent = networkState;
      state.pendingEvent = prevState;
      state.cache = result;
      state.rxLast = time;
    }
    return result;
  }

  /**
   * Reads mobile (and WiMAX) counters, adds the deltas to mobile raw usage as
   * local or roaming usage, computes rates and saves.
   * 
   * @param type Cause or type of call
   * @param networkState Current network state
   * @param prevState Network state before event occurred
   * @param deltas Rx/tx deltas to add to the mobile deltas
   * @param time Time at which update is performed
   */
  private synchronized void updateMobileTraffic(final MonitorEvent type,
      ConnectionState networkState, ConnectionState prevState, long[] deltas,
      long time) {

    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG,
          String.format("updateMobileTraffic called, reason: %s, curNetworkState: %s, " +
              "prevNetworkState", type, networkState, prevState));
    }

    // Count a new mobile connection
    boolean newConnection = type == MonitorEvent.CONNECTION
        && (prevState == ConnectionState.NOT_CONNECTED
            || prevState == ConnectionState.UNDETERMINED
                && mobileUsage.dayConnections == 0);
    if (newConnection) {
      mobileUsage.planConnections++;
      mobileUsage.dayConnections++;
      mobileUsage.weekConnections++;
      mobileUsage.monthConnections++;
      // Moving the counting time to now makes dt 0 below, so a new connection adds no connected
      // time for this update.
      mobileUsage.wimaxStartCountingDateMs = time;
    }
    // Once mapped to local here, roaming traffic falls into the local branch below and feeds the
    // LOCAL RTT tracker.
    if (networkState == ConnectionState.CONNECTED_ROAMING && roamingAsLocal) {
      networkState = ConnectionState.CONNECTED_LOCAL;
    }
    if (prevState == ConnectionState.CONNECTED_ROAMING && roamingAsLocal) {
      prevState = ConnectionState.CONNECTED_LOCAL;
    }
    long rxMobileDelta = 0, rxWimaxDelta = 0, txMobileDelta = 0, txWimaxDelta = 0;

    // Mobile
    long[] counters = readMobileTraffic().values;
    if (counters != null) {
      final long rxMobile = counters[0];
      final long txMobile = counters[1];
      // Counters may restart from a lower value: adjust the last values first
      long lastRx = NetworkUtils.adjustCounter(rxMobile, mobileUsage.rxLast);
      long lastTx = NetworkUtils.adjustCounter(txMobile, mobileUsage.txLast);
      if (lastRx != mobileUsage.rxLast || lastTx != mobileUsage.txLast) {
        Log.w(LOGTAG,
            "updateMobileTraffic: had to adjust rxLast and/or txLast " +
                "(mobile interface restarted?)");
      }
      final boolean mobileCountingEnabled = NetworkUtils.isCountingEnabled(appContext);
      // With a VPN up and counting disabled, the mobile deltas stay 0, while the last values below
      // still follow the counters.
      if (!isVpnActive() || mobileCountingEnabled) {
        rxMobileDelta = rxMobile - lastRx;
        txMobileDelta = txMobile - lastTx;
      }
      if (hasMobileLog()) {
        mobileLog.logCounters(appContext, rxMobile, txMobile, mobileUsage.rxLast,
            mobileUsage.txLast, rxMobileDelta + txMobileDelta);
      }
      // After a boot, counters that are still low are counted from zero
      final boolean largeBoot = pendingBootReset && rxMobile + txMobile < 256L * 1000;
      boolean negativeDelta = false;
      final boolean countingEnabled = NetworkUtils.isCountingEnabled(appContext);
      // -1 means the last value is unknown. A reading below a known last value leaves it
      // unchanged, unless the previous raw reading is known and this one is above it; then
      // counting resumes from that previous reading.
      if (mobileUsage.rxLast != -1) {
        if (rxMobile < mobileUsage.rxLast) {
          // Counter dropped then increased again: resume from previous reading
          if (lastRxCounter != -1 && countingEnabled && rxMobile > lastRxCounter) {
            negativeDelta = true;
            mobileUsage.rxLast = lastRxCounter;
          }
        }
        else {
          mobileUsage.rxLast = rxMobile;
        }
      }
      else if (countingEnabled) {
        mobileUsage.rxLast = largeBoot ? 0 : rxMobile;
      }
      if (mobileUsage.txLast != -1) {
        if (txMobile < mobileUsage.txLast) {
          if (lastTxCounter != -1 && countingEnabled && txMobile > lastTxCounter) {
            negativeDelta = true;
            mobileUsage.txLast = lastTxCounter;
          }
        }
        else {
          mobileUsage.txLast = txMobile;
        }
      }
      else if (countingEnabled) {
        mobileUsage.txLast = largeBoot ? 0 : txMobile;
      }
      // The previous raw readings follow the counters only while counting is enabled, and stay -1
      // until the first such reading.
      if (countingEnabled) {
        lastRxCounter = rxMobile;
        lastTxCounter = txMobile;
      }
      if (negativeDelta && Log.isLoggable(LOGTAG, Log.WARN)) {
        Log.w(LOGTAG,
            "Mobile counters DROP-INCREASE pattern detected - " +
                "resuming counting from there.");
      }
      // The boot state ends only once both last values are known again.
      if (pendingBootReset && mobileUsage.rxLast != -1 && mobileUsage.txLast != -1) {
        pendingBootReset = false;
      }
    }
    else {
      // Counter not available => values are unknown
      if (hasMobileLog()) {
        // -2 marks counters that could not be read.
        mobileLog.logCounters(appContext, -2, -2, mobileUsage.rxLast, mobileUsage.txLast,
            0L);
      }
    }

    // WiMAX, if present and counted as mobile
    if (wimaxPresent && wimaxCounted) {
      final long[] wimaxCounters = readWimaxCounters(appContext);
      if (wimaxCounters != null) {
        long rxWimax = wimaxCounters[0];
        long txWimax = wimaxCounters[1];
        long lastRxWimax = NetworkUtils.adjustCounter(rxWimax,
            mobileUsage.rxLastWimax);
        long lastTxWimax = NetworkUtils.adjustCounter(txWimax,
            mobileUsage.txLastWimax);
        if (lastRxWimax != mobileUsage.rxLastWimax
            || lastTxWimax != mobileUsage.txLastWimax) {
          Log.w(LOGTAG,
              "updateMobileTraffic: had to adjust rxLastWimax and/or txLastWimax " +
                  "(WIMAX interface restarted?)");
        }
        final boolean vpnActive = isVpnActive();
        if (!vpnActive || NetworkUtils.isWimaxCountingEnabled(appContext)) {
          rxWimaxDelta = rxWimax - lastRxWimax;
          txWimaxDelta = txWimax - lastTxWimax;
        }
        // WiMAX last values follow the interface even when the VPN rule kept the deltas at 0.
        mobileUsage.rxLastWimax = rxWimax;
        mobileUsage.txLastWimax = txWimax;
      }
    }

    // deltas carries Wifi or tethering bytes counted as mobile, with index 0 for rx and 1 for tx.
    long rx = deltas[0] + rxMobileDelta + rxWimaxDelta;
    long tx = deltas[1] + txMobileDelta + txWimaxDelta;

    // Use the sum of app usages as global usage if so configured
    final boolean isWifiCountedAsGlobalUsage = settings.isUseUbaAsGlobalUsage();
    if (isWifiCountedAsGlobalUsage && appUsageTracker != null) {
      new TrafficTotals(0L, 0L, type, networkState, prevState);
      AppUsageRecord totalMobileUsageNow = appUsageTracker.updateUsages(networkState,
          prevState);
      if (Usage.isMetered(totalMobileUsageNow.usageType)) {
        rx = totalMobileUsageNow.mobileBytes;
        tx = totalMobileUsageNow.wifiBytes;
        if (Log.isLoggable(LOGTAG, Log.VERBOSE)) {
          Log.v(LOGTAG,
              String.format("updateMobileTraffic: using sum of mobile app usages as" +
                  " global usage: rxDelta (%d) + txDelta (%d) = %d", rx, tx,
                  rx + tx));
        }
      }
    }

    // Time elapsed since last counting, 0 if last counting time is invalid
    long lastCountingTime = mobileUsage.wimaxStartCountingDateMs;
    long dt;
    // E.g. a last counting time of 1 000 000 ms and a time of 1 060 000 ms give 60 000 ms. A last
    // counting time later than now, as after the clock was set back, gives 0.
    if (lastCountingTime <= 0 || lastCountingTime > time) {
      dt = 0;
    }
    else {
      dt = time - lastCountingTime;
    }
    // Either state being local makes the traffic local. Traffic seen while not connected is also
    // booked as local, even when the previous state was roaming, because this branch is tested
    // first.
    boolean countedAsLocal = networkState == ConnectionState.CONNECTED_LOCAL ||
        prevState == ConnectionState.CONNECTED_LOCAL;
    if (countedAsLocal || (!isConnectedState(networkState)
        && (rx > 0 || tx > 0))) {
      // Local connection, or traffic left after disconnection => local usage
      mobileUsage.rxPlan += rx;
      mobileUsage.rxDay += rx;
      mobileUsage.rxWeek += rx;
      mobileUsage.rxMonth += rx;
      mobileUsage.txPlan += tx;
      mobileUsage.txDay += tx;
      mobileUsage.txWeek += tx;
      mobileUsage.txMonth += tx;
      // Connected time is added only for a local state, not for traffic left over after a
      // disconnection.
      if (countedAsLocal) {
        mobileUsage.localPlanTimeMs += dt;
        mobileUsage.localDayTimeMs += dt;
        mobileUsage.localWeekTimeMs += dt;
        mobileUsage.localMonthTimeMs += dt;
      }
      mobileUsage.rxSinceRate += rx;
      mobileUsage.txSinceRate += tx;
    }
    else if (networkState == ConnectionState.CONNECTED_ROAMING
        || prevState == ConnectionState.CONNECTED_ROAMING) {
      mobileUsage.rxRoamingPlan += rx;
      mobileUsage.rxRoamingDay += rx;
      mobileUsage.rxRoamingWeek += rx;
      mobileUsage.rxRoamingMonth += rx;
      mobileUsage.txRoamingPlan += tx;
      mobileUsage.txRoamingDay += tx;
      mobileUsage.txRoamingWeek += tx;
      mobileUsage.txRoamingMonth += tx;
      mobileUsage.roamingPlanTimeMs += dt;
      mobileUsage.roamingDayTimeMs += dt;
      mobileUsage.roamingWeekTimeMs += dt;
      mobileUsage.roamingMonthTimeMs += dt;
      mobileUsage.rxRoamingSinceRate += rx;
      mobileUsage.txRoamingSinceRate += tx;
    }
    // Moved forward in every case, so the next dt only spans the time since this update, even when
    // no branch above counted anything.
    mobileUsage.wimaxStartCountingDateMs = time;
    mobileUsage.lastUpdatedMs = time;
    // With no mobile reading the rates keep their previous values.
    if (counters == null) {
      mobileUsage.rollOverMs(time);
    }
    else {
      // Compute rates
      long elapsedMs = time - mobileUsage.lastRateTime;
      // Rates are in bytes per second and are computed only once at least 500 ms have passed;
      // closer updates keep adding to the since-rate counters. E.g. 30 000 bytes over 15 000 ms
      // give 2 000 B/s.
      if (elapsedMs >= 500) {
        mobileUsage.rxRate = mobileUsage.rxSinceRate * 1000L / elapsedMs;
        mobileUsage.txRate = mobileUsage.txSinceRate * 1000L / elapsedMs;
        mobileUsage.rxRoamingRate = mobileUsage.rxRoamingSinceRate * 1000L / elapsedMs;
        mobileUsage.txRoamingRate = mobileUsage.txRoamingSinceRate * 1000L / elapsedMs;
        mobileUsage.lastRateTime = time;
        mobileUsage.rxSinceRate = mobileUsage.txSinceRate = mobileUsage.rxRoamingSinceRate =
            mobileUsage.txRoamingSinceRate = 0L;
      }
    }

    database.beginTransaction();
    try {
      // Save current mobile counters only if there is some usage
      if (rx > 0 || tx > 0) {
        saveMobileRawUsage();
      }

      TrafficTotals trafficTotals = new TrafficTotals(rx, tx, type, networkState,
          prevState);
      // When the app usage sum was taken above, updateUsages has already run for this update and
      // is not called a second time.
      if (!isWifiCountedAsGlobalUsage && appUsageTracker != null) {
        appUsageTracker.updateUsages(networkState, prevState);
      }
      // Billing is applied in the same transaction as the raw save, so both are committed or
      // dropped together.
      usageTracker.applyTotals(trafficTotals, mobileUsage);
      database.setTransactionSuccessful();
    }
    finally {
      database.endTransaction();
    }
  }

  /**
   * Tells whether VPN is connected or not.
   */
  private boolean isVpnActive() {
    boolean result = false;
    switch (NetworkMonitor.vpnState) {
      case ON:
        result = true;
        break;
      case OFF:
        result = false;
        break;
      case UNKNOWN:
        // State unknown: a VPN interface means VPN is connected
        final String interfaceName = NetworkUtils.getVpnInterfaceName(appContext);
        if (interfaceName != null) {
          result = true;
          if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
            Log.d(LOGTAG, String.format("VPN is active (%s)", interfaceName));
          }
        }
        break;
      default:
        result = false;
        break;
    }
    return result;
  }

  /**
   * Updates Wifi usage from the Wifi interface counters and saves it.
   * 
   * @param countWifiAsMobile True if Wifi tethering traffic is to be counted
   *          as mobile
   * @param time Time at which we want to do the update
   * @return Rx/tx deltas to count as mobile usage.
   */
  private synchronized long[] readWifiDeltas(
      boolean countWifiAsMobile, long time) {

    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "updateWifiTraffic called");
    }
    long[] result;
    long[] counters = readWifiCounters(appContext);
    if (counters != null) {
      final long rxWifi = counters[0];
      final long txWifi = counters[1];
      long rxDelta = 0;
      long txDelta = 0;
      long countedRxDelta = 0;
      long countedTxDelta = 0;
      final String tetherInterface = NetworkUtils.getWifiTetherInterface(appContext);
      boolean tethering = tetherInterface != null;

      // Deltas are taken only when Wifi counting is enabled or Wifi tethering is on; otherwise
      // the reading only moves the last values forward at the end.
      if (NetworkUtils.isWifiCountingEnabled(appContext, settings)
          || tethering) {
        long lastRx = NetworkUtils.adjustCounter(rxWifi, wifiUsage.rxLast);
        long lastTx = NetworkUtils.adjustCounter(txWifi, wifiUsage.txLast);

        if (lastRx != wifiUsage.rxLast || lastTx != wifiUsage.txLast) {
          Log.w(LOGTAG,
              "updateWifiTraffic: had to adjust rxLastWifi and/or txLastWifi " +
                  "(Wifi interface restarted?)");
        }
        rxDelta = rxWifi - lastRx;
        txDelta = txWifi - lastTx;

        // Negative deltas are dropped, never subtracted.
        if (settings.isWifiCountedAsMobile()) {
          if (rxDelta > 0) {
            countedRxDelta = rxDelta;
          }
          if (txDelta > 0) {
            countedTxDelta = txDelta;
          }
        }
        else if (tethering) {
          // Tethered traffic counts as mobile only when it runs on the Wifi interface itself and
          // the caller allows it; tethering on another interface adds nothing.
          if (tetherInterface.equals(NetworkUtils.getWifiInterfaceName(appContext))
              && countWifiAsMobile) {
            // Tethering on the Wifi interface: received and sent are swapped
            if (txDelta > 0) {
              countedRxDelta = txDelta;
            }
            if (rxDelta > 0) {
              countedTxDelta = rxDelta;
            }
          }
          else if (Log.isLoggable(LOGTAG, Log.VERBOSE)) {
            Log.v(LOGTAG,
                "updateWifiTraffic: Wifi tethering on specific interface or don't " +
                    "count wifi as mobile => ignore Wifi usage");
          }
        }
        else {
          // Count wifi as Wifi usage
          if (rxDelta > 0) {
            wifiUsage.rxPlan += rxDelta;
            wifiUsage.rxDay += rxDelta;
            wifiUsage.rxWeek += rxDelta;
            wifiUsage.rxMonth += rxDelta;
            wifiUsage.rxSinceRate += rxDelta;
          }
          if (txDelta > 0) {
            wifiUsage.txPlan += txDelta;
            wifiUsage.txDay += txDelta;
            wifiUsage.txWeek += txDelta;
            wifiUsage.txMonth += txDelta;
            wifiUsage.txSinceRate += txDelta;
          }
        }
      }

      // Logged before the last values are overwritten, so the log shows the previous ones.
      if (wifiLog != null) {
        wifiLog.logCounters(appContext, rxWifi, txWifi, wifiUsage.rxLast,
            wifiUsage.txLast, txDelta + rxDelta);
      }
      // Last values follow every readable reading, whichever branch ran above.
      wifiUsage.rxLast = rxWifi;
      wifiUsage.txLast = txWifi;

      // Do rates
      long dt = time - wifiUsage.lastRateTime;
      // Same 500 ms rule as the mobile rates, in bytes per second.
      if (dt >= 500) {
        wifiUsage.rxRate = wifiUsage.rxSinceRate * 1000L / dt;
        wifiUsage.txRate = wifiUsage.txSinceRate * 1000L / dt;
        wifiUsage.lastRateTime = time;
        wifiUsage.rxSinceRate = wifiUsage.txSinceRate = 0;
      }
      // ...and save
      saveWifiUsage();
      // Only the parts counted as mobile are returned; plain Wifi usage never reaches the mobile
      // counters.
      result = new long[] { countedRxDelta, countedTxDelta };
    }
    else {
      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG,
            "updateWifiTraffic: Unable to read from interface (absent?) => " +
                "assume previous traffic unchanged.");
      }
      wifiUsage.lastUpdateMs(time);
      // Unreadable Wifi counters add nothing to mobile usage.
      result = new long[] { 0, 0 };
    }
    return result;
  }

  /**
   * Returns tail of mobile traffic log file.
   */
  public static String readMobileLogTail() {
    // null when there is no mobile log.
    return mobileLog == null ? null : mobileLog.getRecentLines(500);
  }

  /**
   * Reads current counters of mobile interface. If the counting method has
   * changed since last reading, resets the last values of mobile usage.
   */
  public final synchronized MobileTrafficReading readMobileTraffic() {
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "Getting traffic info for mobile interface");
    }
    final boolean mobileActive = shouldUseInterfaceCounters(appContext);
    final long[] counters = readMobileCounters(appContext, mobileActive);
    // On the first reading lastMobileAvailable is null, so no change is reported. When the source
    // switches between the API and the interface, the last values are rebased on the new reading,
    // or set to -1 when counting is disabled, so the next delta is taken against the new source.
    final boolean interfaceChange = lastMobileAvailable != null &&
        mobileActive != lastMobileAvailable;
    if (interfaceChange) {
      // applyCounters reloads mobile usage from storage, replacing the in-memory object.
      applyCounters(NetworkUtils.isCountingEnabled(appContext) ? counters : null, false,
          false);
    }
    lastMobileAvailable = mobileActive;
    return new MobileTrafficReading(counters, interfaceChange);
  }

  /**
   * Reads and returns counts for mobile interface.
   * 
   * @param ctx Context
   * @param mobileActive True to read through TrafficStats API, false to read
   *          from the mobile interface
   * @return Rx/tx counter couple, or null if counters can't be read
   */
  private static long[] readMobileCounters(Context ctx, boolean mobileActive) {
    long rxMobile;
    long txMobile;
    // True means the API is used; shouldUseInterfaceCounters returns true only when both methods
    // were found.
    if (mobileActive) {
      try {
        rxMobile = (Long) rxBytesMethod.invoke(null);
        assert txBytesMethod != null; // Because of init.
        txMobile = (Long) txBytesMethod.invoke(null);
      }
      catch (Exception e) {
        Log.e(LOGTAG,
            String.format("Can't invoke TrafficStats methods: %s", e));
        return null;
      }
      // UNSUPPORTED is checked on every read, not only at init.
      if (rxMobile == unsupportedValue || txMobile == unsupportedValue) {
        Log.e(LOGTAG, "TrafficStats methods return UNSUPPORTED");
        return null;
      }
    }
    else {
      String mobileIfaceName = NetworkUtils.getMobileInterfaceName(ctx);
      if (mobileIfaceName != null) {
        long[] counters = NetworkUtils.readInterfaceCounters(mobileIfaceName);
        if (counters != null) {
          rxMobile = counters[0];
          txMobile = counters[1];
        }
        else {
          return null;
        }
      }
      else {
        return null;
      }
    }
    // Both zero or any negative value gives null.
    return newCounterPair(rxMobile, txMobile);
  }

  /**
   * Returns a counter couple, or null if both are zero or one is negative.
   */
  private static long[] newCounterPair(long rx, long tx) {
    // && binds tighter than ||. E.g. (0, 0) and (-1, 10) give null, while (5, 0) gives {5, 0}.
    if (rx == 0 && tx == 0 || rx < 0 || tx < 0) {
      return null;
    }
    else {
      return new long[] { rx, tx };
    }
  }

  /**
   * Checks a counter couple, see {@link #newCounterPair(long, long)}.
   */
  private static long[] checkCounterPair(long[] counters) {
    if (counters != null) {
      return newCounterPair(counters[0], counters[1]);
    }
    else {
      return null;
    }
  }

  /**
   * Re-initializes TrafficStats availability and interface cache.
   */
  public static void reinitTrafficStats() {
    initTrafficStats();
    NetworkUtils.resetInterfaceCache();
  }

  /**
   * Returns current counts for Wifi interface.
   * 
   * @param ctx Context
   * @return Rx/tx counter couple for Wifi, or null if unavailable
   */
  public static synchronized long[] readWifiCounters(Context ctx) {
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "Getting traffic numbers for Wifi interface");
    }
    final String wifiIfaceName = NetworkUtils.getWifiInterfaceName(ctx);
    if (wifiIfaceName == null) {
      return null;
    }
    return checkCounterPair(NetworkUtils.readInterfaceCounters(wifiIfaceName));
  }

  /**
   * Returns current counts for WiMAX interface.
   * 
   * @param ctx Context
   * @return Rx/tx counter couple for WiMAX, or null if unavailable
   */
  public static synchronized long[] readWimaxCounters(Context ctx) {
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "Getting traffic numbers for WiMAX interface");
    }
    String wimaxIfaceName = NetworkUtils.getWimaxInterfaceName(ctx);
    if (wimaxIfaceName == null) {
      return null;
    }
    return checkCounterPair(NetworkUtils.readInterfaceCounters(wimaxIfaceName));
  }

  /**
   * Returns current mobile network state.
   */
  public final ConnectionState getCurrentNetworkState() {
    return getMobileNetworkState(appContext, wimaxCounted);
  }

  /**
   * Returns mobile network state from the active network.
   * 
   * @param ctx Context
   * @param countWimaxAsMobileData True if WiMAX counts as mobile
   * @return CONNECTED_LOCAL or CONNECTED_ROAMING if connected to mobile,
   *         NOT_CONNECTED otherwise
   */
  private static ConnectionState getMobileNetworkState(Context ctx,
      boolean countWimaxAsMobileData) {
    final ConnectivityManager cnxMgr =
        (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo networkInfo = cnxMgr.getActiveNetworkInfo();
    ConnectionState result = ConnectionState.NOT_CONNECTED;
    // With no active network on a RoamingFallbackDevice where fallback is allowed, the state is
    // taken as roaming.
    if (networkInfo == null) {
      if (AppConstants.device instanceof RoamingFallbackDevice
          && NetworkUtils.isRoamingFallbackAllowed(ctx)) {
        result = ConnectionState.CONNECTED_ROAMING;
      }
    }
    else if (networkInfo.isConnected()) {
      final int type = networkInfo.getType();
      // && binds tighter than ||, so WiMAX counts only when counted as mobile data; other types
      // give NOT_CONNECTED.
      if (NetworkUtils.isMobileType(type) ||
          type == ConnectivityManager.TYPE_WIMAX
              && countWimaxAsMobileData) {
        result = networkInfo.isRoaming() ?
            ConnectionState.CONNECTED_ROAMING :
            ConnectionState.CONNECTED_LOCAL;
      }
    }
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, String.format(
          "getMobileNetworkState -> %s (active network=%s)", result,
          networkInfo != null ? networkInfo.getTypeName() : "null"));
    }
    return result;
  }

  private synchronized void setNetworkState(ConnectionState state) {
    if (state != lastNetworkState) {
      // Persisted only on a change.
      settings.setLastKnownNetworkState(lastNetworkState = state);
    }
  }

  /**
   * Queries the live network state, unlike isNetworkConnectedFlag, which uses the last recorded
   * one.
   */
  public final boolean isOnMobile() {
    return isConnectedState(getCurrentNetworkState());
  }

  public static boolean isMobileActive(Context ctx, boolean countWimaxAsMobileData) {
    return isConnectedState(getMobileNetworkState(ctx, countWimaxAsMobileData));
  }

  /**
   * Tells whether given state is CONNECTED_LOCAL or CONNECTED_ROAMING.
   */
  public static boolean isConnectedState(ConnectionState state) {
    return state == ConnectionState.CONNECTED_ROAMING ||
        state == ConnectionState.CONNECTED_LOCAL;
  }

  /**
   * Tells whether given network state is roaming state.
   */
  public static boolean isRoamingState(ConnectionState state) {
    return state == ConnectionState.CONNECTED_ROAMING;
  }

  /** Returns time elapsed between the last two updates, in ms. */
  public final long getLastUpdateDuration() {
    return updateInterval;
  }

  /** Get last update timestamp, in ms. */
  public final long getLastUpdateTime() {
    return lastUpdateTime;
  }

  public final void setStartCountingDate(long time) {
    mobileUsage.startCountingDateMs = time;
  }

  public final long getStartCountingDate() {
    return mobileUsage.startCountingDateMs;
  }

  public final long getStartCountingDateAt(long time) {
    RawUsage usage = mobileUsageStore.getRawAt(time, Calendar.getInstance(settings
        .getLocalTimeZone()));
    // 0 when no raw record exists for that time.
    return usage != null ? usage.startCountingDateMs : 0;
  }

  public final void setRoamingStartCountingDate(long time) {
    mobileUsage.roamingStartCountingDateMs = time;
  }

  public final long getRoamingStartCountingDate() {
    return mobileUsage.roamingStartCountingDateMs;
  }

  /**
   * Applies a usage window of given network type to mobile raw usage, then to
   * billed usage.
   */
  public final synchronized void applyUsageWindow(NetworkType type, Calendar begin,
      Calendar end) {
    // Start of the day before begin, in begin's time zone.
    Calendar prevDate = AppUtils.getStartOfDayForZone(begin.getTimeZone());
    prevDate.add(Calendar.DATE, -1);
    AppUtils.getStartOfDayForZone(end.getTimeZone()).add(Calendar.DATE, -1);
    // Billing gets the window only when the raw store applied it.
    if (mobileUsageStore.applyRaw(type, mobileUsage, prevDate, begin, end)
        && usageTracker != null) {
      usageTracker.applyRange(type, prevDate, begin, end);
    }
  }

  public final synchronized void resetLocalPlanUsage() {
    // Reload first when the SIM changed, so the reset hits the current SIM's usage.
    reloadIfSimChanged();
    mobileUsage.rxPlan = mobileUsage.txPlan = mobileUsage.localPlanTimeMs = 0;
    // A connection open at reset time counts as the first of the new plan.
    mobileUsage.planConnections = isNetworkConnectedFlag();
    mobileUsage.startCountingDateMs = System.currentTimeMillis();
    if (usageTracker != null) {
      usageTracker.resetLocalPlan();
    }
    // Reset local plan for app usage
    if (appUsageTracker != null) {
      appUsageTracker.resetPlanLocalUsage(false);
    }

    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "-> Plan local usage reset.");
    }
  }

  public final synchronized void resetRoamingPlanUsage() {
    reloadIfSimChanged();
    mobileUsage.rxRoamingPlan = mobileUsage.txRoamingPlan =
        mobileUsage.roamingPlanTimeMs = 0;
    // Roaming plans keep no connection count; only the start date moves to now.
    mobileUsage.roamingStartCountingDateMs = System.currentTimeMillis();
    if (usageTracker != null) {
      usageTracker.resetRoamingPlan();
    }
    // Reset roaming plan for app usage
    if (appUsageTracker != null) {
      appUsageTracker.resetPlanRoamingUsage(false);
    }

    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "-> Plan roaming usage reset.");
    }
  }

  public final synchronized void resetWifiPlanUsage() {
    reloadIfSimChanged();
    // Only the plan counters are reset; Wifi usage has no start date here.
    wifiUsage.rxPlan = wifiUsage.txPlan = 0;
    // Reset Wifi plan for app usage
    if (appUsageTracker != null) {
      appUsageTracker.resetPlanWifiUsage(false);
    }
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "-> Plan wifi usage reset.");
    }
  }

  public final synchronized boolean assignLocalPlanCounters(long rxValue, long txValue) {

    long simId = SimCardHelper.getCurrentImsi(appContext);
    // The assigned range starts at the later of the plan start and the store's period start, and
    // ends now.
    TimeZone tz = settings.getLocalTimeZoneFor(simId);
    Calendar startDate = laterCalendar(settings.getQuotaCurrentStartTimeFor(simId),
        mobileUsageStore.getPeriodStart(simId, tz));
    Calendar endDate = Calendar.getInstance(tz);

    Log.i(LOGTAG, String.format(
        "assignLocalPlanCounters: startDate=%tc endDate=%tc rxValue=%d txValue=%d",
        startDate, endDate, rxValue, txValue));

    BillingPlan billingPlan = new BillingPlan(simId, startDate, endDate, rxValue,
        txValue, NetworkType.LOCAL);
    // Usage objects are reloaded afterwards because the assignment changed storage under them.
    OperationResult result = planCounterAssigner.assignPlan(appContext, billingPlan);
    if (result.success) {
      reloadUsage();

      // Assigning zero acts as a reset: roaming counted as local is zeroed too, and app usage of
      // periods inside the range is cleared.
      if (rxValue == 0 && txValue == 0) {
        // Roaming counted as local is reset as well
        if (roamingAsLocal) {
          // The roaming method never calls back into the local one, so there is no loop.
          assignRoamingPlanCounters(0, 0);
        }

        // Clear expired app usage
        clearExpiredLocalAppUsage(startDate);
      }
      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG, "-> Plan local usage assigned.");
      }
    }
    return result.success;
  }

  public final synchronized boolean assignRoamingPlanCounters(long rxValue,
      long txValue) {

    long simId = SimCardHelper.getCurrentImsi(appContext);
    TimeZone tz = settings.getRoamingTimeZoneFor(simId);
    Calendar startDate = laterCalendar(settings.getRoamingPlanCurrentStartTimeFor(simId),
        mobileUsageStore.getPeriodStart(simId, tz));
    Calendar endDate = Calendar.getInstance(tz);

    Log.i(LOGTAG, String.format(
        "assignRoamingPlanCounters: startDate=%tc endDate=%tc rxValue=%d txValue=%d",
        startDate, endDate, rxValue, txValue));

    BillingPlan billingPlan = new BillingPlan(simId, startDate, endDate, rxValue,
        txValue, NetworkType.ROAMING);
    OperationResult result = planCounterAssigner.assignPlan(appContext, billingPlan);
    if (result.success) {
      reloadUsage();

      if (rxValue == 0 && txValue == 0) {
        // Clear expired app usage
        clearExpiredRoamingAppUsage(startDate);
      }
      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG, "-> Plan roaming usage assigned.");
      }
    }
    return result.success;
  }

  /**
   * Assigns plan Wifi counters to given values.
   */
  public final synchronized boolean assignWifiPlanCounters(long rxValue, long txValue) {

    long simId = SimCardHelper.getCurrentImsi(appContext);
    TimeZone tz = settings.getLocalTimeZoneFor(simId);
    // Wifi uses the local zone and the local quota start, bounded by the first stored Wifi usage.
    Calendar startDate = laterCalendar(settings.getQuotaCurrentStartTimeFor(simId),
        wifiUsageStore.getFirstUsageDate(simId, tz));
    Calendar endDate = Calendar.getInstance(tz);

    Log.i(LOGTAG, String
        .format("assignWifiPlanCounters: startDate=%tc endDate=%tc rxValue=%d " +
            "txValue=%d", startDate, endDate, rxValue, txValue));

    BillingPlan billingPlan = new BillingPlan(simId, startDate, endDate, rxValue,
        txValue, NetworkType.WIFI);
    OperationResult result = planCounterAssigner.assignPlan(appContext, billingPlan);
    if (result.success) {
      reloadUsage();
      if (rxValue == 0 && txValue == 0) {
        clearExpiredWifiAppUsage(startDate);
      }
      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG, "-> Plan Wifi usage assigned.");
      }
    }
    return result.success;
  }

  public final synchronized void resetDailyLocalUsage() {
    reloadIfSimChanged();
    mobileUsage.rxDay = mobileUsage.txDay = mobileUsage.localDayTimeMs = 0;
    // A connection open at reset time counts as the first of the new day.
    mobileUsage.dayConnections = isNetworkConnectedFlag();
    if (usageTracker != null) {
      usageTracker.resetLocalDay();
    }
    // Reset local day for app usage
    if (appUsageTracker != null) {
      appUsageTracker.resetDayLocalUsage(false);
    }
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "-> Daily local usage reset.");
    }

  }

  public final synchronized void resetDailyRoamingUsage() {
    reloadIfSimChanged();
    mobileUsage.rxRoamingDay = mobileUsage.txRoamingDay =
        mobileUsage.roamingDayTimeMs = 0;
    if (usageTracker != null) {
      usageTracker.resetRoamingDay(false);
    }
    // Reset roaming day for app usage
    if (appUsageTracker != null) {
      appUsageTracker.resetDayRoamingUsage(false);
    }
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "-> Daily roaming usage reset.");
    }

  }

  public final synchronized void resetDailyWifiUsage() {
    reloadIfSimChanged();
    wifiUsage.rxDay = wifiUsage.txDay = 0;
    // Reset wifi day for app usage
    if (appUsageTracker != null) {
      appUsageTracker.resetDayWifiUsage(false);
    }
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "-> Daily wifi usage reset.");
    }
  }

  /**
   * Like {@link #assignLocalPlanCounters(long, long)} but for today's usage.
   */
  public final synchronized boolean assignTodayLocalCounters(long rxToday, long txToday) {

    long simId = SimCardHelper.getCurrentImsi(appContext);
    TimeZone tz = settings.getLocalTimeZoneFor(simId);
    // Today's range runs from local midnight to now, with no bound from stored history.
    Calendar startDate = AppUtils.getStartOfDayForZone(tz);
    Calendar endDate = Calendar.getInstance(tz);
    BillingPlan billingPlan = new BillingPlan(simId, startDate, endDate, rxToday,
        txToday, NetworkType.LOCAL);
    OperationResult result = planCounterAssigner.assignPlan(appContext, billingPlan);
    if (result.success) {
      reloadUsage();
      if (rxToday == 0 && txToday == 0) {
        // Roaming counted as local is reset as well
        if (roamingAsLocal) {
          assignTodayRoamingCounters(0, 0);
        }

        // Clear expired app usage
        clearExpiredLocalAppUsage(startDate);
      }
      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG, "-> Today's local usage assigned.");
      }
    }
    return result.success;
  }

  public final synchronized boolean assignTodayRoamingCounters(long rxToday, long txToday) {
    long simId = SimCardHelper.getCurrentImsi(appContext);
    TimeZone tz = settings.getRoamingTimeZoneFor(simId);
    Calendar startDate = AppUtils.getStartOfDayForZone(tz);
    Calendar endDate = Calendar.getInstance(tz);

    BillingPlan billingPlan = new BillingPlan(simId, startDate, endDate, rxToday,
        txToday, NetworkType.ROAMING);
    OperationResult result = planCounterAssigner.assignPlan(appContext, billingPlan);
    if (result.success) {
      reloadUsage();

      if (rxToday == 0 && txToday == 0) {
        // Clear expired app usage
        clearExpiredRoamingAppUsage(startDate);
      }
      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG, "-> Today's roaming usage assigned.");
      }
    }
    return result.success;
  }

  /**
   * Assigns today Wifi counters to given values.
   */
  public final synchronized boolean assignTodayWifiCounters(long rxToday, long txToday) {
    long simId = SimCardHelper.getCurrentImsi(appContext);
    TimeZone tz = settings.getLocalTimeZoneFor(simId);
    Calendar startDate = AppUtils.getStartOfDayForZone(tz);
    Calendar endDate = Calendar.getInstance(tz);

    BillingPlan billingPlan = new BillingPlan(simId, startDate, endDate, rxToday,
        txToday, NetworkType.WIFI);
    OperationResult result = planCounterAssigner.assignPlan(appContext, billingPlan);
    if (result.success) {
      reloadUsage();

      if (rxToday == 0 && txToday == 0) {
        // Clear expired app usage
        clearExpiredWifiAppUsage(startDate);
      }

      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG, "-> Today's wifi usage assigned.");
      }
    }
    return result.success;
  }

  public final synchronized void resetWeeklyLocalUsage() {
    reloadIfSimChanged();
    mobileUsage.rxWeek = mobileUsage.txWeek = mobileUsage.localWeekTimeMs = 0;
    // A connection open at reset time counts as the first of the new week.
    mobileUsage.weekConnections = isNetworkConnectedFlag();
    if (usageTracker != null) {
      usageTracker.resetLocalWeek();
    }
    // Reset local week for app usage
    if (appUsageTracker != null) {
      appUsageTracker.resetWeekLocalUsage(false);
    }
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "-> Weekly local usage reset.");
    }

  }

  public final synchronized void resetWeeklyRoamingUsage() {
    reloadIfSimChanged();
    mobileUsage.rxRoamingWeek = mobileUsage.txRoamingWeek =
        mobileUsage.roamingWeekTimeMs = 0;
    if (usageTracker != null) {
      usageTracker.resetRoamingWeek(false);
    }
    // Reset roaming week for app usage
    if (appUsageTracker != null) {
      appUsageTracker.resetWeekRoamingUsage(false);
    }
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "-> Weekly roaming usage reset.");
    }

  }

  public final synchronized void resetWeeklyWifiUsage() {
    reloadIfSimChanged();
    wifiUsage.rxWeek = wifiUsage.txWeek = 0;
    // Reset wifi week for app usage
    if (appUsageTracker != null) {
      appUsageTracker.resetWeekWifiUsage(false);
    }
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "-> Weekly wifi usage reset.");
    }
  }

  /**
   * Like {@link #assignLocalPlanCounters(long, long)} but for this week's
   * usage.
   */
  public final synchronized boolean assignWeekLocalCounters(long rxWeek, long txWeek) {

    long simId = SimCardHelper.getCurrentImsi(appContext);
    TimeZone tz = settings.getLocalTimeZoneFor(simId);
    // The week range starts at the later of the week start and the store's period start.
    Calendar startDate = laterCalendar(AppUtils.getStartOfWeekForZone(tz),
        mobileUsageStore.getPeriodStart(simId, tz));
    Calendar endDate = Calendar.getInstance(tz);
    BillingPlan billingPlan = new BillingPlan(simId, startDate, endDate, rxWeek,
        txWeek, NetworkType.LOCAL);
    OperationResult result = planCounterAssigner.assignPlan(appContext, billingPlan);
    if (result.success) {
      reloadUsage();
      if (rxWeek == 0 && txWeek == 0) {
        // Roaming counted as local is reset as well
        if (roamingAsLocal) {
          assignWeekRoamingCounters(0, 0);
        }

        // Clear expired app usage
        clearExpiredLocalAppUsage(startDate);
      }

      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG, "-> This week's local usage assigned.");
      }
    }
    return result.success;
  }

  public final synchronized boolean assignWeekRoamingCounters(long rxWeek, long txWeek) {
    long simId = SimCardHelper.getCurrentImsi(appContext);
    TimeZone tz = settings.getRoamingTimeZoneFor(simId);
    Calendar startDate = laterCalendar(AppUtils.getStartOfWeekForZone(tz),
        mobileUsageStore.getPeriodStart(simId, tz));
    Calendar endDate = Calendar.getInstance(tz);
    BillingPlan billingPlan = new BillingPlan(simId, startDate, endDate, rxWeek,
        txWeek, NetworkType.ROAMING);
    OperationResult result = planCounterAssigner.assignPlan(appContext, billingPlan);
    if (result.success) {
      reloadUsage();
      if (rxWeek == 0 && txWeek == 0) {
        // Clear expired app usage
        clearExpiredRoamingAppUsage(startDate);
      }

      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG, "->  This week's roaming usage assigned.");
      }
    }
    return result.success;
  }

  /**
   * Assigns this week's Wifi counters to given values.
   */
  public final synchronized boolean assignWeekWifiCounters(long rxWeek, long txWeek) {
    long simId = SimCardHelper.getCurrentImsi(appContext);
    TimeZone tz = settings.getLocalTimeZoneFor(simId);
    Calendar startDate = laterCalendar(
        AppUtils.getStartOfWeekForZone(tz),
        wifiUsageStore.getFirstUsageDate(simId, tz));
    Calendar endDate = Calendar.getInstance(tz);
    BillingPlan billingPlan = new BillingPlan(simId, startDate, endDate, rxWeek,
        txWeek, NetworkType.WIFI);
    OperationResult result = planCounterAssigner.assignPlan(appContext, billingPlan);
    if (result.success) {
      reloadUsage();
      if (rxWeek == 0 && txWeek == 0) {
        // Clear expired app usage
        clearExpiredWifiAppUsage(startDate);
      }

      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG, "->  This week's Wifi usage assigned.");
      }
    }
    return result.success;
  }

  public final synchronized void resetMonthlyLocalUsage() {
    reloadIfSimChanged();
    mobileUsage.rxMonth = mobileUsage.txMonth = mobileUsage.localMonthTimeMs = 0;
    // A connection open at reset time counts as the first of the new month.
    mobileUsage.monthConnections = isNetworkConnectedFlag();
    if (usageTracker != null) {
      usageTracker.resetLocalMonth();
    }
    // Reset local month for app usage
    if (appUsageTracker != null) {
      appUsageTracker.resetMonthLocalUsage(false);
    }
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "-> Monthly local usage reset.");
    }
  }

  public final synchronized void resetMonthlyRoamingUsage() {
    reloadIfSimChanged();
    mobileUsage.rxRoamingMonth = mobileUsage.txRoamingMonth =
        mobileUsage.roamingMonthTimeMs = 0;
    if (usageTracker != null) {
      usageTracker.resetRoamingMonth(false);
    }
    // Reset roaming month for app usage
    if (appUsageTracker != null) {
      appUsageTracker.resetMonthRoamingUsage(false);
    }
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "-> Monthly roaming usage reset.");
    }

  }

  public final synchronized void resetMonthlyWifiUsage() {
    reloadIfSimChanged();
    wifiUsage.rxMonth = wifiUsage.txMonth = 0;
    // Reset wifi month for app usage
    if (appUsageTracker != null) {
      appUsageTracker.resetMonthWifiUsage(false);
    }
    if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
      Log.d(LOGTAG, "-> Monthly wifi usage reset.");
    }
  }

  /**
   * Like {@link #assignLocalPlanCounters(long, long)} but for this month's
   * usage.
   */
  public final synchronized boolean assignMonthLocalCounters(long rxMonth, long txMonth) {

    long simId = SimCardHelper.getCurrentImsi(appContext);
    TimeZone tz = settings.getLocalTimeZoneFor(simId);
    // The month range starts at the later of the first of the month and the store's period start.
    Calendar startDate = laterCalendar(AppUtils.getFirstDayOfMonthForZone(tz), mobileUsageStore.getPeriodStart(simId, tz));
    Calendar endDate = Calendar.getInstance(tz);

    BillingPlan billingPlan = new BillingPlan(simId, startDate, endDate, rxMonth,
        txMonth, NetworkType.LOCAL);
    OperationResult result = planCounterAssigner.assignPlan(appContext, billingPlan);
    if (result.success) {
      reloadUsage();
      if (rxMonth == 0 && txMonth == 0) {
        // Roaming counted as local is reset as well
        if (roamingAsLocal) {
          assignMonthRoamingCounters(0, 0);
        }

        // Clear expired app usage
        clearExpiredLocalAppUsage(startDate);
      }

      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG, "->  This month's local usage assigned.");
      }
    }
    return result.success;
  }

  public final synchronized boolean assignMonthRoamingCounters(long rxMonth, long txMonth) {
    long simId = SimCardHelper.getCurrentImsi(appContext);
    TimeZone tz = settings.getRoamingTimeZoneFor(simId);
    Calendar startDate = laterCalendar(AppUtils.getFirstDayOfMonthForZone(tz), mobileUsageStore.getPeriodStart(simId, tz));
    Calendar endDate = Calendar.getInstance(tz);
    BillingPlan billingPlan = new BillingPlan(simId, startDate, endDate, rxMonth,
        txMonth, NetworkType.ROAMING);
    OperationResult result = planCounterAssigner.assignPlan(appContext, billingPlan);
    if (result.success) {
      reloadUsage();
      if (rxMonth == 0 && txMonth == 0) {
        // Clear expired app usage
        clearExpiredRoamingAppUsage(startDate);
      }

      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG, "-> This month's roaming usage assigned.");
      }
    }
    return result.success;
  }

  /**
   * Assigns this month's Wifi counters to given values.
   */
  public final synchronized boolean assignMonthWifiCounters(long rxMonth, long txMonth) {
    long simId = SimCardHelper.getCurrentImsi(appContext);
    TimeZone tz = settings.getLocalTimeZoneFor(simId);
    Calendar startDate = laterCalendar(
        AppUtils.getFirstDayOfMonthForZone(tz),
        wifiUsageStore.getFirstUsageDate(simId, tz));
    Calendar endDate = Calendar.getInstance(tz);
    BillingPlan billingPlan = new BillingPlan(simId, startDate, endDate, rxMonth,
        txMonth, NetworkType.WIFI);
    OperationResult result = planCounterAssigner.assignPlan(appContext, billingPlan);
    if (result.success) {
      reloadUsage();
      if (rxMonth == 0 && txMonth == 0) {
        // Clear expired app usage
        clearExpiredWifiAppUsage(startDate);
      }

      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG, "-> This month's Wifi usage assigned.");
      }
    }
    return result.success;
  }

  /**
   * Resets local app usage of the periods starting before given date.
   */
  private void clearExpiredLocalAppUsage(Calendar newStartDate) {
    if (appUsageTracker != null) {
      TimeZone timeZone = newStartDate.getTimeZone();

      Calendar today = AppUtils.getStartOfDayForZone(timeZone);
      // A period is reset when its start is at or after the new start, i.e. it lies wholly inside
      // the assigned range. E.g. a new start on the 1st at midnight resets the month, since equal
      // starts count, and also the day and week when they start later. Calendar.compareTo compares
      // instants, so zones need not match.
      if (today.compareTo(newStartDate) >= 0) {
        appUsageTracker.resetDayLocalUsage(false);
      }

      // The plan start comes from settings, in its own zone.
      Calendar curLocalPlan = settings.getQuotaCurrentStartTime();
      if (curLocalPlan.compareTo(newStartDate) >= 0) {
        appUsageTracker.resetPlanLocalUsage(false);
      }

      Calendar startOfWeek = AppUtils.getStartOfWeekForZone(timeZone);
      if (startOfWeek.compareTo(newStartDate) >= 0) {
        appUsageTracker.resetWeekLocalUsage(false);
      }

      Calendar startOfMonth = AppUtils.getFirstDayOfMonthForZone(timeZone);
      if (startOfMonth.compareTo(newStartDate) >= 0) {
        appUsageTracker.resetMonthLocalUsage(false);
      }
      // Save the app usage objects altered all above
      appUsageTracker.storeUsages();
    }
  }

  /**
   * Resets roaming app usage of the periods starting before given date.
   */
  private void clearExpiredRoamingAppUsage(Calendar newStartDate) {
    if (appUsageTracker != null) {
      TimeZone timeZone = newStartDate.getTimeZone();

      Calendar today = AppUtils.getStartOfDayForZone(timeZone);
      if (today.compareTo(newStartDate) >= 0) {
        appUsageTracker.resetDayRoamingUsage(false);
      }

      Calendar curRoamingPlan = settings.getRoamingPlanCurrentStartTime();
      if (curRoamingPlan.compareTo(newStartDate) >= 0) {
        appUsageTracker.resetPlanRoamingUsage(false);
      }

      Calendar startOfWeek = AppUtils.getStartOfWeekForZone(timeZone);
      if (startOfWeek.compareTo(newStartDate) >= 0) {
        appUsageTracker.resetWeekRoamingUsage(false);
      }

      Calendar startOfMonth = AppUtils.getFirstDayOfMonthForZone(timeZone);
      if (startOfMonth.compareTo(newStartDate) >= 0) {
        appUsageTracker.resetMonthRoamingUsage(false);
      }
      // Save the app usage objects altered all above
      appUsageTracker.storeUsages();
    }
  }

  /**
   * Resets Wifi app usage of the periods starting before given date.
   */
  private void clearExpiredWifiAppUsage(Calendar newStartDate) {
    if (appUsageTracker != null) {
      TimeZone timeZone = newStartDate.getTimeZone();

      Calendar today = AppUtils.getStartOfDayForZone(timeZone);
      if (today.compareTo(newStartDate) >= 0) {
        appUsageTracker.resetDayWifiUsage(false);
      }

      Calendar curWifiPlan = settings.getQuotaCurrentStartTime();
      if (curWifiPlan.compareTo(newStartDate) >= 0) {
        appUsageTracker.resetPlanWifiUsage(false);
      }

      Calendar startOfWeek = AppUtils.getStartOfWeekForZone(timeZone);
      if (startOfWeek.compareTo(newStartDate) >= 0) {
        appUsageTracker.resetWeekWifiUsage(false);
      }

      Calendar startOfMonth = AppUtils.getFirstDayOfMonthForZone(timeZone);
      if (startOfMonth.compareTo(newStartDate) >= 0) {
        appUsageTracker.resetMonthWifiUsage(false);
      }
      // Save the app usage objects altered all above
      appUsageTracker.storeUsages();
    }
  }

  /**
   * @param cal1 First Calendar
   * @param cal2 Second Calendar
   * @return Latest Calendar of {@code cal1} and {@code cal2}.
   */
  private static Calendar laterCalendar(Calendar cal1, Calendar cal2) {
    // Ties return cal1.
    return cal1.compareTo(cal2) < 0 ? cal2 : cal1;
  }

  /** Returns 1 if last known network state is connected, else 0. */
  private int isNetworkConnectedFlag() {
    // Uses the last recorded state, not a live query.
    return isConnectedState(lastNetworkState) ? 1 : 0;
  }

  /** Returns 1 if mobile data is connected, else 0. */
  public static int mobileActiveFlag(Context context, boolean wimaxCounted) {
    return isMobileActive(context, wimaxCounted) ? 1 : 0;
  }

  /**
   * Called after a boot: marks mobile last counters as unknown, resets WiMAX
   * and Wifi last counters, and saves.
   */
  private synchronized void resetAfterBoot() {
    // Mobile
    mobileUsage = loadMobileRawUsage();
    // -1 marks the mobile last values unknown, so updateMobileTraffic rebases them on the first
    // reading after boot.
    mobileUsage.rxLast = mobileUsage.txLast = -1;
    pendingBootReset = true;
    // WiMAX and Wifi last values become 0 rather than -1; loadMobileRawUsage re-reads only
    // negative WiMAX values.
    mobileUsage.rxLastWimax = mobileUsage.txLastWimax = 0;
    saveMobileRawUsage();

    // Wifi
    wifiUsage = loadWifiUsage();
    wifiUsage.rxLast = wifiUsage.txLast = 0;
    saveWifiUsage();

    if (appUsageTracker != null) {
      appUsageTracker.resetRxTxLastToZero();
    }
  }

  /**
   * Reads mobile counters and, unless the counting method has just changed,
   * applies them as last values of mobile usage.
   * 
   * @param updateTimer If true, also set last counting time to now.
   * @param save If true, also refresh WiMAX last counters.
   */
  public final synchronized void refreshUsage(boolean updateTimer, boolean save) {
    MobileTrafficReading trafficRecord = readMobileTraffic();
    // After a source change, readMobileTraffic has already applied the counters, so they are not
    // applied again.
    if (!trafficRecord.changed) {
      long[] counters = trafficRecord.values;
      if (counters != null) {
        // With counting disabled the counters are treated as unavailable and the last values
        // become -1.
        if (!NetworkUtils.isCountingEnabled(appContext)) {
          counters = null;
        }
      }
      applyCounters(counters, updateTimer, save);
    }
  }

  /** Default version of above, with no timer update and no WiMAX refresh. */
  public final void refreshUsageDefault() {
    refreshUsage(false, false);
  }

  /**
   * Reloads mobile usage, sets its last counters and saves it.
   * 
   * @param counters Counter values, or null if unavailable (then -1 is set).
   */
  private synchronized void applyCounters(long[] counters, boolean updateTimer, boolean save) {
    // Reloads from storage first, replacing the in-memory object, so unsaved changes to it are
    // dropped.
    mobileUsage = loadMobileRawUsage();
    if (counters != null) {
      mobileUsage.rxLast = counters[0];
      mobileUsage.txLast = counters[1];
      if (updateTimer) {
        // The timer moves only when the counters are known.
        mobileUsage.wimaxStartCountingDateMs = System.currentTimeMillis();
      }
    }
    else { // Unavailable
      mobileUsage.rxLast = mobileUsage.txLast = -1;
    }
    if (save) {
      refreshWimaxCounters(mobileUsage);
    }
    // Saved in every case, whatever the value of save.
    saveMobileRawUsage();
  }

  /**
   * Refreshes current Wifi usage as read from interface.
   */
  public final synchronized void syncWifiCounters() {
    applyWifiCounters(readWifiCounters(appContext));
  }

  /**
   * Reloads Wifi usage, sets its last counters (-1 if unavailable) and saves
   * it.
   */
  private synchronized void applyWifiCounters(long[] counters) {
    // Reloads from storage first, replacing the in-memory object.
    wifiUsage = loadWifiUsage();
    if (counters != null) {
      wifiUsage.rxLast = counters[0];
      wifiUsage.txLast = counters[1];
    }
    else {
      // -1 marks the Wifi last values unknown.
      wifiUsage.rxLast = wifiUsage.txLast = -1;
    }
    saveWifiUsage();
  }

  /**
   * Refreshes WiMAX last counters of given usage from the interface. Does not
   * save.
   */
  private synchronized void refreshWimaxCounters(RawUsage usageRecord) {
    applyWimaxCounters(readWimaxCounters(appContext), usageRecord);
  }

  /**
   * Sets WiMAX last counters of given usage, -1 if unavailable.
   */
  private synchronized void applyWimaxCounters(long[] counters,
      RawUsage usageRecord) {
    if (counters != null) {
      usageRecord.rxLastWimax = counters[0];
      usageRecord.txLastWimax = counters[1];
    }
    else {
      // -1 makes loadMobileRawUsage re-read them on the next load of a stored record.
      usageRecord.txLastWimax = usageRecord.rxLastWimax = -1;
    }
  }

  /**
   * Returns today's mobile raw usage, loaded from storage or created. When a
   * new one is created, daily app usage is reset.
   */
  private synchronized RawUsage loadMobileRawUsage() {
    boolean created = false;
    RawUsage userUsage = mobileUsageStore.getCurrentRaw();
    if (userUsage == null) {
      // Without a record for today, the latest stored one is used.
      userUsage = mobileUsageStore.getLatestRaw();
      if (userUsage == null) {
        // With no record at all, the current lookup is tried once more; if it still finds nothing,
        // an exception is thrown.
        userUsage = mobileUsageStore.getCurrentRaw();
        if (userUsage == null)
          throw new AppException(
              LOGTAG,
                  "loadCurrentMobileRawUsage: can't load " +
                      "current usage and can't create it either!");
      }
      else {
        if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
          Log.d(LOGTAG,
              "No mobile raw usage for today found in database => created one");
        }
        // Reset daily app usage
        if (appUsageTracker != null) {
          appUsageTracker.resetDayLocalUsage(false);
          appUsageTracker.resetDayRoamingUsage(false);
          appUsageTracker.resetDayWifiUsage(false);
          appUsageTracker.storeUsages();
        }
        created = true;
      }
    }
    if (!created) {
      // Negative WiMAX last values are re-read from the interface; the change is not saved here.
      if (userUsage.rxLastWimax < 0 || userUsage.txLastWimax < 0) {
        refreshWimaxCounters(userUsage);
      }
      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG, "Loaded today's mobile raw usage from storage");
      }
    }
    return userUsage;
  }

  /**
   * Returns today's Wifi usage, loaded from storage or created.
   */
  private synchronized UsageCounters loadWifiUsage() {
    UsageCounters userUsage;
    boolean isCreated = false;
    // Falls back to the current usage; the assert runs only with assertions enabled.
    userUsage = wifiUsageStore.loadSimUsage();
    if (userUsage == null) {
      userUsage = wifiUsageStore.loadCurrentUsage();
      assert userUsage != null;
      isCreated = true;
    }

    if (isCreated) {
      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG, "No wifi usage for today found in database => created one");
      }
    }
    else {
      if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
        Log.d(LOGTAG, "Loaded today's wifi usage from storage");
      }
    }

    return userUsage;
  }

  /**
   * Reloads all usage objects if current SIM card is not the one of mobile
   * usage.
   */
  private void reloadIfSimChanged() {
    long simId = SimCardHelper.getCurrentImsi(appContext);
    // Compared against the SIM of mobile usage only.
    if (simId != mobileUsage.simId) {
      reloadUsage();
    }
  }

  /**
   * Tells whether system time is before the time given by mobile usage store.
   * Result is also kept in {@link #pendingPlanReset}.
   * 
   * @return True if current time is before the store's time.
   */
  public final boolean isBeforeReset() {
    assert mobileUsageStore != null;
    TimeZone zone = settings.getLocalTimeZone();
    Calendar sqlTime = mobileUsageStore.getNow(zone);
    Calendar systemTime = Calendar.getInstance(zone);
    // True when the system clock reads earlier than the store's current time; the result is also
    // kept in pendingPlanReset.
    pendingPlanReset = systemTime.before(sqlTime);
    return pendingPlanReset;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Implementation of TrafficListener
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public final void onTrafficSample(MonitoredSource source, long[] counters) {
    if (source instanceof MobileSource) {
      // A new mobile sample clears the cached counting method.
      interfaceCountersCache = null;
      applyCounters(counters, false, false);
    }
    else if (source instanceof WifiInterface) {
      applyWifiCounters(counters);
    }
    else if (source instanceof WimaxInterface) {
      // WiMAX values go into the in-memory mobile usage without a save.
      applyWimaxCounters(counters, mobileUsage);
    }
  }
}
