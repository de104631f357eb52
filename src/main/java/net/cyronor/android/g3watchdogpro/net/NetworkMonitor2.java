/*
 * Turns raw byte counters from the device's network interfaces into running mobile (local and
 * roaming), WiFi and WiMAX usage totals, and keeps them in a database. A singleton built by
 * getInstance loads today's usage rows, registers a broadcast receiver and the traffic-source
 * listeners, and sets up one speed sampler per network type. Each updateTraffic call counts WiFi
 * first, then mobile. WiFi may hand back traffic to count as mobile. Mobile comes from reflected
 * TrafficStats calls, interface counters or NetworkStats day totals, and is measured against
 * stored last-counter baselines, added to plan, day, week and month totals, and saved within
 * transactions. The reset and assign methods zero or rewrite period totals through DbHistoryFixer
 * and set flags that stop later NetworkStats day adjustments. Static state is shared by all calls:
 * reflected methods, the cached counting decision, VPN state and loggers.
 */
package net.cyronor.android.g3watchdogpro.net;

import app.pkgcheck.ReflectiveDispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer;
import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.devices.AndroidEmulatorDevice;
import net.cyronor.android.g3watchdogpro.devices.DeviceContext2;
import net.cyronor.android.g3watchdogpro.devices.DeviceManager;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.rtt.SpeedSamples;
import net.cyronor.android.g3watchdogpro.billing.BillingRules;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.service.MonitorEvent;
import net.cyronor.android.g3watchdogpro.settings.SettingsActivity;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.BilledUsage;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.RawUsageDaoImpl;
import net.cyronor.android.g3watchdogpro.usage.RawUsageProvider;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageDaoDbImpl;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageProvider;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageRecord;
import net.cyronor.android.g3watchdogpro.util.AutoRefresher;
import net.cyronor.android.g3watchdogpro.util.OperationResult;
import net.cyronor.android.g3watchdogpro.util.TechParamsHelper;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Network monitor: follows the network state and updates the mobile and
 * wifi usages, the speed samples and the billed usage.
 */
public class NetworkMonitor2 implements TrafficListener {

  /**
   * Tag for every log call here; each verbose message is built only after Log.isLoggable confirms
   * the level for this tag.
   */
  private static final String LTAG = "3gwp.NetworkMonitor";

  /**
   * Reflected TrafficStats getters for mobile rx and tx bytes. Both are null when the class,
   * methods or field cannot be resolved, or when the probe call fails or returns UNSUPPORTED, and
   * trafficStatsAvailable tests exactly that.
   */
  private static Method getMobileRxBytesMethod;
  private static Method getMobileTxBytesMethod;

  /**
   * Value of TrafficStats.UNSUPPORTED, read reflectively; readMobileCounters rejects any rx or tx
   * reading equal to it.
   */
  private static int unsupportedValue;
  /**
   * Holds one of the VpnState constants. Each construction sets it to INITIAL, onVpnConnectivity
   * moves it to CONNECTED or DISCONNECTED, and isVpnActive reads it. Being static, it is shared by
   * every caller.
   */
  private static int vpnState;

  /** Whether mobile counters are read with the TrafficStats API (null: not computed yet). */
  private static Boolean trafficStatsUsable = null;

  /**
   * Counting decision (true means TrafficStats) seen by the previous getMobileTraffic call, or
   * null before the first call. A different decision on the next call triggers a restart from the
   * current counters.
   */
  private static Boolean lastMobileInterfaceUp = null;

  /**
   * Loggers created by the static initializer; every log write first checks them for null, and
   * isCreated and describeLog read mobileLog.
   */
  private static UsageLogger mobileLog;
  /**
   * WiFi counterpart of mobileLog, written by updateWifiTraffic only.
   */
  private static UsageLogger wifiLog;

  /** Singleton */
  private static NetworkMonitor2 instance;

  /**
   * Result of the latest isBeforeBillingStart call; no other method writes it.
   */
  private boolean beforeBillingStart;

  /**
   * Dispatches on the broadcast action. A SIM switch re-reads SIM settings, reloads the usage
   * rows, then resets the mobile, WiMAX and WiFi last counters to the readings taken now, so the
   * next delta starts from these readings. SIM migration and database restore re-read options and
   * reload rows but leave the baselines alone. A settings change only re-reads options. VPN
   * broadcasts update the static VPN state.
   */
  private BroadcastReceiver trafficReceiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals("net.cyronor.android.g3watchdogpro.ACTION_SIM_SWITCHED")) {
        settings.onSimCardChanged();
        reloadState();
        // Both flags true: the duration start is moved to now and WiMAX baselines are refreshed
        // along with the mobile ones.
        refreshTraffic(true, true);
        syncWifiCounters();
        if (Log.isLoggable(LTAG, Log.DEBUG)) {
          Log.d(LTAG, "SIM card was changed => Reload usages in mem and set rxLast/txLast to current internal counter values");
        }
      } else if (action.equals("net.cyronor.android.g3watchdogpro.ACTION_SIM_MIGRATED")) {
        // Options are re-read before the rows are reloaded, so the cleared counting decision and
        // the refreshed cache settings are in place for the next update.
        onSettingsChanged();
        reloadState();
      } else if (action.equals("net.cyronor.android.g3watchdogpro.ACTION_DATABASE_RESTORED")) {
        onSettingsChanged();
        reloadState();
      } else if (action.equals("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED")) {
        // No reload here: stored usage stays as it is and only the options, the counting decision,
        // the per-app monitors and the cache interval are refreshed.
        onSettingsChanged();
      } else if (action.equals("vpn.connectivity")) {
        onVpnConnectivity(intent);
      }
    }
  };

  /**
   * Application context taken from the constructor argument and used for every later lookup,
   * receiver registration and stored flag.
   */
  public Context appContext;

  /**
   * Fetched in the constructor; updateTraffic fetches it again if it is found null.
   */
  public SettingsManager settings;

  /**
   * When true, updateMobileTraffic rewrites roaming states as local, and zeroing a local period
   * also zeroes the matching roaming period.
   */
  private boolean roamingAsLocal;

  /**
   * Gates WiMAX interface counting and decides whether an active WiMAX network counts as a mobile
   * connection in detectNetworkState.
   */
  private boolean wimaxEnabled;

  /**
   * Milliseconds between the two latest non-cached updates; stays -1 until a second update has
   * run.
   */
  public long lastUpdateInterval;

  /**
   * Time of the latest non-cached update, or -1 before the first one; updateTraffic relies on -1
   * to spot the first run.
   */
  public long lastUpdateTime;

  /**
   * Short-lived copy of the last updateTraffic result, reused for repeated calls within one
   * second.
   */
  private TrafficCache cache;

  /**
   * Created only on Marshmallow or newer and null otherwise; the calls made on it sit behind
   * canReadUsageStats checks or, for WiMAX, an explicit null check.
   */
  private NetworkStatsAdapter networkStatsHelper;

  /**
   * Connectivity service used once in the constructor to test for a WiMAX network.
   */
  private ConnectivityManager connectivityManager;

  /** True when the device has a WiMAX network. */
  private boolean wimaxConnected;

  /**
   * Last state passed to setNetworkState. It is persisted by ordinal under lastKnownNetworkState
   * (key -2), and currentStateCode derives 1 or 0 from it.
   */
  private ConnectionState lastNetworkState;

  /**
   * Writable database shared by the updates. updateTraffic and updateMobileTraffic open nested
   * transactions on it.
   */
  public SQLiteDatabase database;

  /**
   * Storage for mobile raw usage rows; it also supplies calendars for period starts and the period
   * test in reassignPlanCounters.
   */
  public RawUsageProvider mobileUsageStore;

  /** Last rx/tx counters read from the mobile interface. */
  private long lastTxCounter;
  /**
   * Raw mobile readings from the previous counting update, or -1 before one. The drop-increase
   * rule uses them: if a counter falls below the stored baseline but has risen since this reading,
   * the baseline becomes this reading.
   */
  private long lastRxCounter;

  /**
   * Today's mobile row, mutated in place by every update and replaced whenever loadMobileUsage
   * runs (reload, re-baseline, boot).
   */
  public RawUsage currentMobileUsage;

  /**
   * Billing rules built over the current mobile row; they receive each update's totals and hold
   * the billed usage that resets clear and updateTraffic returns.
   */
  public BillingRules usageAggregator;

  /**
   * Storage for WiFi usage rows, also used for calendars in the WiFi assign methods.
   */
  public WifiUsageProvider wifiStore;

  /**
   * Today's WiFi row, mutated by updateWifiTraffic and saved at the end of each of its counting
   * passes.
   */
  public WifiUsage currentWifiUsage;

  /** Per-app usage, null when not supported */
  public AppUsageManager appUsage;

  /** Set after a boot until the mobile last counters are known again */
  private boolean pendingReset;

  /**
   * Auto-refresh interval in seconds, read once at construction.
   */
  public int configuredPeriod;

  /**
   * Sampler period derived from the auto-refresh interval by samplePeriodFor, for example 3 s
   * gives 60 and 4 s gives 120, and passed to each SpeedSamples.
   */
  public int samplePeriod;

  /** One speed sampler per network type, indexed by ordinal */
  public SpeedSamples[] rttMonitors;

  /**
   * History rewriter built over both stores and the billing rules; every assign method sends its
   * Period request through fixPeriod.
   */
  private DbHistoryFixer planAssigner;

  static {
    // Runs once per class load, so the reflected methods and loggers exist before any instance.
    // Static helpers such as shouldCountMobile and readMobileCounters can therefore work without
    // the singleton.
    loadTrafficStatsMethods();
    mobileLog = new UsageLogger("counting-pro-mobile.log");
    wifiLog = new UsageLogger("counting-pro-wifi.log");
    instance = null;
  }

  /** Looks up the TrafficStats methods by reflection and checks that they are supported. */
  private static void loadTrafficStatsMethods() {
    // Any missing class, method or field lands in the catch and disables both getters together, so
    // a partial lookup never leaves one usable.
    try {
      Class<?> trafficStats = Class.forName("android.net.TrafficStats");
      getMobileRxBytesMethod = trafficStats.getMethod("getMobileRxBytes");
      getMobileTxBytesMethod = trafficStats.getMethod("getMobileTxBytes");
      unsupportedValue = trafficStats.getField("UNSUPPORTED").getInt(null);
    } catch (Exception e) {
      getMobileTxBytesMethod = null;
      getMobileRxBytesMethod = null;
    }
    // Probe call: if the first rx reading throws or equals UNSUPPORTED, both getters are cleared.
    // For example a device reporting UNSUPPORTED here falls back to interface reading.
    if (getMobileRxBytesMethod != null) {
      boolean supported = false;
      try {
        supported = ((Long) ReflectiveDispatcher.invokeReflective(getMobileRxBytesMethod, null, new Object[0]))
            .longValue() != unsupportedValue;
      } catch (Exception e) {
      }
      if (!supported) {
        getMobileTxBytesMethod = null;
        getMobileRxBytesMethod = null;
      }
    }
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, String.format("Android TrafficStats methods %s", getMobileRxBytesMethod != null ? "available (2.2+)"
          : "not available => will use interface reading"));
    }
  }

  /**
   * True only when both reflected getters survived loading and probing.
   */
  public static boolean trafficStatsAvailable() {
    return getMobileRxBytesMethod != null && getMobileTxBytesMethod != null;
  }

  /**
   * The decision is kept in a static field until a settings change or an ApiHelper report clears
   * it. It is true only when TrafficStats is available, DeviceManager.getInstance().device.isWifiDisabled returns
   * true, and either the old counting interface is not requested or the mobile interface is
   * unknown. A false result means the interface is read.
   */
  public static boolean shouldCountMobile(Context ctx) {
    boolean useTrafficStats = false;
    // The decision is computed only while the cached value is null. On the first branch, with the
    // API missing, the result stays false and at most a warning is logged.
    if (trafficStatsUsable == null) {
      DeviceContext2 deviceContext = new DeviceContext2(ctx);
      if (!trafficStatsAvailable()) {
        if (NetInterfaces.getMobileInterface(deviceContext.context) == null && Log.isLoggable(LTAG, Log.WARN)) {
          Log.w(LTAG, "TrafficStats API unavailable AND interface unknown => NO mobile usage will be counted!");
        }
      } else if (DeviceManager.getInstance().device.isWifiDisabled(deviceContext)) {
        if (!SettingsManager.getInstance(deviceContext.context).isUseOldCountingInterface()) {
          useTrafficStats = true;
        } else if (NetInterfaces.getMobileInterface(deviceContext.context) == null) {
          if (Log.isLoggable(LTAG, Log.WARN)) {
            Log.w(LTAG, "Use pre-Froyo requested but interface unknown => fall back to TrafficStats");
          }
          useTrafficStats = true;
        }
      }
      // Storing the result makes later calls cheap until onSettingsChanged or a MobileSource
      // sample sets it back to null.
      trafficStatsUsable = useTrafficStats;
    }
    return trafficStatsUsable;
  }

  public static boolean hasNetStatsAccess(Context ctx) {
    // Reports whether NetworkStats usage data may be read; the update paths use the same check
    // before querying day totals.
    return NetworkStatsAdapter.canReadUsageStats(ctx);
  }

  /** Requests a reset of the last counters on next creation (after a boot) */
  public static void resetRxTxAfterBoot(Context context) {
    // Only sets a stored flag. The constructor reads and removes it, so the reset happens once,
    // when the singleton is next created.
    TechParamsHelper.putBoolean(context, "pendingResetRxTxLastAfterBoot", true);
  }

  public static boolean isCreated() {
    // Tests mobileLog, which the static initializer assigns.
    return mobileLog != null;
  }

  /** Singleton getter */
  public static synchronized NetworkMonitor2 getInstance(Context ctx) {
    // Lazy creation under the class lock. The first caller's context is reduced to the application
    // context inside the constructor, so later callers share that instance whatever context they
    // pass.
    if (instance == null) {
      instance = new NetworkMonitor2(ctx);
    }
    return instance;
  }

  public static synchronized NetworkMonitor2 requireInstance() {
    // For callers that must not create the monitor; throws LoggedException instead of building
    // one.
    if (instance == null) {
      throw new LoggedException(LTAG, "Can't get NetworkMonitor singleton: not created yet.");
    }
    return instance;
  }

  /** @return the singleton, or null if not created yet */
  public static synchronized NetworkMonitor2 peekInstance() {
    // Never creates the monitor; callers must handle null.
    return instance;
  }

  /**
   * Field order matters: appContext and settings must be set before TrafficCache, whose
   * initializers read both. The mobile store must exist before loadMobileUsage. Billing needs the
   * loaded row, and appUsage is still null while the rows load, so no per-app day reset happens
   * here. The boot check runs after pendingReset is set false because reloadMobileUsage sets it
   * true.
   */
  private NetworkMonitor2(Context ctx) {
    Context applicationContext = ctx.getApplicationContext();
    appContext = applicationContext;
    this.settings = SettingsManager.getInstance(applicationContext);
    roamingAsLocal = this.settings.isCountRoamingUsageAsLocal();
    wimaxEnabled = this.settings.isCountWimaxAsMobile();
    lastUpdateInterval = -1L;
    lastUpdateTime = -1L;
    cache = new TrafficCache();
    if (NetworkStatsAdapter.isMarshmallowOrNewer()) {
      networkStatsHelper = new NetworkStatsAdapter(applicationContext);
    } else {
      networkStatsHelper = null;
    }
    // Static state reset on each construction; until the first vpn.connectivity broadcast,
    // isVpnActive reports true.
    vpnState = VpnState.INITIAL;
    connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    wimaxConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null;
    // The application's own actions are registered through registerAppReceiver as not exported.
    registerAppReceiver(applicationContext, "net.cyronor.android.g3watchdogpro.ACTION_SIM_SWITCHED");
    registerAppReceiver(applicationContext, "net.cyronor.android.g3watchdogpro.ACTION_SIM_MIGRATED");
    registerAppReceiver(applicationContext, "net.cyronor.android.g3watchdogpro.ACTION_DATABASE_RESTORED");
    registerAppReceiver(applicationContext, "net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED");
    // VPN apps send this one, so from Tiramisu onward it is received from other applications.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      applicationContext.registerReceiver(trafficReceiver, new IntentFilter("vpn.connectivity"),
          Context.RECEIVER_EXPORTED);
    } else {
      applicationContext.registerReceiver(trafficReceiver, new IntentFilter("vpn.connectivity"));
    }
    // The network state is stored by ordinal, so the order of ConnectionState must stay stable.
    lastNetworkState = ConnectionState.values()[this.settings.settingsStore.get(-2L, "lastKnownNetworkState",
        SettingsManager.initialMonitorState.ordinal())];
    database = DbOpenHelper.getExistingInstance().getWritableDatabase();
    mobileUsageStore = RawUsageDaoImpl.getInstance(applicationContext, this.settings);
    // -1 marks no previous raw reading, which keeps the drop-increase rule off until the first
    // counting pass.
    lastTxCounter = -1L;
    lastRxCounter = -1L;
    currentMobileUsage = loadMobileUsage();
    usageAggregator = BillingRules.create(applicationContext, this.settings, currentMobileUsage);
    wifiStore = WifiUsageDaoDbImpl.getInstance(applicationContext, this.settings);
    currentWifiUsage = loadWifiUsage();
    if (AppUsageManager.isSupported()) {
      appUsage = AppUsageManager.getInstance(applicationContext, this.settings);
    } else {
      appUsage = null;
    }
    pendingReset = false;
    // The flag is stored, so it survives a process restart until this point. reloadMobileUsage
    // clears the mobile baselines and sets pendingReset, and the flag is removed afterwards so the
    // reset runs once.
    if (TechParamsHelper.getBoolean(applicationContext, "pendingResetRxTxLastAfterBoot", false)) {
      if (mobileLog != null) {
        mobileLog.logLine(applicationContext, "BOOT detected -> reset xLast");
      }
      reloadMobileUsage();
      TechParamsHelper.remove(applicationContext, "pendingResetRxTxLastAfterBoot");
    }
    // Registers this monitor as the TrafficListener of the mobile, WiFi and WiMAX sources; their
    // samples arrive in onTrafficSample.
    MobileSource apiHelper = MobileSource.getInstance();
    apiHelper.getInterfaceName(applicationContext);
    apiHelper.addListener(this);
    WifiInterface wifiHelper = WifiInterface.getInstance();
    wifiHelper.getInterfaceName(applicationContext);
    wifiHelper.addListener(this);
    WimaxInterface wimaxHelper = WimaxInterface.getInstance();
    wimaxHelper.getInterfaceName(applicationContext);
    wimaxHelper.addListener(this);
    configuredPeriod = this.settings.getAutoRefreshIntervalSecs();
    // samplePeriodFor asserts a 1 to 5 s interval (checked only when assertions are enabled).
    samplePeriod = samplePeriodFor(this.settings.getAutoRefreshIntervalSecs());
    // One sampler per NetworkType, stored at the type's ordinal so getRttMonitor can index the
    // array directly.
    rttMonitors = new SpeedSamples[Usage.NetworkType.values().length];
    for (Usage.NetworkType networkType : Usage.NetworkType.values()) {
      SpeedSamples rttMonitor = new SpeedSamples(applicationContext, networkType.name(), samplePeriod);
      rttMonitors[networkType.ordinal()] = rttMonitor;
    }
    planAssigner = DbHistoryFixer.getInstance(mobileUsageStore, usageAggregator, wifiStore);
  }

  /** Registers the traffic receiver for an action broadcast by this application only. */
  private void registerAppReceiver(Context ctx, String action) {
    // Not exported from Tiramisu onward, so these actions are received only from this application.
    IntentFilter filter = new IntentFilter(action);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      ctx.registerReceiver(trafficReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      ctx.registerReceiver(trafficReceiver, filter);
    }
  }

  /**
   * Re-reads the roaming and WiMAX options, clears the cached counting decision so the next
   * shouldCountMobile recomputes it, restarts the per-app monitors and refreshes the cache
   * interval. A result already cached is left as it is.
   */
  private void onSettingsChanged() {
    roamingAsLocal = settings.isCountRoamingUsageAsLocal();
    wimaxEnabled = settings.isCountWimaxAsMobile();
    trafficStatsUsable = null;
    if (appUsage != null) {
      appUsage.restartMonitors();
    }
    cache.refresh();
  }

  public final SpeedSamples getRttMonitor(Usage.NetworkType networkType) {
    // Indexed by ordinal, matching how the constructor filled the array.
    return rttMonitors[networkType.ordinal()];
  }

  public final void resetRttMonitor(Usage.NetworkType networkType) {
    // Clears the stored samples of one network type.
    getRttMonitor(networkType).clear();
  }

  public final void resetAllRttMonitors() {
    // Clears every sampler, one per NetworkType value.
    for (Usage.NetworkType networkType : Usage.NetworkType.values()) {
      resetRttMonitor(networkType);
    }
  }

  /**
   * Assertions only run when enabled, and the mapping still applies outside 1 to 5: any value up
   * to 3 gives 60, anything larger gives 120. Examples: 2 gives 60, 5 gives 120.
   */
  public static int samplePeriodFor(int autoRefreshIntervalSecs) {
    assert autoRefreshIntervalSecs > 0 && autoRefreshIntervalSecs <= 5;
    return autoRefreshIntervalSecs <= 3 ? 60 : 120;
  }

  /** Reloads current usages from storage */
  public final synchronized void reloadState() {
    currentMobileUsage = loadMobileUsage();
    BillingRules rules = this.usageAggregator;
    rules.reloadBilled();
    if (this.appUsage != null) {
      AppUsageManager tracker = this.appUsage;
      tracker.onSimChanged();
    }
    currentWifiUsage = loadWifiUsage();
  }

  public final void saveMobileUsage() {
    // Persists the in-memory mobile row. updateMobileTraffic calls this only when a positive total
    // was counted, while re-baselining and boot handling call it directly.
    mobileUsageStore.save(currentMobileUsage);
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "Saved mobile raw usage to storage");
    }
  }

  public final void saveWifiUsage() {
    // Persists the in-memory WiFi row; updateWifiTraffic calls it at the end of each counting
    // pass.
    wifiStore.save(currentWifiUsage);
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "Saved wifi usage to storage");
    }
  }

  /**
   * Updates mobile and wifi usages, unless a recent update with the same
   * cause and states can be reused.
   *
   * @return {current mobile usage, billed usage, current wifi usage}
   */
  public final synchronized Object[] updateTraffic(MonitorEvent cause, ConnectionState curState,
                                                   ConnectionState prevState) {
    // Logged before the cache check, so skipped calls still show up.
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, String.format("updateTraffic called, reason: %s, curNetworkState: %s, prevNetworkState: %s", cause,
          curState, prevState));
    }
    // A single timestamp drives deltas, speeds, duration, sampler entries and cache age for this
    // whole update.
    long now = System.currentTimeMillis();
    long lastUpdateTime = this.lastUpdateTime;
    // On the first run the previous time is taken as now, so the interval reported by NetworkStats
    // error messages is 0.
    if (lastUpdateTime == -1L) {
      lastUpdateTime = now;
    }
    TrafficCache cache = this.cache;
    Object[] usage;
    // Reuse needs a cached result and a running AutoRefresher. A REFRESH may reuse the result of a
    // REFRESH, CONNECTION or DISCONNECTION, while a CONNECTION or DISCONNECTION may reuse only the
    // same cause. Example: CONNECTION at t, then REFRESH at t+400 ms with the same states reuses
    // the cache; a DISCONNECTION at t+400 ms does not.
    if (cache.cachedResult != null && cache.sourceUtil.isRunning()) {
      boolean sameSource;
      switch (cause) {
        case REFRESH:
          switch (cache.lastSource) {
            case REFRESH:
            case CONNECTION:
            case DISCONNECTION:
              sameSource = true;
              break;
            default:
              sameSource = false;
              break;
          }
          break;
        case CONNECTION:
        case DISCONNECTION:
          sameSource = cause == cache.lastSource;
          break;
        default:
          sameSource = false;
          break;
      }
      // Both states must match too, and the result must be younger than minIntervalMillis (1000
      // ms).
      if (sameSource && curState == cache.lastNetworkState && prevState == cache.lastPrevState
          && now - cache.lastUpdateMillis < cache.minIntervalMillis) {
        usage = cache.cachedResult;
      } else {
        usage = null;
      }
    } else {
      usage = null;
    }
    if (usage != null) {
      if (Log.isLoggable(LTAG, Log.INFO)) {
        Log.i(LTAG, String.format("UpdateTraffic (cause: %s): skip update & use cache (last update too recent)", cause));
      }
    } else {
      // Checked before counting, so a SIM change reloads the rows and the deltas go to the new
      // SIM's row.
      checkSimChanged();
      if (settings == null) {
        settings = SettingsManager.getInstance(appContext);
      }
      // WiFi counting, mobile counting and the state write share one transaction; failures in
      // endTransaction are swallowed.
      database.beginTransaction();
      try {
        boolean useTrafficStats = shouldCountMobile(appContext);
        boolean netStatsAccess = NetworkStatsAdapter.canReadUsageStats(appContext);
        boolean useNetStats;
        // NetworkStats is used for WiFi only when access is granted and it reports WiFi usage
        // data.
        if (netStatsAccess && networkStatsHelper.hasUsageData(appContext, ConnectivityManager.TYPE_WIFI)) {
          useNetStats = true;
        } else {
          useNetStats = false;
        }
        // Traffic tethered through WiFi is counted as mobile only when neither NetworkStats,
        // TrafficStats nor app-based global usage is in use. The returned array is {rx tethered,
        // tx tethered, rx WiFi-as-mobile, tx WiFi-as-mobile}.
        long[] wifiCounters = updateWifiTraffic(useNetStats,
            !useNetStats && !useTrafficStats && !settings.isUseUbaAsGlobalUsage(), now, lastUpdateTime);
        // With interface reading, mobile counting and app counting all on, per-app USB tethering
        // bytes are added to the tethered entries of the array.
        if (!useTrafficStats && NetInterfaces.isMobileCountingEnabled(appContext)
            && NetInterfaces.isAppCountingEnabled(appContext) && this.appUsage != null) {
          AppUsageManager tracker = this.appUsage;
          long[] ubaDeltas = tracker.getUsbTetheringUsage();
          wifiCounters[0] += ubaDeltas[0];
          wifiCounters[1] += ubaDeltas[1];
        }
        // Mobile runs after WiFi because it consumes the array WiFi produced.
        updateMobileTraffic(netStatsAccess, cause, curState, prevState, wifiCounters, now, lastUpdateTime);
        // The new state is persisted inside the transaction, after counting has used the old one.
        setNetworkState(curState);
        database.setTransactionSuccessful();
      } finally {
        try {
          database.endTransaction();
        } catch (SQLiteException e) {
        }
      }
      // Only the local, roaming and WiFi samplers are fed here, from speeds just computed by the
      // two counting methods.
      getRttMonitor(Usage.NetworkType.LOCAL).addSample(currentMobileUsage.rxLocalSpeed,
          currentMobileUsage.txLocalSpeed, now);
      getRttMonitor(Usage.NetworkType.ROAMING).addSample(currentMobileUsage.rxRoamingSpeed,
          currentMobileUsage.txRoamingSpeed, now);
      getRttMonitor(Usage.NetworkType.WIFI).addSample(currentWifiUsage.rxSpeed, currentWifiUsage.txSpeed, now);
      // lastUpdateTime == -1 <=> first run
      if (this.lastUpdateTime != -1L) {
        lastUpdateInterval = now - this.lastUpdateTime;
      }
      this.lastUpdateTime = now;
      long computeDuration = System.currentTimeMillis() - now;
      if (Log.isLoggable(LTAG, Log.INFO)) {
        Log.i(LTAG, String.format("updateTraffic (cause: %s) completed in %d ms", cause, Long.valueOf(computeDuration)));
      }
      // The array holds references to the live usage objects, so a reused cached result shows
      // whatever they contain at that moment.
      usage = new Object[]{currentMobileUsage, this.usageAggregator.getBilled(), currentWifiUsage};
      // The cache is refilled only after a real update, so a run of reused results all age from
      // the last real one.
      TrafficCache updatedCache = this.cache;
      updatedCache.lastSource = cause;
      updatedCache.lastNetworkState = curState;
      updatedCache.lastPrevState = prevState;
      updatedCache.cachedResult = usage;
      updatedCache.lastUpdateMillis = now;
    }
    return usage;
  }

  /**
   * @param wifiCounters {rx, tx} wifi traffic to count as mobile (tethering),
   *                     then {rx, tx} wifi traffic counted as mobile by setting
   */
  private synchronized void updateMobileTraffic(boolean netStatsAccess, MonitorEvent cause,
                                                ConnectionState curState, ConnectionState prevState,
                                                long[] wifiCounters, long now, long lastUpdateTime) {
    // The counting pass has four steps. It reads mobile counters and moves the baselines, lets
    // NetworkStats day totals override the interface deltas, adds WiMAX and WiFi-derived traffic,
    // then spreads the totals over the local or roaming periods and saves. Every step writes to
    // currentMobileUsage.
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, String.format("updateMobileTraffic called, reason: %s, curNetworkState: %s, prevNetworkState: %s",
          cause, curState, prevState));
    }
    UsageLogger.UsageLogEntry ifLogEntry = null;
    // A CONNECTION coming from NOT_CONNECTED, or from UNDETERMINED while txWraps is 0, increments
    // the four wrap counters and restarts the duration start at now.
    if (cause == MonitorEvent.CONNECTION && (prevState == ConnectionState.NOT_CONNECTED
        || prevState == ConnectionState.UNDETERMINED && currentMobileUsage.txWraps == 0)) {
      currentMobileUsage.rxWraps++;
      currentMobileUsage.txWraps++;
      currentMobileUsage.rxWrapsWimax++;
      currentMobileUsage.txWrapsWimax++;
      currentMobileUsage.startCountingDateWimaxMs = now;
    }
    // Roaming traffic counted as local if requested
    if (curState == ConnectionState.CONNECTED_ROAMING && roamingAsLocal) {
      curState = ConnectionState.CONNECTED_LOCAL;
    }
    if (prevState == ConnectionState.CONNECTED_ROAMING && roamingAsLocal) {
      prevState = ConnectionState.CONNECTED_LOCAL;
    }
    long rxDelta = 0L;
    long txDelta = 0L;
    // If the counting method switched since the previous call, getMobileTraffic has already
    // reloaded the row and set its last counters to these readings, or to -1 when mobile counting
    // is off.
    long[] counters = getMobileTraffic().counters;
    if (counters != null) {
      long rxCounter = counters[0];
      long txCounter = counters[1];
      long rxLastAdjusted = NetInterfaces.adjustCounter(rxCounter, currentMobileUsage.rxLast);
      long txLastAdjusted = NetInterfaces.adjustCounter(txCounter, currentMobileUsage.txLast);
      boolean countingEnabled = NetInterfaces.isMobileCountingEnabled(appContext);
      // Deltas stay 0 when a VPN is considered active and mobile counting is disabled.
      if (!(isVpnActive() && !countingEnabled)) {
        rxDelta = rxCounter - rxLastAdjusted;
        txDelta = txCounter - txLastAdjusted;
      }
      // The interface entry is built now, before baselines move, and is logged later only if
      // NetworkStats deltas were not used.
      if (mobileLog != null) {
        ifLogEntry = UsageLogger.buildEntry(appContext, rxCounter, txCounter, currentMobileUsage.rxLast,
            currentMobileUsage.txLast, rxDelta + txDelta);
      }
      // After a boot, small counters mean they were reset: count them from 0
      boolean smallCounters = pendingReset && rxCounter + txCounter < 256000L;
      boolean counting = NetInterfaces.isMobileCountingEnabled(appContext);
      boolean dropIncrease = false;
      // Baselines only move forward. A reading below the stored last leaves it unchanged unless
      // the drop-increase pattern holds. Example: last 5,000, previous reading 1,000, now 1,800,
      // which is below 5,000 and above 1,000, so last becomes 1,000.
      if (currentMobileUsage.rxLast != -1L) {
        if (rxCounter < currentMobileUsage.rxLast) {
          if (lastRxCounter != -1L && counting && rxCounter > lastRxCounter) {
            currentMobileUsage.rxLast = lastRxCounter;
            dropIncrease = true;
          }
        } else {
          currentMobileUsage.rxLast = rxCounter;
        }
      } else if (counting) {
        currentMobileUsage.rxLast = smallCounters ? 0L : rxCounter;
      }
      if (currentMobileUsage.txLast != -1L) {
        if (txCounter < currentMobileUsage.txLast) {
          if (lastTxCounter != -1L && counting && txCounter > lastTxCounter) {
            currentMobileUsage.txLast = lastTxCounter;
            dropIncrease = true;
          }
        } else {
          currentMobileUsage.txLast = txCounter;
        }
      } else if (counting) {
        currentMobileUsage.txLast = smallCounters ? 0L : txCounter;
      }
      // Raw readings are remembered only while counting, so the drop-increase rule compares
      // counting-time readings.
      if (counting) {
        lastRxCounter = rxCounter;
        lastTxCounter = txCounter;
      }
      if (dropIncrease && Log.isLoggable(LTAG, Log.WARN)) {
        Log.w(LTAG, "Mobile counters DROP-INCREASE pattern detected - resuming counting from there.");
      }
      // pendingReset clears once both baselines are known, which limits the small-counter rule to
      // the first reading after a boot.
      if (pendingReset && currentMobileUsage.rxLast != -1L && currentMobileUsage.txLast != -1L) {
        pendingReset = false;
      }
    } else {
      if (mobileLog != null) {
        // -2 marks that no counters could be read.
        mobileLog.logUsage(appContext, -2L, -2L, currentMobileUsage.rxLast, currentMobileUsage.txLast, 0L);
      }
    }
    long dayStart;
    long dayEnd;
    String subscriberId;
    long rxNs;
    long txNs;
    boolean netStatsDeltas;
    UsageLogger.UsageLogEntry nsLogEntry;
    // The NetworkStats window runs from the start of today to now. Deltas become the growth of the
    // day total, with negative growth giving 0. Example: stored 40,000, now 52,000 gives a delta
    // of 12,000. A first read (stored -1) only records the totals and keeps the interface deltas.
    if (netStatsAccess && networkStatsHelper.hasUsageData(appContext, ConnectivityManager.TYPE_MOBILE)) {
      dayStart = Util2.truncateToDay(now);
      dayEnd = Math.min(now, Util2.getNextDayStart(dayStart));
      subscriberId = networkStatsHelper.getImsi();
      long[] nsCounters = networkStatsHelper.querySummaryBytes(ConnectivityManager.TYPE_MOBILE, subscriberId, dayStart, dayEnd);
      if (nsCounters != null) {
        rxNs = nsCounters[0];
        txNs = nsCounters[1];
        if (currentMobileUsage.rxNsDay != -1L) {
          if (rxNs - currentMobileUsage.rxNsDay > 0L) {
            rxDelta = rxNs - currentMobileUsage.rxNsDay;
          } else {
            rxDelta = 0L;
          }
          if (txNs - currentMobileUsage.txNsDay > 0L) {
            txDelta = txNs - currentMobileUsage.txNsDay;
          } else {
            txDelta = 0L;
          }
          assert rxDelta >= 0L && txDelta >= 0L;
          netStatsDeltas = true;
          if (mobileLog != null) {
            nsLogEntry = UsageLogger.buildEntry(appContext, rxNs, txNs, currentMobileUsage.rxNsDay,
                currentMobileUsage.txNsDay, rxDelta + txDelta);
          } else {
            nsLogEntry = null;
          }
        } else {
          netStatsDeltas = false;
          nsLogEntry = null;
        }
        currentMobileUsage.rxNsDay = rxNs;
        currentMobileUsage.txNsDay = txNs;
      } else {
        if (mobileLog != null) {
          mobileLog.logLine(appContext, "NetworkStats method call failure!");
        }
        Log.e(LTAG, String.format("Mobile deltas (NEW method, interval=%d ms): NetworkStats error",
            Long.valueOf(now - lastUpdateTime)));
        rxNs = 0L;
        netStatsDeltas = false;
        nsLogEntry = null;
        txNs = 0L;
      }
    } else {
      // Without access the stored day totals drop to -1, so the next successful query only records
      // a starting point.
      if (currentMobileUsage.rxNsDay != -1L) {
        currentMobileUsage.rxNsDay = currentMobileUsage.txNsDay = -1L;
      }
      netStatsDeltas = false;
      dayEnd = 0L;
      dayStart = 0L;
      subscriberId = null;
      rxNs = 0L;
      nsLogEntry = null;
      txNs = 0L;
    }
    long rxWimaxDelta = 0L;
    long txNsWimax = 0L;
    long txWimaxDelta;
    long rxNsWimax;
    // WiMAX is counted only when the network exists and the setting is on. Its interface deltas
    // honour the same VPN gate as mobile, and its last counters are stored whatever the delta was.
    // NetworkStats overrides both deltas only when the previous WiMAX day total is known.
    if (wimaxConnected && wimaxEnabled) {
      long[] wimaxCounters = getWimaxCounters(appContext);
      if (wimaxCounters != null) {
        long rxWimaxCounter = wimaxCounters[0];
        long txWimaxCounter = wimaxCounters[1];
        long rxWimaxLastAdjusted = NetInterfaces.adjustCounter(rxWimaxCounter, currentMobileUsage.rxLastWimax);
        long txWimaxLastAdjusted = NetInterfaces.adjustCounter(txWimaxCounter, currentMobileUsage.txLastWimax);
        // A warning is logged whenever adjustCounter returned a value other than the stored last
        // counter.
        if (rxWimaxLastAdjusted != currentMobileUsage.rxLastWimax
            || txWimaxLastAdjusted != currentMobileUsage.txLastWimax) {
          Log.w(LTAG,
              "updateMobileTraffic: had to adjust rxLastWimax and/or txLastWimax (WIMAX interface restarted?)");
        }
        long rxWimax;
        long txWimaxIfDelta = 0L;
        if (!(isVpnActive() && !NetInterfaces.isWimaxCountingEnabled(appContext))) {
          rxWimax = rxWimaxCounter - rxWimaxLastAdjusted;
          txWimaxIfDelta = txWimaxCounter - txWimaxLastAdjusted;
        } else {
          // The tx interface delta keeps its initial 0 on this path.
          rxWimax = 0L;
        }
        currentMobileUsage.rxLastWimax = rxWimaxCounter;
        currentMobileUsage.txLastWimax = txWimaxCounter;
        if (networkStatsHelper != null
            && networkStatsHelper.hasUsageData(appContext, ConnectivityManager.TYPE_WIMAX)) {
          long[] nsWimaxCounters = networkStatsHelper.querySummaryBytes(ConnectivityManager.TYPE_WIMAX, subscriberId,
              dayStart, dayEnd);
          if (nsWimaxCounters != null) {
            rxNsWimax = nsWimaxCounters[0];
            txNsWimax = nsWimaxCounters[1];
            if (currentMobileUsage.rxNsDayWimax != -1L) {
              rxWimax = Math.max(0L, rxNsWimax - currentMobileUsage.rxNsDayWimax);
              txWimaxDelta = Math.max(0L, txNsWimax - currentMobileUsage.txNsDayWimax);
              assert rxWimax >= 0L && txWimaxDelta >= 0L;
            } else {
              // First WiMAX query of the day: the tx interface delta is kept, while rx keeps the
              // interface value computed above.
              txWimaxDelta = txWimaxIfDelta;
            }
            currentMobileUsage.rxNsDayWimax = rxNsWimax;
            currentMobileUsage.txNsDayWimax = txNsWimax;
          } else {
            txNsWimax = 0L;
            rxNsWimax = 0L;
            txWimaxDelta = txWimaxIfDelta;
          }
          rxWimaxDelta = rxWimax;
        } else {
          // Without WiMAX NetworkStats data, the stored WiMAX day totals drop to -1 and the
          // interface deltas are used.
          if (currentMobileUsage.rxNsDayWimax != -1L) {
            currentMobileUsage.rxNsDayWimax = currentMobileUsage.txNsDayWimax = -1L;
          }
          rxNsWimax = 0L;
          txWimaxDelta = txWimaxIfDelta;
          rxWimaxDelta = rxWimax;
        }
      } else {
        rxNsWimax = 0L;
        txWimaxDelta = 0L;
      }
    } else {
      rxNsWimax = 0L;
      txWimaxDelta = 0L;
    }
    // Sum of the mobile deltas after any NetworkStats override, compared below with the
    // WiFi-derived traffic.
    long interfaceTotal = rxDelta + txDelta;
    long rxWifiTotal;
    long txWifiTotal;
    // Without NetworkStats access the comparison amount also includes tethered traffic; with
    // access it includes only WiFi counted as mobile.
    if (!netStatsAccess) {
      rxWifiTotal = wifiCounters[2] + wifiCounters[0];
      txWifiTotal = wifiCounters[1] + wifiCounters[3];
    } else {
      rxWifiTotal = wifiCounters[2];
      txWifiTotal = wifiCounters[3];
    }
    long rxTotal;
    long txTotal;
    // When NetworkStats deltas are absent and the mobile deltas fall under 90% of that amount, the
    // tethered entries are added; otherwise the WiFi-as-mobile entries are. Example: deltas 800
    // against 1,000 gives 800 < 900, so tethered bytes are added.
    if (!netStatsDeltas && interfaceTotal < (txWifiTotal + rxWifiTotal) * 0.9
        && NetInterfaces.isMobileCountingEnabled(appContext)) {
      rxTotal = rxWimaxDelta + (wifiCounters[0] + rxDelta);
      txTotal = wifiCounters[1] + txDelta + txWimaxDelta;
    } else {
      rxTotal = rxWimaxDelta + (wifiCounters[2] + rxDelta);
      txTotal = wifiCounters[3] + txDelta + txWimaxDelta;
    }
    boolean noDayAdjust = getFlag("nsDoNotAdjustMobileDayCounter");
    // Make the day counters match the NetworkStats day totals
    if (netStatsDeltas && !noDayAdjust) {
      if (rxTotal > 0L) {
        long missing = rxNs + rxNsWimax - (currentMobileUsage.rxDay + currentMobileUsage.rxRoamingDay + rxTotal);
        if (missing > 0L) {
          rxTotal += missing;
        }
      }
      if (txTotal > 0L) {
        long missing = txNs + txNsWimax - (currentMobileUsage.txDay + currentMobileUsage.txRoamingDay + txTotal);
        if (missing > 0L) {
          txTotal += missing;
        }
      }
    }
    // When app usage is the global usage, updateUsages runs here and its countable result replaces
    // the totals; in that case the later call in the save transaction is skipped, so it runs once
    // per pass.
    boolean ubaAsGlobal = settings.isUseUbaAsGlobalUsage();
    if (ubaAsGlobal && appUsage != null) {
      new TrafficTotals(0L, 0L, cause, curState, prevState);
      AppUsageRecord result = appUsage.updateUsages(prevState, curState);
      if (Usage.isCountable(result.usageType)) {
        rxTotal = result.mobileBytes;
        txTotal = result.wifiBytes;
        if (Log.isLoggable(LTAG, Log.VERBOSE)) {
          Log.v(LTAG, String.format(
              "updateMobileTraffic: using sum of mobile app usages as global usage: rxDelta (%d) + txDelta (%d) = %d",
              Long.valueOf(rxTotal), Long.valueOf(txTotal), Long.valueOf(rxTotal + txTotal)));
        }
      }
    }
    // Duration since the stored start, or 0 when that start is unset (0 or below) or in the
    // future. Example: start 10,000, now 13,000 gives 3,000.
    long lastDurationUpdate = currentMobileUsage.startCountingDateWimaxMs;
    long duration = now - (lastDurationUpdate <= 0L || lastDurationUpdate > now ? now : lastDurationUpdate);
    boolean local;
    if (curState != ConnectionState.CONNECTED_LOCAL && prevState != ConnectionState.CONNECTED_LOCAL) {
      local = false;
    } else {
      local = true;
    }
    // Traffic goes to roaming totals only when neither state is local, one of them is roaming, and
    // the state is connected or nothing was counted. Local totals take everything where a state is
    // local, or where traffic came while not connected. With no local or roaming state and zero
    // traffic, nothing is added.
    if (!local && (isConnectedState(curState) || rxTotal <= 0L && txTotal <= 0L)) {
      if (curState == ConnectionState.CONNECTED_ROAMING || prevState == ConnectionState.CONNECTED_ROAMING) {
        currentMobileUsage.rxRoamingPlan += rxTotal;
        currentMobileUsage.rxRoamingDay += rxTotal;
        currentMobileUsage.rxRoamingWeek += rxTotal;
        currentMobileUsage.rxRoamingMonth += rxTotal;
        currentMobileUsage.txRoamingPlan += txTotal;
        currentMobileUsage.txRoamingDay += txTotal;
        currentMobileUsage.txRoamingWeek += txTotal;
        currentMobileUsage.txRoamingMonth += txTotal;
        currentMobileUsage.rxLastWeekStart += duration;
        currentMobileUsage.txLastWeekStart += duration;
        currentMobileUsage.rxLastMonthStart += duration;
        currentMobileUsage.txLastMonthStart += duration;
        currentMobileUsage.rxRoamingSample += rxTotal;
        currentMobileUsage.txRoamingSample += txTotal;
      }
    } else {
      // The duration fields below are updated only when a state is local, not for traffic counted
      // while disconnected.
      currentMobileUsage.rxPlan += rxTotal;
      currentMobileUsage.rxDay += rxTotal;
      currentMobileUsage.rxWeek += rxTotal;
      currentMobileUsage.rxMonth += rxTotal;
      currentMobileUsage.txPlan += txTotal;
      currentMobileUsage.txDay += txTotal;
      currentMobileUsage.txWeek += txTotal;
      currentMobileUsage.txMonth += txTotal;
      if (local) {
        currentMobileUsage.rxLastPlanStart += duration;
        currentMobileUsage.txLastPlanStart += duration;
        currentMobileUsage.rxLastDayStart += duration;
        currentMobileUsage.txLastDayStart += duration;
      }
      currentMobileUsage.rxLocalSample += rxTotal;
      currentMobileUsage.txLocalSample += txTotal;
    }
    // Moving the start to now limits the next duration to the new interval.
    currentMobileUsage.startCountingDateWimaxMs = now;
    currentMobileUsage.lastUpdatedMs = now;
    // With neither NetworkStats access nor counters, speeds and samples are zeroed and the speed
    // clock restarts.
    if (!netStatsAccess && counters == null) {
      RawUsage usage = currentMobileUsage;
      usage.txRoamingSample = 0L;
      usage.rxRoamingSample = 0L;
      usage.txLocalSample = 0L;
      usage.rxLocalSample = 0L;
      usage.txRoamingSpeed = 0L;
      usage.rxRoamingSpeed = 0L;
      usage.txLocalSpeed = 0L;
      usage.rxLocalSpeed = 0L;
      usage.lastSpeedMs = now;
    } else {
      // Speeds are bytes per second over at least 500 ms. Example: 30,000 bytes over 1,500 ms
      // gives 20,000. Shorter gaps keep the samples accumulating for the next pass.
      long elapsed = now - currentMobileUsage.lastSpeedMs;
      if (elapsed >= 500L) {
        currentMobileUsage.rxLocalSpeed = currentMobileUsage.rxLocalSample * 1000L / elapsed;
        currentMobileUsage.txLocalSpeed = currentMobileUsage.txLocalSample * 1000L / elapsed;
        currentMobileUsage.rxRoamingSpeed = currentMobileUsage.rxRoamingSample * 1000L / elapsed;
        currentMobileUsage.txRoamingSpeed = currentMobileUsage.txRoamingSample * 1000L / elapsed;
        currentMobileUsage.lastSpeedMs = now;
        currentMobileUsage.rxLocalSample = currentMobileUsage.txLocalSample = currentMobileUsage.rxRoamingSample =
            currentMobileUsage.txRoamingSample = 0L;
      }
    }
    // The NetworkStats entry is logged when its deltas were used, otherwise the interface entry.
    if (mobileLog != null) {
      if (!netStatsDeltas) {
        nsLogEntry = ifLogEntry;
      }
      if (nsLogEntry != null) {
        mobileLog.logEntry(appContext, nsLogEntry);
      }
    }
    // Nested inside the caller's transaction. The row is saved only when something was counted,
    // but billing gets the totals, zeros included, on every pass.
    database.beginTransaction();
    try {
      if (rxTotal > 0L || txTotal > 0L) {
        saveMobileUsage();
      }
      TrafficTotals update = new TrafficTotals(rxTotal, txTotal, cause, curState, prevState);
      if (!ubaAsGlobal && appUsage != null) {
        appUsage.updateUsages(prevState, curState);
      }
      usageAggregator.onUsageUpdate(update, currentMobileUsage);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * INITIAL counts as active. CONNECTED counts as inactive. DISCONNECTED counts as active only
   * when a VPN interface name is found; otherwise it falls through to inactive.
   */
  private boolean isVpnActive() {
    boolean active = true;
    switch (vpnState) {
      case VpnState.INITIAL:
        break;
      case VpnState.CONNECTED:
        active = false;
        break;
      case VpnState.DISCONNECTED: {
        String vpnIfName = NetInterfaces.getVpnInterface(appContext);
        if (vpnIfName != null) {
          if (Log.isLoggable(LTAG, Log.DEBUG)) {
            Log.d(LTAG, String.format("VPN is active (%s)", vpnIfName));
          }
          break;
        }
      }
      // falls through when no VPN interface
      default:
        active = false;
        break;
    }
    return active;
  }

  /**
   * @return {rx, tx} wifi traffic to count as mobile (tethering),
   *         then {rx, tx} wifi traffic counted as mobile by setting
   */
  private synchronized long[] updateWifiTraffic(boolean useNetStats, boolean countWifiAsMobile, long now,
                                                long lastUpdateTime) {
    // Computes WiFi deltas from interface counters, or from NetworkStats day totals when
    // requested. It turns tethered WiFi traffic into mobile traffic when asked, adds the remainder
    // to the WiFi totals or hands it to mobile, updates speeds and saves.
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "updateWifiTraffic called");
    }
    long rxDelta = 0L;
    long txDelta = 0L;
    boolean netStatsDeltas = false;
    long[] counters = getWifiCounters(appContext);
    long rxCounter;
    long txCounter;
    // If no interface counters can be read without NetworkStats, speeds and samples reset, day
    // totals drop to -1 and zeros are returned with nothing saved. With NetworkStats the pass
    // continues using readings of 0.
    if (counters == null) {
      if (Log.isLoggable(LTAG, Log.DEBUG)) {
        Log.d(LTAG, "updateWifiTraffic: Unable to read from interface (absent?) => assume previous traffic unchanged.");
      }
      if (!useNetStats) {
        WifiUsage usage = this.currentWifiUsage;
        usage.txSample = 0L;
        usage.rxSample = 0L;
        usage.txSpeed = 0L;
        usage.rxSpeed = 0L;
        usage.lastSpeedMs = now;
        this.currentWifiUsage.rxNsDay = this.currentWifiUsage.txNsDay = -1L;
        return new long[]{0L, 0L, 0L, 0L};
      }
      txCounter = 0L;
      rxCounter = 0L;
    } else {
      rxCounter = counters[0];
      txCounter = counters[1];
      // Interface deltas are computed first and stay in use when NetworkStats is off or its query
      // fails.
      long rxLastAdjusted = NetInterfaces.adjustCounter(rxCounter, this.currentWifiUsage.rxLast);
      long txLastAdjusted = NetInterfaces.adjustCounter(txCounter, this.currentWifiUsage.txLast);
      if (rxLastAdjusted != this.currentWifiUsage.rxLast || txLastAdjusted != this.currentWifiUsage.txLast) {
        Log.w(LTAG, "updateWifiTraffic: had to adjust rxLastWifi and/or txLastWifi (Wifi interface restarted?)");
      }
      rxDelta = rxCounter - rxLastAdjusted;
      txDelta = txCounter - txLastAdjusted;
    }
    String tetheringIfName = NetInterfaces.getTetheringInterface(appContext);
    boolean tethering = tetheringIfName != null;
    long rxAsMobile;
    long txAsMobile;
    UsageLogger.UsageLogEntry nsLogEntry;
    UsageLogger.UsageLogEntry ifLogEntry;
    // Deltas become the growth of the day total since the stored value, as for mobile. With the
    // three conditions met, a positive delta is raised so that rxDay plus the delta reaches the
    // day total. Example: rxNs 200,000, rxDay 150,000, delta 20,000 gives missing 30,000 and a
    // delta of 50,000.
    if (useNetStats) {
      long dayStart = Util2.truncateToDay(now);
      long dayEnd = Math.min(now, Util2.getNextDayStart(now));
      long[] nsCounters = networkStatsHelper.querySummaryBytes(ConnectivityManager.TYPE_WIFI, null, dayStart, dayEnd);
      if (nsCounters != null) {
        long rxNs = nsCounters[0];
        long txNs = nsCounters[1];
        if (this.currentWifiUsage.rxNsDay != -1L) {
          if (rxNs - this.currentWifiUsage.rxNsDay > 0L) {
            rxDelta = rxNs - this.currentWifiUsage.rxNsDay;
          } else {
            rxDelta = 0L;
          }
          if (txNs - this.currentWifiUsage.txNsDay > 0L) {
            txDelta = txNs - this.currentWifiUsage.txNsDay;
          } else {
            txDelta = 0L;
          }
          assert rxDelta >= 0L && txDelta >= 0L;
          netStatsDeltas = true;
          nsLogEntry = wifiLog != null ? UsageLogger.buildEntry(appContext, rxNs, txNs, this.currentWifiUsage.rxNsDay,
              this.currentWifiUsage.txNsDay, rxDelta + txDelta) : null;
          // Make the day counters match the NetworkStats day totals
          if (!getFlag("nsDoNotAdjustWifiDayCounter") && !settings.isWifiDayAdjustDisabled()
              && !settings.isWifiCountedAsMobile()) {
            if (rxDelta > 0L) {
              long missing = rxNs - (this.currentWifiUsage.rxDay + rxDelta);
              if (missing > 0L) {
                rxDelta += missing;
              }
            }
            if (txDelta > 0L) {
              long missing = txNs - (this.currentWifiUsage.txDay + txDelta);
              if (missing > 0L) {
                txDelta = missing + txDelta;
              }
            }
          }
        } else {
          netStatsDeltas = false;
          nsLogEntry = null;
        }
        this.currentWifiUsage.rxNsDay = rxNs;
        this.currentWifiUsage.txNsDay = txNs;
        // On the NetworkStats path nothing is handed over as tethered traffic.
        txAsMobile = 0L;
        rxAsMobile = 0L;
        ifLogEntry = null;
      } else {
        if (wifiLog != null) {
          wifiLog.logLine(appContext, "NetworkStats method call failure!");
        }
        // On a failed query the interface deltas stay in place and nothing is returned as
        // tethered.
        Log.e(LTAG, String.format("Wifi deltas (NEW method, interval=%d ms): NetworkStats error",
            Long.valueOf(now - lastUpdateTime)));
        rxAsMobile = 0L;
        txAsMobile = 0L;
        ifLogEntry = null;
        nsLogEntry = null;
      }
    } else {
      // When the tethering interface is the WiFi interface and tethered traffic is wanted,
      // directions swap: WiFi tx becomes mobile rx. Example: WiFi rx 3,000, tx 9,000 gives mobile
      // rx 9,000 and tx 3,000. While any tethering interface exists, WiFi deltas are zeroed.
      if (this.currentWifiUsage.rxNsDay != -1L) {
        this.currentWifiUsage.rxNsDay = this.currentWifiUsage.txNsDay = -1L;
      }
      if (tethering) {
        if (tetheringIfName.equals(NetInterfaces.getWifiInterface(appContext)) && countWifiAsMobile) {
          // Tethered traffic: what wifi sends was received from mobile and conversely
          if (txDelta > 0L) {
            rxAsMobile = txDelta;
          } else {
            rxAsMobile = 0L;
          }
          if (rxDelta > 0L) {
            txAsMobile = rxDelta;
          } else {
            txAsMobile = 0L;
          }
        } else {
          if (Log.isLoggable(LTAG, Log.VERBOSE)) {
            Log.v(LTAG, "updateWifiTraffic: Wifi tethering on specific interface or don't count wifi as mobile => ignore Wifi usage");
          }
          txAsMobile = 0L;
          rxAsMobile = 0L;
        }
        txDelta = 0L;
        rxDelta = 0L;
      } else {
        rxAsMobile = 0L;
        txAsMobile = 0L;
      }
      if (wifiLog != null) {
        ifLogEntry = UsageLogger.buildEntry(appContext, rxCounter, txCounter, this.currentWifiUsage.rxLast,
            this.currentWifiUsage.txLast, rxDelta + txDelta);
        nsLogEntry = null;
      } else {
        ifLogEntry = null;
        nsLogEntry = null;
      }
    }
    // NetInterfaces may veto WiFi counting altogether; the deltas are zeroed after the tethering
    // split, so tethered amounts are unaffected.
    if (NetInterfaces.shouldIgnoreWifiUsage(appContext, settings)) {
      txDelta = 0L;
      rxDelta = 0L;
    }
    long txWifiAsMobile;
    long rxWifiAsMobile;
    // With WiFi counted as mobile, positive deltas are returned in slots 2 and 3 instead of being
    // added to the WiFi totals; negative deltas are dropped either way.
    if (settings.isWifiCountedAsMobile()) {
      if (rxDelta > 0L) {
        rxWifiAsMobile = rxDelta;
      } else {
        rxWifiAsMobile = 0L;
      }
      if (txDelta > 0L) {
        txWifiAsMobile = txDelta;
      } else {
        txWifiAsMobile = 0L;
      }
    } else {
      if (rxDelta > 0L) {
        this.currentWifiUsage.rxPlan += rxDelta;
        this.currentWifiUsage.rxDay += rxDelta;
        this.currentWifiUsage.rxWeek += rxDelta;
        this.currentWifiUsage.rxMonth += rxDelta;
        this.currentWifiUsage.rxSample += rxDelta;
      }
      if (txDelta > 0L) {
        this.currentWifiUsage.txPlan += txDelta;
        this.currentWifiUsage.txDay += txDelta;
        this.currentWifiUsage.txWeek += txDelta;
        this.currentWifiUsage.txMonth += txDelta;
        this.currentWifiUsage.txSample += txDelta;
      }
      txWifiAsMobile = 0L;
      rxWifiAsMobile = 0L;
    }
    if (wifiLog != null) {
      wifiLog.logUsage(appContext, rxCounter, txCounter, this.currentWifiUsage.rxLast, this.currentWifiUsage.txLast,
          rxDelta + txDelta);
    }
    // Baselines take the raw readings, which are 0 when the interface was absent and NetworkStats
    // was used.
    this.currentWifiUsage.rxLast = rxCounter;
    this.currentWifiUsage.txLast = txCounter;
    // Same speed rule as mobile: bytes times 1000 over elapsed milliseconds, recomputed only after
    // at least 500 ms.
    long elapsed = now - this.currentWifiUsage.lastSpeedMs;
    if (elapsed >= 500L) {
      this.currentWifiUsage.rxSpeed = this.currentWifiUsage.rxSample * 1000L / elapsed;
      this.currentWifiUsage.txSpeed = this.currentWifiUsage.txSample * 1000L / elapsed;
      this.currentWifiUsage.lastSpeedMs = now;
      this.currentWifiUsage.rxSample = this.currentWifiUsage.txSample = 0L;
    }
    this.currentWifiUsage.lastUpdatedMs = now;
    if (wifiLog != null) {
      if (netStatsDeltas) {
        ifLogEntry = nsLogEntry;
      }
      if (ifLogEntry != null) {
        wifiLog.logEntry(appContext, ifLogEntry);
      }
    }
    // Unlike the mobile pass, the WiFi row is saved on every pass that reaches this point.
    saveWifiUsage();
    // Slots 0 and 1 are tethered rx and tx, slots 2 and 3 are WiFi traffic counted as mobile.
    return new long[]{rxAsMobile, txAsMobile, rxWifiAsMobile, txWifiAsMobile};
  }

  public static String describeLog() {
    // Null only when the mobile logger is missing.
    return mobileLog == null ? null : mobileLog.getRecentLines();
  }

  public final synchronized TrafficSnapshot getMobileTraffic() {
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "Getting traffic info for mobile interface");
    }
    // Counters are read with the current counting decision and compared with the decision of the
    // previous call.
    boolean useTrafficStats = shouldCountMobile(appContext);
    long[] counters = readMobileCounters(appContext, useTrafficStats);
    boolean changed;
    if (lastMobileInterfaceUp != null && useTrafficStats != lastMobileInterfaceUp.booleanValue()) {
      changed = true;
    } else {
      changed = false;
    }
    // Counting method changed: restart from the current counters
    if (changed) {
      // On a switch the row is reloaded and its baselines are set to these readings, or to -1 when
      // mobile counting is off, so the old and new sources' counts are never subtracted from each
      // other.
      applyTraffic(NetInterfaces.isMobileCountingEnabled(appContext) ? counters : null, false, false);
    }
    lastMobileInterfaceUp = useTrafficStats;
    return new TrafficSnapshot(counters, changed);
  }

  /**
   * Returns null on any failure: reflective call error, UNSUPPORTED value, unknown interface name,
   * unreadable interface counters, or readings rejected by validCounters.
   */
  private static long[] readMobileCounters(Context ctx, boolean useTrafficStats) {
    long rx;
    long tx;
    if (useTrafficStats) {
      try {
        rx = (Long) ReflectiveDispatcher.invokeReflective(getMobileRxBytesMethod, null, new Object[0]);
        assert getMobileTxBytesMethod != null;
        tx = (Long) ReflectiveDispatcher.invokeReflective(getMobileTxBytesMethod, null, new Object[0]);
      } catch (Exception e) {
        Log.e(LTAG, String.format("Can't invoke TrafficStats methods: %s", e));
        return null;
      }
      // Either direction reporting UNSUPPORTED rejects the pair.
      if (rx == unsupportedValue || tx == unsupportedValue) {
        Log.e(LTAG, "TrafficStats methods return UNSUPPORTED");
        return null;
      }
    } else {
      String ifName = NetInterfaces.getMobileInterface(ctx);
      if (ifName == null) {
        return null;
      }
      long[] ifCounters = NetInterfaces.readInterfaceCounters(ifName);
      if (ifCounters == null) {
        return null;
      }
      rx = ifCounters[0];
      tx = ifCounters[1];
    }
    return validCounters(rx, tx);
  }

  /** @return {rx, tx}, or null when both are zero or one is negative */
  private static long[] validCounters(long rx, long tx) {
    // Examples: (0, 0) gives null, (5, 0) gives {5, 0}, (-1, 3) gives null.
    return rx == 0L && tx == 0L || rx < 0L || tx < 0L ? null : new long[]{rx, tx};
  }

  private static long[] validCounters(long[] counters) {
    // A null array passes through as null.
    return counters != null ? validCounters(counters[0], counters[1]) : null;
  }

  /**
   * Re-runs the lookup and probe and reloads interface names. It does not clear the cached
   * counting decision, which stays until a settings change or a mobile sample clears it.
   */
  public static void reloadTrafficStatsMethods() {
    loadTrafficStatsMethods();
    NetInterfaces.reloadInterfaces();
  }

  /**
   * Static synchronized, so it takes the class lock, not the instance lock. It returns null when
   * no WiFi interface is named or the readings are invalid.
   */
  public static synchronized long[] getWifiCounters(Context ctx) {
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "Getting traffic numbers for Wifi interface");
    }
    String ifName = NetInterfaces.getWifiInterface(ctx);
    return ifName == null ? null : validCounters(NetInterfaces.readInterfaceCounters(ifName));
  }

  /**
   * Same contract as getWifiCounters, for the WiMAX interface.
   */
  public static synchronized long[] getWimaxCounters(Context ctx) {
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "Getting traffic numbers for WiMAX interface");
    }
    String ifName = NetInterfaces.getWimaxInterface(ctx);
    return ifName == null ? null : validCounters(NetInterfaces.readInterfaceCounters(ifName));
  }

  public final ConnectionState getMobileNetworkState() {
    // Uses the instance's current WiMAX option.
    return detectNetworkState(appContext, wimaxEnabled);
  }

  /**
   * With no active network the state is NOT_CONNECTED, except on the emulator device with an
   * emulated mobile connection, which gives CONNECTED_ROAMING. A connected mobile type, or WiMAX
   * when enabled, gives roaming or local by isRoaming. WiFi, other types or a disconnected network
   * give NOT_CONNECTED.
   */
  private static ConnectionState detectNetworkState(Context ctx, boolean wimaxEnabled) {
    NetworkInfo activeNetworkInfo = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
        .getActiveNetworkInfo();
    ConnectionState state = ConnectionState.NOT_CONNECTED;
    if (activeNetworkInfo == null) {
      if (DeviceManager.getInstance().device instanceof AndroidEmulatorDevice && NetInterfaces.hasEmulatedMobileConnection(ctx)) {
        state = ConnectionState.CONNECTED_ROAMING;
      }
    } else if (activeNetworkInfo.isConnected()) {
      int type = activeNetworkInfo.getType();
      if (NetInterfaces.isMobileType(type) || type == ConnectivityManager.TYPE_WIMAX && wimaxEnabled) {
        if (activeNetworkInfo.isRoaming()) {
          state = ConnectionState.CONNECTED_ROAMING;
        } else {
          state = ConnectionState.CONNECTED_LOCAL;
        }
      }
    }
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, String.format("getMobileNetworkState -> %s (active network=%s)", state,
          activeNetworkInfo != null ? activeNetworkInfo.getTypeName() : "null"));
    }
    return state;
  }

  /**
   * Writes storage only when the state actually changes.
   */
  private synchronized void setNetworkState(ConnectionState newState) {
    if (newState != lastNetworkState) {
      SettingsManager settings = this.settings;
      lastNetworkState = newState;
      settings.settingsStore.put(-2L, "lastKnownNetworkState", newState.ordinal());
    }
  }

  public static boolean isMobileConnected(Context ctx, boolean wimaxEnabled) {
    // Detects the state afresh each call; nothing is cached.
    return isConnectedState(detectNetworkState(ctx, wimaxEnabled));
  }

  public static boolean isConnectedState(ConnectionState state) {
    // UNDETERMINED and NOT_CONNECTED both count as not connected.
    return state == ConnectionState.CONNECTED_ROAMING || state == ConnectionState.CONNECTED_LOCAL;
  }

  public static boolean isRoamingState(ConnectionState state) {
    return state == ConnectionState.CONNECTED_ROAMING;
  }

  public final void setLocalPlanStart(long timestampMs) {
    // Changes the in-memory row only; it reaches storage on the next save.
    currentMobileUsage.startCountingDateMs = timestampMs;
  }

  public final void setRoamingPlanStart(long timestampMs) {
    currentMobileUsage.roamingStartCountingDateMs = timestampMs;
  }

  /**
   * The day before is computed from Util2.truncateToDay in the start's time zone, moved back one
   * day. Billing is reapplied only when the store places the current row in the period and billing
   * rules exist.
   */
  public final synchronized void reassignPlanCounters(Usage.NetworkType type, Calendar periodStart,
                                                      Calendar periodEnd) {
    Calendar dayBefore = Util2.truncateToDay(periodStart.getTimeZone());
    dayBefore.add(Calendar.DATE, -1);
    Util2.truncateToDay(periodEnd.getTimeZone()).add(Calendar.DATE, -1);
    if (mobileUsageStore.isInPeriod(type, currentMobileUsage, dayBefore, periodStart, periodEnd)
        && this.usageAggregator != null) {
      BillingRules rules = this.usageAggregator;
      rules.applyBilling(type, dayBefore, periodStart, periodEnd);
    }
  }

  public final synchronized void resetLocalPlan() {
    // Checked first so a new SIM's row is reloaded before anything is zeroed.
    checkSimChanged();
    currentMobileUsage.rxPlan = currentMobileUsage.txPlan = currentMobileUsage.rxLastPlanStart = 0L;
    // Set to 1 when the last known state is connected, else 0.
    currentMobileUsage.rxWraps = currentStateCode();
    currentMobileUsage.startCountingDateMs = System.currentTimeMillis();
    if (this.usageAggregator != null) {
      // The billed plan totals and costs are cleared alongside the raw ones; nothing is saved in
      // this method.
      BilledUsage billed = this.usageAggregator.getBilled();
      billed.rxPlan = billed.txPlan = 0L;
      billed.rxPlanCost = billed.txPlanCost = 0.0;
    }
    if (appUsage != null) {
      appUsage.resetPlanLocalUsage(false);
    }
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "-> Plan local usage reset.");
    }
  }

  public final synchronized void resetRoamingPlan() {
    // Same pattern as the local plan reset, on the roaming fields and the roaming billed totals.
    checkSimChanged();
    currentMobileUsage.rxRoamingPlan = currentMobileUsage.txRoamingPlan = currentMobileUsage.rxLastWeekStart = 0L;
    currentMobileUsage.roamingStartCountingDateMs = System.currentTimeMillis();
    if (this.usageAggregator != null) {
      BilledUsage billed = this.usageAggregator.getBilled();
      billed.rxRoamingPlan = billed.txRoamingPlan = 0L;
      billed.rxRoamingPlanCost = billed.txRoamingPlanCost = 0.0;
    }
    if (appUsage != null) {
      appUsage.resetPlanRoamingUsage(false);
    }
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "-> Plan roaming usage reset.");
    }
  }

  public final synchronized void resetWifiPlan() {
    // WiFi has no billed part, so only the raw plan totals and the per-app WiFi plan are cleared.
    checkSimChanged();
    this.currentWifiUsage.rxPlan = this.currentWifiUsage.txPlan = 0L;
    if (appUsage != null) {
      appUsage.resetPlanWifiUsage(false);
    }
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "-> Plan wifi usage reset.");
    }
  }

  /**
   * The start is the later of the quota start and the store's calendar for this SIM. On success
   * the rows reload, and a zero assignment also zeroes roaming when roamingAsLocal and clears the
   * per-app periods covered. The flag is set even on failure, which stops later NetworkStats day
   * adjustments.
   */
  public final synchronized boolean assignLocalPlanCounters(long rxValue, long txValue) {
    long simCardId = SimCardHelper2.getImsi(appContext);
    TimeZone tz = settings.getPlanTimeZoneAt(simCardId);
    Calendar startCal = latestOf(settings.getQuotaStartCalendarAt(simCardId), mobileUsageStore.calendarAt(simCardId, tz));
    Calendar endCal = Calendar.getInstance(tz);
    Log.i(LTAG, String.format("assignLocalPlanCounters: startDate=%tc endDate=%tc rxValue=%d txValue=%d", startCal,
        endCal, Long.valueOf(rxValue), Long.valueOf(txValue)));
    DbHistoryFixer.Period request = new DbHistoryFixer.Period(simCardId, startCal, endCal, rxValue, txValue,
        Usage.NetworkType.LOCAL);
    OperationResult result = planAssigner.fixPeriod(appContext, request);
    if (result.success) {
      reloadState();
      if (rxValue == 0L && txValue == 0L) {
        if (roamingAsLocal) {
          // Recursive assign: the roaming plan gets its own history rewrite and reload.
          assignRoamingPlanCounters(0L, 0L);
        }
        clearLocalPlanDays(startCal);
      }
      if (Log.isLoggable(LTAG, Log.DEBUG)) {
        Log.d(LTAG, "-> Plan local usage assigned.");
      }
    }
    setFlag("nsDoNotAdjustMobileDayCounter");
    return result.success;
  }

  public final synchronized boolean assignRoamingPlanCounters(long rxValue, long txValue) {
    long simCardId = SimCardHelper2.getImsi(appContext);
    // Roaming uses its own time zone and start calendar.
    TimeZone tz = settings.getRoamingTimeZoneAt(simCardId);
    Calendar startCal = latestOf(settings.getRoamingStartCalendarAt(simCardId),
        mobileUsageStore.calendarAt(simCardId, tz));
    Calendar endCal = Calendar.getInstance(tz);
    Log.i(LTAG, String.format("assignRoamingPlanCounters: startDate=%tc endDate=%tc rxValue=%d txValue=%d", startCal,
        endCal, Long.valueOf(rxValue), Long.valueOf(txValue)));
    DbHistoryFixer.Period request = new DbHistoryFixer.Period(simCardId, startCal, endCal, rxValue, txValue,
        Usage.NetworkType.ROAMING);
    OperationResult result = planAssigner.fixPeriod(appContext, request);
    if (result.success) {
      reloadState();
      if (rxValue == 0L && txValue == 0L) {
        clearRoamingPlanDays(startCal);
      }
      if (Log.isLoggable(LTAG, Log.DEBUG)) {
        Log.d(LTAG, "-> Plan roaming usage assigned.");
      }
    }
    setFlag("nsDoNotAdjustMobileDayCounter");
    return result.success;
  }

  public final synchronized boolean assignWifiPlanCounters(long rxValue, long txValue) {
    // The WiFi calendar comes from the WiFi store, and the WiFi flag is set, so mobile day
    // adjustment stays enabled.
    long simCardId = SimCardHelper2.getImsi(appContext);
    TimeZone tz = settings.getPlanTimeZoneAt(simCardId);
    Calendar startCal = latestOf(settings.getQuotaStartCalendarAt(simCardId), wifiStore.calendarAt(simCardId, tz));
    Calendar endCal = Calendar.getInstance(tz);
    Log.i(LTAG, String.format("assignWifiPlanCounters: startDate=%tc endDate=%tc rxValue=%d txValue=%d", startCal,
        endCal, Long.valueOf(rxValue), Long.valueOf(txValue)));
    DbHistoryFixer.Period request = new DbHistoryFixer.Period(simCardId, startCal, endCal, rxValue, txValue,
        Usage.NetworkType.WIFI);
    OperationResult result = planAssigner.fixPeriod(appContext, request);
    if (result.success) {
      reloadState();
      if (rxValue == 0L && txValue == 0L) {
        clearWifiPlanDays(startCal);
      }
      if (Log.isLoggable(LTAG, Log.DEBUG)) {
        Log.d(LTAG, "-> Plan Wifi usage assigned.");
      }
    }
    setFlag("nsDoNotAdjustWifiDayCounter");
    return result.success;
  }

  public final synchronized void resetDailyLocal() {
    // The NetworkStats day totals are set to 0, not -1, so the next query treats the whole current
    // day total as growth. Example: a day total of 80,000 gives a delta of 80,000.
    checkSimChanged();
    currentMobileUsage.rxDay = currentMobileUsage.txDay = currentMobileUsage.txLastPlanStart = 0L;
    currentMobileUsage.rxNsDay = currentMobileUsage.txNsDay = currentMobileUsage.rxNsDayWimax =
        currentMobileUsage.txNsDayWimax = 0L;
    // Set to 1 when the last known state is connected, else 0.
    currentMobileUsage.txWraps = currentStateCode();
    if (this.usageAggregator != null) {
      BilledUsage billed = this.usageAggregator.getBilled();
      billed.rxDay = billed.txDay = 0L;
    }
    if (appUsage != null) {
      appUsage.resetDayLocalUsage(false);
    }
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "-> Daily local usage reset.");
    }
  }

  public final synchronized void resetDailyRoaming() {
    // Clears the roaming day counters and the billed roaming day totals.
    checkSimChanged();
    currentMobileUsage.rxRoamingDay = currentMobileUsage.txRoamingDay = currentMobileUsage.txLastWeekStart = 0L;
    if (this.usageAggregator != null) {
      BilledUsage billed = this.usageAggregator.getBilled();
      billed.rxRoamingDay = billed.txRoamingDay = 0L;
    }
    if (appUsage != null) {
      appUsage.resetDayRoamingUsage(false);
    }
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "-> Daily roaming usage reset.");
    }
  }

  public final synchronized void resetDailyWifi() {
    // The WiFi day totals also go to 0, so the next NetworkStats pass counts the whole WiFi day
    // total as growth.
    checkSimChanged();
    this.currentWifiUsage.rxDay = this.currentWifiUsage.txDay = 0L;
    this.currentWifiUsage.rxNsDay = this.currentWifiUsage.txNsDay = 0L;
    if (appUsage != null) {
      appUsage.resetDayWifiUsage(false);
    }
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "-> Daily wifi usage reset.");
    }
  }

  /**
   * The period is today, from midnight in the plan zone to now; the rest follows the plan assign
   * pattern.
   */
  public final synchronized boolean assignTodayLocal(long rxValue, long txValue) {
    long simCardId = SimCardHelper2.getImsi(appContext);
    TimeZone tz = settings.getPlanTimeZoneAt(simCardId);
    Calendar startCal = Util2.truncateToDay(tz);
    Calendar endCal = Calendar.getInstance(tz);
    DbHistoryFixer.Period request = new DbHistoryFixer.Period(simCardId, startCal, endCal, rxValue, txValue,
        Usage.NetworkType.LOCAL);
    OperationResult result = planAssigner.fixPeriod(appContext, request);
    if (result.success) {
      reloadState();
      if (rxValue == 0L && txValue == 0L) {
        if (roamingAsLocal) {
          assignTodayRoaming(0L, 0L);
        }
        clearLocalPlanDays(startCal);
      }
      if (Log.isLoggable(LTAG, Log.DEBUG)) {
        Log.d(LTAG, "-> Today's local usage assigned.");
      }
    }
    setFlag("nsDoNotAdjustMobileDayCounter");
    return result.success;
  }

  public final synchronized boolean assignTodayRoaming(long rxValue, long txValue) {
    // Same pattern for today's roaming, in the roaming time zone.
    long simCardId = SimCardHelper2.getImsi(appContext);
    TimeZone tz = settings.getRoamingTimeZoneAt(simCardId);
    Calendar startCal = Util2.truncateToDay(tz);
    Calendar endCal = Calendar.getInstance(tz);
    DbHistoryFixer.Period request = new DbHistoryFixer.Period(simCardId, startCal, endCal, rxValue, txValue,
        Usage.NetworkType.ROAMING);
    OperationResult result = planAssigner.fixPeriod(appContext, request);
    if (result.success) {
      reloadState();
      if (rxValue == 0L && txValue == 0L) {
        clearRoamingPlanDays(startCal);
      }
      if (Log.isLoggable(LTAG, Log.DEBUG)) {
        Log.d(LTAG, "-> Today's roaming usage assigned.");
      }
    }
    setFlag("nsDoNotAdjustMobileDayCounter");
    return result.success;
  }

  public final synchronized boolean assignTodayWifi(long rxValue, long txValue) {
    // Same pattern for today's WiFi, reading the WiFi flag key.
    long simCardId = SimCardHelper2.getImsi(appContext);
    TimeZone tz = settings.getPlanTimeZoneAt(simCardId);
    Calendar startCal = Util2.truncateToDay(tz);
    Calendar endCal = Calendar.getInstance(tz);
    DbHistoryFixer.Period request = new DbHistoryFixer.Period(simCardId, startCal, endCal, rxValue, txValue,
        Usage.NetworkType.WIFI);
    OperationResult result = planAssigner.fixPeriod(appContext, request);
    if (result.success) {
      reloadState();
      if (rxValue == 0L && txValue == 0L) {
        clearWifiPlanDays(startCal);
      }
      if (Log.isLoggable(LTAG, Log.DEBUG)) {
        Log.d(LTAG, "-> Today's wifi usage assigned.");
      }
    }
    setFlag("nsDoNotAdjustWifiDayCounter");
    return result.success;
  }

  public final synchronized void resetWeeklyLocal() {
    // Set to 1 when the last known state is connected, else 0.
    checkSimChanged();
    currentMobileUsage.rxWeek = currentMobileUsage.txWeek = currentMobileUsage.rxLastDayStart = 0L;
    currentMobileUsage.rxWrapsWimax = currentStateCode();
    if (this.usageAggregator != null) {
      BilledUsage billed = this.usageAggregator.getBilled();
      billed.rxWeek = billed.txWeek = 0L;
    }
    if (appUsage != null) {
      appUsage.resetWeekLocalUsage(false);
    }
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "-> Weekly local usage reset.");
    }
  }

  public final synchronized void resetWeeklyRoaming() {
    // Clears the roaming week counters and the billed roaming week totals.
    checkSimChanged();
    currentMobileUsage.rxRoamingWeek = currentMobileUsage.txRoamingWeek = currentMobileUsage.rxLastMonthStart = 0L;
    if (this.usageAggregator != null) {
      BilledUsage billed = this.usageAggregator.getBilled();
      billed.rxRoamingWeek = billed.txRoamingWeek = 0L;
    }
    if (appUsage != null) {
      appUsage.resetWeekRoamingUsage(false);
    }
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "-> Weekly roaming usage reset.");
    }
  }

  public final synchronized void resetWeeklyWifi() {
    // Clears the raw WiFi week totals and the per-app WiFi week.
    checkSimChanged();
    this.currentWifiUsage.rxWeek = this.currentWifiUsage.txWeek = 0L;
    if (appUsage != null) {
      appUsage.resetWeekWifiUsage(false);
    }
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "-> Weekly wifi usage reset.");
    }
  }

  /**
   * The week start is the later of Util2's start of week and the store's calendar, so the rewrite
   * never reaches before the stored history.
   */
  public final synchronized boolean assignWeekLocal(long rxValue, long txValue) {
    long simCardId = SimCardHelper2.getImsi(appContext);
    TimeZone tz = settings.getPlanTimeZoneAt(simCardId);
    Calendar startCal = latestOf(Util2.getStartOfWeek(tz), mobileUsageStore.calendarAt(simCardId, tz));
    Calendar endCal = Calendar.getInstance(tz);
    DbHistoryFixer.Period request = new DbHistoryFixer.Period(simCardId, startCal, endCal, rxValue, txValue,
        Usage.NetworkType.LOCAL);
    OperationResult result = planAssigner.fixPeriod(appContext, request);
    if (result.success) {
      reloadState();
      if (rxValue == 0L && txValue == 0L) {
        if (roamingAsLocal) {
          assignWeekRoaming(0L, 0L);
        }
        clearLocalPlanDays(startCal);
      }
      if (Log.isLoggable(LTAG, Log.DEBUG)) {
        Log.d(LTAG, "-> This week's local usage assigned.");
      }
    }
    setFlag("nsDoNotAdjustMobileDayCounter");
    return result.success;
  }

  /**
   * Same week pattern in the roaming time zone.
   */
  public final synchronized boolean assignWeekRoaming(long rxValue, long txValue) {
    long simCardId = SimCardHelper2.getImsi(appContext);
    TimeZone tz = settings.getRoamingTimeZoneAt(simCardId);
    Calendar startCal = latestOf(Util2.getStartOfWeek(tz), mobileUsageStore.calendarAt(simCardId, tz));
    Calendar endCal = Calendar.getInstance(tz);
    DbHistoryFixer.Period request = new DbHistoryFixer.Period(simCardId, startCal, endCal, rxValue, txValue,
        Usage.NetworkType.ROAMING);
    OperationResult result = planAssigner.fixPeriod(appContext, request);
    if (result.success) {
      reloadState();
      if (rxValue == 0L && txValue == 0L) {
        clearRoamingPlanDays(startCal);
      }
      if (Log.isLoggable(LTAG, Log.DEBUG)) {
        Log.d(LTAG, "->  This week's roaming usage assigned.");
      }
    }
    setFlag("nsDoNotAdjustMobileDayCounter");
    return result.success;
  }

  /**
   * Same week pattern for WiFi, using the WiFi store's calendar.
   */
  public final synchronized boolean assignWeekWifi(long rxValue, long txValue) {
    long simCardId = SimCardHelper2.getImsi(appContext);
    TimeZone tz = settings.getPlanTimeZoneAt(simCardId);
    Calendar startCal = latestOf(Util2.getStartOfWeek(tz), wifiStore.calendarAt(simCardId, tz));
    Calendar endCal = Calendar.getInstance(tz);
    DbHistoryFixer.Period request = new DbHistoryFixer.Period(simCardId, startCal, endCal, rxValue, txValue,
        Usage.NetworkType.WIFI);
    OperationResult result = planAssigner.fixPeriod(appContext, request);
    if (result.success) {
      reloadState();
      if (rxValue == 0L && txValue == 0L) {
        clearWifiPlanDays(startCal);
      }
      if (Log.isLoggable(LTAG, Log.DEBUG)) {
        Log.d(LTAG, "->  This week's Wifi usage assigned.");
      }
    }
    setFlag("nsDoNotAdjustWifiDayCounter");
    return result.success;
  }

  public final synchronized void resetMonthlyLocal() {
    // The month reset follows the same pattern; txWrapsWimax gets the connected code.
    checkSimChanged();
    currentMobileUsage.rxMonth = currentMobileUsage.txMonth = currentMobileUsage.txLastDayStart = 0L;
    currentMobileUsage.txWrapsWimax = currentStateCode();
    if (this.usageAggregator != null) {
      BilledUsage billed = this.usageAggregator.getBilled();
      billed.rxMonth = billed.txMonth = 0L;
    }
    if (appUsage != null) {
      appUsage.resetMonthLocalUsage(false);
    }
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "-> Monthly local usage reset.");
    }
  }

  public final synchronized void resetMonthlyRoaming() {
    // Clears the roaming month counters and the billed roaming month totals.
    checkSimChanged();
    currentMobileUsage.rxRoamingMonth = currentMobileUsage.txRoamingMonth = currentMobileUsage.txLastMonthStart =
        0L;
    if (this.usageAggregator != null) {
      BilledUsage billed = this.usageAggregator.getBilled();
      billed.rxRoamingMonth = billed.txRoamingMonth = 0L;
    }
    if (appUsage != null) {
      appUsage.resetMonthRoamingUsage(false);
    }
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "-> Monthly roaming usage reset.");
    }
  }

  public final synchronized void resetMonthlyWifi() {
    // Clears the raw WiFi month totals and the per-app WiFi month.
    checkSimChanged();
    this.currentWifiUsage.rxMonth = this.currentWifiUsage.txMonth = 0L;
    if (appUsage != null) {
      appUsage.resetMonthWifiUsage(false);
    }
    if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "-> Monthly wifi usage reset.");
    }
  }

  /**
   * The month start is the later of Util2's start of month and the store's calendar.
   */
  public final synchronized boolean assignMonthLocal(long rxValue, long txValue) {
    long simCardId = SimCardHelper2.getImsi(appContext);
    TimeZone tz = settings.getPlanTimeZoneAt(simCardId);
    Calendar startCal = latestOf(Util2.getStartOfMonth(tz), mobileUsageStore.calendarAt(simCardId, tz));
    Calendar endCal = Calendar.getInstance(tz);
    DbHistoryFixer.Period request = new DbHistoryFixer.Period(simCardId, startCal, endCal, rxValue, txValue,
        Usage.NetworkType.LOCAL);
    OperationResult result = planAssigner.fixPeriod(appContext, request);
    if (result.success) {
      reloadState();
      if (rxValue == 0L && txValue == 0L) {
        if (roamingAsLocal) {
          assignMonthRoaming(0L, 0L);
        }
        clearLocalPlanDays(startCal);
      }
      if (Log.isLoggable(LTAG, Log.DEBUG)) {
        Log.d(LTAG, "->  This month's local usage assigned.");
      }
    }
    setFlag("nsDoNotAdjustMobileDayCounter");
    return result.success;
  }

  /**
   * Same month pattern in the roaming time zone.
   */
  public final synchronized boolean assignMonthRoaming(long rxValue, long txValue) {
    long simCardId = SimCardHelper2.getImsi(appContext);
    TimeZone tz = settings.getRoamingTimeZoneAt(simCardId);
    Calendar startCal = latestOf(Util2.getStartOfMonth(tz), mobileUsageStore.calendarAt(simCardId, tz));
    Calendar endCal = Calendar.getInstance(tz);
    DbHistoryFixer.Period request = new DbHistoryFixer.Period(simCardId, startCal, endCal, rxValue, txValue,
        Usage.NetworkType.ROAMING);
    OperationResult result = planAssigner.fixPeriod(appContext, request);
    if (result.success) {
      reloadState();
      if (rxValue == 0L && txValue == 0L) {
        clearRoamingPlanDays(startCal);
      }
      if (Log.isLoggable(LTAG, Log.DEBUG)) {
        Log.d(LTAG, "-> This month's roaming usage assigned.");
      }
    }
    setFlag("nsDoNotAdjustMobileDayCounter");
    return result.success;
  }

  /**
   * Same month pattern for WiFi, using the WiFi store's calendar.
   */
  public final synchronized boolean assignMonthWifi(long rxValue, long txValue) {
    long simCardId = SimCardHelper2.getImsi(appContext);
    TimeZone tz = settings.getPlanTimeZoneAt(simCardId);
    Calendar startCal = latestOf(Util2.getStartOfMonth(tz), wifiStore.calendarAt(simCardId, tz));
    Calendar endCal = Calendar.getInstance(tz);
    DbHistoryFixer.Period request = new DbHistoryFixer.Period(simCardId, startCal, endCal, rxValue, txValue,
        Usage.NetworkType.WIFI);
    OperationResult result = planAssigner.fixPeriod(appContext, request);
    if (result.success) {
      reloadState();
      if (rxValue == 0L && txValue == 0L) {
        clearWifiPlanDays(startCal);
      }
      if (Log.isLoggable(LTAG, Log.DEBUG)) {
        Log.d(LTAG, "-> This month's Wifi usage assigned.");
      }
    }
    setFlag("nsDoNotAdjustWifiDayCounter");
    return result.success;
  }

  /** Resets the per-app local usages of the periods starting at or before refCalendar */
  private void clearLocalPlanDays(Calendar refCalendar) {
    // A per-app period is reset when its own start is at or after refCalendar. Example: with
    // refCalendar at the week start, the day and the week are reset, but a month that began
    // earlier is not. The usages are stored afterwards.
    if (appUsage != null) {
      TimeZone tz = refCalendar.getTimeZone();
      if (Util2.truncateToDay(tz).compareTo(refCalendar) >= 0) {
        appUsage.resetDayLocalUsage(false);
      }
      if (settings.getQuotaStartCalendar().compareTo(refCalendar) >= 0) {
        appUsage.resetPlanLocalUsage(false);
      }
      if (Util2.getStartOfWeek(tz).compareTo(refCalendar) >= 0) {
        appUsage.resetWeekLocalUsage(false);
      }
      if (Util2.getStartOfMonth(tz).compareTo(refCalendar) >= 0) {
        appUsage.resetMonthLocalUsage(false);
      }
      appUsage.storeUsages();
    }
  }

  private void clearRoamingPlanDays(Calendar refCalendar) {
    // Same rule as the local case, with the roaming plan start.
    if (appUsage != null) {
      TimeZone tz = refCalendar.getTimeZone();
      if (Util2.truncateToDay(tz).compareTo(refCalendar) >= 0) {
        appUsage.resetDayRoamingUsage(false);
      }
      if (settings.getRoamingStartCalendar().compareTo(refCalendar) >= 0) {
        appUsage.resetPlanRoamingUsage(false);
      }
      if (Util2.getStartOfWeek(tz).compareTo(refCalendar) >= 0) {
        appUsage.resetWeekRoamingUsage(false);
      }
      if (Util2.getStartOfMonth(tz).compareTo(refCalendar) >= 0) {
        appUsage.resetMonthRoamingUsage(false);
      }
      appUsage.storeUsages();
    }
  }

  private void clearWifiPlanDays(Calendar refCalendar) {
    // Same rule for WiFi, with the quota start as the plan boundary.
    if (appUsage != null) {
      TimeZone tz = refCalendar.getTimeZone();
      if (Util2.truncateToDay(tz).compareTo(refCalendar) >= 0) {
        appUsage.resetDayWifiUsage(false);
      }
      if (settings.getQuotaStartCalendar().compareTo(refCalendar) >= 0) {
        appUsage.resetPlanWifiUsage(false);
      }
      if (Util2.getStartOfWeek(tz).compareTo(refCalendar) >= 0) {
        appUsage.resetWeekWifiUsage(false);
      }
      if (Util2.getStartOfMonth(tz).compareTo(refCalendar) >= 0) {
        appUsage.resetMonthWifiUsage(false);
      }
      appUsage.storeUsages();
    }
  }

  private static Calendar latestOf(Calendar a, Calendar b) {
    // On equal times the first argument is returned.
    return a.compareTo(b) < 0 ? b : a;
  }

  private int currentStateCode() {
    // 1 when the last known state is connected, else 0, written into the wrap fields by resets.
    return isConnectedState(lastNetworkState) ? 1 : 0;
  }

  public static int mobileStateCode(Context ctx, boolean wimaxEnabled) {
    // Same code, from a freshly detected state.
    return isMobileConnected(ctx, wimaxEnabled) ? 1 : 0;
  }

  /** After a boot: forgets the last mobile counters and resets the interface ones */
  private synchronized void reloadMobileUsage() {
    // The mobile last counters go to -1, meaning no baseline, so updateMobileTraffic sets a fresh
    // one; pendingReset enables the small-counter rule. The WiMAX and WiFi last counters are set
    // to 0 instead, and both rows are saved.
    currentMobileUsage = loadMobileUsage();
    currentMobileUsage.rxLast = currentMobileUsage.txLast = -1L;
    pendingReset = true;
    currentMobileUsage.rxLastWimax = currentMobileUsage.txLastWimax = 0L;
    saveMobileUsage();
    this.currentWifiUsage = loadWifiUsage();
    this.currentWifiUsage.rxLast = this.currentWifiUsage.txLast = 0L;
    saveWifiUsage();
    if (appUsage != null) {
      appUsage.resetRxTxLastToZero();
    }
  }

  public final synchronized void refreshTraffic(boolean resetDurationStart, boolean includeWimax) {
    // When the counting method just switched, getMobileTraffic has already re-baselined, so
    // nothing more is done.
    TrafficSnapshot snapshot = getMobileTraffic();
    if (!snapshot.changed) {
      long[] counters = snapshot.counters;
      // With mobile counting off, valid counters are replaced by null, which sets the baselines to
      // -1.
      applyTraffic(counters != null && !NetInterfaces.isMobileCountingEnabled(appContext) ? null : counters,
          resetDurationStart, includeWimax);
    }
  }

  /** Reloads the mobile usage and sets its last counters to the given ones (-1 if null) */
  private synchronized void applyTraffic(long[] counters, boolean resetDurationStart, boolean includeWimax) {
    // The stored row is reloaded first, then the baselines are written and saved. The duration
    // start moves to now only when readings exist and it was requested.
    currentMobileUsage = loadMobileUsage();
    if (counters != null) {
      currentMobileUsage.rxLast = counters[0];
      currentMobileUsage.txLast = counters[1];
      if (resetDurationStart) {
        currentMobileUsage.startCountingDateWimaxMs = System.currentTimeMillis();
      }
    } else {
      currentMobileUsage.rxLast = currentMobileUsage.txLast = -1L;
    }
    if (includeWimax) {
      applyWimaxCountersToUsage(currentMobileUsage);
    }
    saveMobileUsage();
  }

  public final synchronized void syncWifiCounters() {
    // Re-baselines the WiFi row on the current interface readings.
    applyWifiCounters(getWifiCounters(appContext));
  }

  private synchronized void applyWifiCounters(long[] counters) {
    // Null counters set the WiFi baselines to -1; the row is saved either way.
    this.currentWifiUsage = loadWifiUsage();
    if (counters != null) {
      this.currentWifiUsage.rxLast = counters[0];
      this.currentWifiUsage.txLast = counters[1];
    } else {
      this.currentWifiUsage.rxLast = this.currentWifiUsage.txLast = -1L;
    }
    saveWifiUsage();
  }

  /**
   * Sets the mobile and WiMAX day totals to the current NetworkStats values, so the next pass
   * counts only growth after this point. A failed query leaves the old value, and the row is not
   * saved here.
   */
  public final synchronized void syncMobileNetStats() {
    if (NetworkStatsAdapter.canReadUsageStats(appContext)) {
      long now = System.currentTimeMillis();
      long dayStart = Util2.truncateToDay(now);
      long dayEnd = Math.min(now, Util2.getNextDayStart(dayStart));
      String subscriberId = networkStatsHelper.getImsi();
      long[] counters = networkStatsHelper.querySummaryBytes(ConnectivityManager.TYPE_MOBILE, subscriberId, dayStart, dayEnd);
      if (counters != null) {
        currentMobileUsage.rxNsDay = counters[0];
        currentMobileUsage.txNsDay = counters[1];
      }
      long[] wimaxCounters = networkStatsHelper.querySummaryBytes(ConnectivityManager.TYPE_WIMAX, subscriberId, dayStart,
          dayEnd);
      if (wimaxCounters != null) {
        currentMobileUsage.rxNsDayWimax = wimaxCounters[0];
        currentMobileUsage.txNsDayWimax = wimaxCounters[1];
      }
    }
  }

  /**
   * WiFi counterpart, querying without a subscriber id.
   */
  public final synchronized void syncWifiNetStats() {
    if (NetworkStatsAdapter.canReadUsageStats(appContext)) {
      long now = System.currentTimeMillis();
      long dayStart = Util2.truncateToDay(now);
      long dayEnd = Math.min(now, Util2.getNextDayStart(dayStart));
      long[] counters = networkStatsHelper.querySummaryBytes(ConnectivityManager.TYPE_WIFI, null, dayStart, dayEnd);
      if (counters != null) {
        currentWifiUsage.rxNsDay = counters[0];
        currentWifiUsage.txNsDay = counters[1];
      }
    }
  }

  private synchronized void applyWimaxCountersToUsage(RawUsage usage) {
    // Reads the WiMAX interface now and writes the result into the given row.
    applyWimaxCounters(getWimaxCounters(appContext), usage);
  }

  private synchronized void applyWimaxCounters(long[] counters, RawUsage usage) {
    // Null counters give -1 baselines; nothing is saved here.
    if (counters != null) {
      usage.rxLastWimax = counters[0];
      usage.txLastWimax = counters[1];
    } else {
      usage.txLastWimax = -1L;
      usage.rxLastWimax = -1L;
    }
  }

  /** Loads today's mobile usage, creating it if missing */
  private synchronized RawUsage loadMobileUsage() {
    boolean loaded = true;
    // Tries today's row, then getLastRaw, whose path logs that a row was created, then today's row
    // once more, and throws if all fail. A created row resets the per-app day usages and skips the
    // WiMAX refresh; a loaded row with a negative WiMAX baseline is re-read from the interface.
    RawUsage usage = mobileUsageStore.getRawUsage();
    if (usage == null) {
      usage = mobileUsageStore.getLastRaw();
      if (usage == null) {
        usage = mobileUsageStore.getRawUsage();
        if (usage == null) {
          throw new LoggedException(LTAG,
              "loadCurrentMobileRawUsage: can't load current usage and can't create it either!");
        }
      } else {
        if (Log.isLoggable(LTAG, Log.DEBUG)) {
          Log.d(LTAG, "No mobile raw usage for today found in database => created one");
        }
        if (appUsage != null) {
          appUsage.resetDayLocalUsage(false);
          appUsage.resetDayRoamingUsage(false);
          appUsage.resetDayWifiUsage(false);
          appUsage.storeUsages();
        }
        loaded = false;
      }
    }
    if (loaded) {
      if (usage.rxLastWimax < 0L || usage.txLastWimax < 0L) {
        applyWimaxCountersToUsage(usage);
      }
      if (Log.isLoggable(LTAG, Log.DEBUG)) {
        Log.d(LTAG, "Loaded today's mobile raw usage from storage");
      }
    }
    return usage;
  }

  /** Loads today's wifi usage, creating it if missing */
  private synchronized WifiUsage loadWifiUsage() {
    // Falls back to getLastWifi, logged as a created row; the null check is an assertion only.
    WifiUsage usage = wifiStore.getWifiUsage();
    if (usage == null) {
      usage = wifiStore.getLastWifi();
      assert usage != null;
      if (Log.isLoggable(LTAG, Log.DEBUG)) {
        Log.d(LTAG, "No wifi usage for today found in database => created one");
      }
    } else if (Log.isLoggable(LTAG, Log.DEBUG)) {
      Log.d(LTAG, "Loaded today's wifi usage from storage");
    }
    return usage;
  }

  private void checkSimChanged() {
    // Reloads every row when the current SIM id differs from the one stored in the mobile row.
    if (SimCardHelper2.getImsi(appContext) != currentMobileUsage.imsi) {
      reloadState();
    }
  }

  public final boolean isBeforeBillingStart() {
    // True when now, in the plan time zone, is before the calendar the store gives for the current
    // period.
    assert mobileUsageStore != null;
    TimeZone tz = settings.getPlanTimeZone();
    Calendar calendar = mobileUsageStore.currentCalendar(tz);
    beforeBillingStart = Calendar.getInstance(tz).before(calendar);
    return beforeBillingStart;
  }

  public final void setFlag(String flag) {
    // The flags are stored; nothing in this class sets them back to false.
    TechParamsHelper.putBoolean(appContext, flag, true);
  }

  public final boolean getFlag(String flag) {
    // Missing flags read as false.
    return TechParamsHelper.getBoolean(appContext, flag, false);
  }

  /**
   * A mobile sample clears the counting decision and re-baselines the mobile row, and a WiFi
   * sample re-baselines the WiFi row. A WiMAX sample only updates the in-memory mobile row's WiMAX
   * baselines, without saving.
   */
  @Override
  public final void onTrafficSample(MonitoredSource source, long[] counters) {
    if (source instanceof MobileSource) {
      trafficStatsUsable = null;
      applyTraffic(counters, false, false);
    } else if (source instanceof WifiInterface) {
      applyWifiCounters(counters);
    } else if (source instanceof WimaxInterface) {
      applyWimaxCounters(counters, currentMobileUsage);
    }
  }

  private static void onVpnConnectivity(Intent intent) {
    // Static, so it changes the VPN state shared by every caller.
    if ("vpn.connectivity".equals(intent.getAction())) {
      try {
        // Intents without the extra, and errors while checking for it, are ignored.
        if (!intent.hasExtra("connection_state")) {
          return;
        }
      } catch (Exception e) {
        if (Log.isLoggable(LTAG, Log.WARN)) {
          Log.w(LTAG, String.format(
              "onReceive %s: Unable to check if intent has extra %s (error: %s) => event ignored",
              "vpn.connectivity", "connection_state", e));
        }
        return;
      }
      String state;
      try {
        // A missing extra makes toString throw; the catch below ignores the broadcast in that
        // case.
        state = intent.getSerializableExtra("connection_state").toString();
        if (state == null) {
          return;
        }
      } catch (Exception e) {
        if (Log.isLoggable(LTAG, Log.WARN)) {
          Log.w(LTAG, String.format("onReceive %s: Unable to deserialize extra %s from intent (error: %s) => ignored",
              "vpn.connectivity", "connection_state", e));
        }
        return;
      }
      int newVpnState;
      // Any value other than CONNECTED counts as disconnected.
      if (state.equals("CONNECTED")) {
        newVpnState = VpnState.CONNECTED;
      } else {
        newVpnState = VpnState.DISCONNECTED;
      }
      // The state is logged and stored only when it changes.
      if (newVpnState != vpnState) {
        if (Log.isLoggable(LTAG, Log.INFO)) {
          Log.i(LTAG, new StringBuilder("VPN ").append(newVpnState == VpnState.CONNECTED ? "connected" : "disconnected")
              .toString());
        }
        vpnState = newVpnState;
      }
    }
  }

  /** Result of the last traffic update, reused when a new update comes too soon */
  private final class TrafficCache {

    /**
     * Cause of the update whose result is cached.
     */
    MonitorEvent lastSource;

    /**
     * Current and previous states of that update; both must match for reuse.
     */
    ConnectionState lastNetworkState;

    ConnectionState lastPrevState;

    /**
     * Time of the cached update, compared with minIntervalMillis.
     */
    long lastUpdateMillis;

    /**
     * Fixed at 1000 ms by refresh.
     */
    long minIntervalMillis;

    /**
     * Refresh interval in milliseconds, looked up from the poll interval setting on each refresh.
     */
    private long intervalSetting;

    /**
     * Null until the first real update, which forces that update to run.
     */
    Object[] cachedResult = null;

    /**
     * Cached results are reused only while this refresher reports it is running.
     */
    AutoRefresher sourceUtil = AutoRefresher.getInstance(appContext);

    /**
     * Inner class whose field initializers read appContext and settings, so it is built only after
     * the constructor has set both.
     */
    public TrafficCache() {
      refresh();
    }

    final void refresh() {
      // Called at construction and on every settings change.
      intervalSetting = SettingsActivity.getRefreshIntervalMs(settings.getPollIntervalId());
      minIntervalMillis = 1000L;
    }
  }

  /**
   * Counters are null when unreadable; changed is true when the counting method switched since the
   * previous getMobileTraffic call.
   */
  public static final class TrafficSnapshot {
    public long[] counters;
    public boolean changed;

    public TrafficSnapshot(long[] counters, boolean changed) {
      this.counters = counters;
      this.changed = changed;
    }
  }

  /**
   * Integer constants for the VPN state; values returns a copy, so callers cannot change VALUES.
   */
  public static final class VpnState {
    public static final int INITIAL = 1;
    public static final int CONNECTED = 2;
    public static final int DISCONNECTED = 3;
    private static final int[] VALUES = new int[]{INITIAL, CONNECTED, DISCONNECTED};

    public static int[] values() {
      return VALUES.clone();
    }

    protected VpnState() {
    }
  }

  /**
   * Integer constants for three traffic modes; values returns a copy of the array.
   */
  public static final class TrafficMode {
    public static final int TRAFFIC_STATS = 1;
    public static final int INTERFACE = 2;
    public static final int PUSH = 3;
    private static final int[] VALUES = new int[]{TRAFFIC_STATS, INTERFACE, PUSH};

    public static int[] values() {
      return VALUES.clone();
    }

    protected TrafficMode() {
    }
  }
}
