package com.daltario.datausage.net;

import app.pkgcheck.ReflectiveDispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.ParamsMgr;
import com.daltario.datausage.analytics.AnalyticsMgr;
import com.daltario.datausage.device.AndroidEmulator;
import com.daltario.datausage.device.DeviceContext;
import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.history.DayCountersHistory;
import com.daltario.datausage.history.MonthCountersHistory;
import com.daltario.datausage.history.PlanCountersHistory;
import com.daltario.datausage.history.WeekCountersHistory;
import com.daltario.datausage.report.AppUsageUpdater;
import com.daltario.datausage.report.DataUsageListener;
import com.daltario.datausage.report.DataUsageSource;
import com.daltario.datausage.rtt.SpeedMeter;
import com.daltario.datausage.service.NetMonitorService;
import com.daltario.datausage.service.PlanStartDateGetter;
import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.usage.MobileUsageCounters;
import com.daltario.datausage.usage.UsageCounters;
import com.daltario.datausage.usage.byapp.RttAppUsageUpdater;
import com.daltario.datausage.usage.byapp.StdAppUsageUpdater;
import com.daltario.datausage.util.LogUtils;
import com.daltario.datausage.util.TechParamsHelper;
import com.daltario.datausage.util.TimeChangeDetector;
import com.daltario.datausage.util.TimeChangeDetectorImpl;
import com.daltario.datausage.util.Util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Monitors counter traffic and updates usage info (day|week|month|plan counters).
 * 
 * A singleton.
 * 
 * Registered as a network change listener, it's notified of network interface changes and initializes the counters for the new interfaces accordingly.
 * 
 * Available methods to count usage on mobile interface:
 * 1. traffic information extracted from the interface if available (pre-Froyo devices)
 * 2. android.net.TrafficStats static methods (Froyo+ devices)
 * 3. NetworkStats API (if it can be used on this device)
 */
@SuppressWarnings("boxing")
public class NetworkMonitor implements NetHelper.NetworkChangeListener, DataUsageSource, TimeChangeDetector.Listener {
	
	// log tag
	private static final String TAG = "3gw.NetworkMonitor";

	// VPN connectivity event
	public static String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";
	public static final String EXTRA_VPN_CONNECTION_STATE = "connection_state";
	
	// time (in ms) between 2 readings to count speed
	public static final long SPEED_CALC_MIN_SAMPLING_TIME_MS = 500l;
	
	// SharedPreferences support
	public static final String SHP_TRAFFIC_COUNTERS = "TRAFFIC_COUNTERS";
	private static final String K_RX_QUOTA_OLD = "rxTotal";  // store long, from previous versions - see loadCounterValues
	private static final String K_TX_QUOTA_OLD = "txTotal";  // store long, from previous versions - see loadCounterValues
	private static final String K_RX_PLAN = "rxQuota";  	 // store plan rx usage
	private static final String K_TX_PLAN = "txQuota";  	 // store plan tx usage
	private static final String K_RX_DAY = "rxDay";     	 // store day rx traffic
	private static final String K_TX_DAY = "txDay";     	 // store day tx traffic
	private static final String K_RX_WEEK = "rxWeek";   	 // store week rx traffic
	private static final String K_TX_WEEK = "txWeek";    	 // store week tx traffic
	private static final String K_RX_MONTH = "rxMonth"; 	 // store month rx traffic
	private static final String K_TX_MONTH = "txMonth";		 // store month tx traffic
	/**
	 * These flags are kept through TechParamsHelper, not in SHP_TRAFFIC_COUNTERS, so loading and
	 * storing counters does not touch them.
	 */
	public static final String K_NS_DO_NOT_ADJUST_MOBILE_DAY_COUNTER = "nsDoNotAdjustMobileDayCounter";
	public static final String K_NS_DO_NOT_ADJUST_WIFI_DAY_COUNTER = "nsDoNotAdjustWifiDayCounter";
	private static final String K_RX_LAST = "rxLast";	// last rx read
	private static final String K_TX_LAST = "txLast";	// last tx read
	private static final String K_RX_LAST_WIMAX   = "rxLastWimax";  // last wimax rx read
	private static final String K_TX_LAST_WIMAX   = "txLastWimax";  // last wimax tx read
	private static final String K_RX_LAST_WIFI = "rxLastWifi";	// last wifi rx read
	private static final String K_TX_LAST_WIFI = "txLastWifi";	// last wifi tx read
	private static final String K_RX_NS_DAY       = "rxNsDay";  // store day rx traffic measured by means of NetworkStats API
	private static final String K_TX_NS_DAY       = "txNsDay";  // store day tx traffic measured by means of NetworkStats API
	private static final String K_RX_NS_DAY_WIFI  = "rxNsDayWifi";  // store day wifi rx traffic measured by means of NetworkStats API
	private static final String K_TX_NS_DAY_WIFI  = "txNsDayWifi";  // store day wifi tx traffic measured by means of NetworkStats API
	private static final String K_RX_NS_DAY_WIMAX = "rxNsDayWimax";  // store day wimax rx traffic measured by means of NetworkStats API
	private static final String K_TX_NS_DAY_WIMAX = "txNsDayWimax";  // store day wimax tx traffic measured by means of NetworkStats API
	private static final String K_RX_PLAN_WIFI = "rxPlanWifi";	// store plan rx wifi usage
	private static final String K_TX_PLAN_WIFI = "txPlanWifi";	// store plan tx wifi usage
    private static final String K_RX_DAY_WIFI = "rxDayWifi";  	// store day rx wifi traffic
    private static final String K_TX_DAY_WIFI = "txDayWifi";  	// store day tx wifi traffic
    private static final String K_RX_WEEK_WIFI = "rxWeekWifi"; 	// store week rx wifi traffic
    private static final String K_TX_WEEK_WIFI = "txWeekWifi"; 	// store week tx wifi traffic
    private static final String K_RX_MONTH_WIFI = "rxMonthWifi";// store month rx wifi traffic
    private static final String K_TX_MONTH_WIFI = "txMonthWifi";// store month tx wifi traffic
	private static final String K_RX_PLAN_ROAMING = "rxPlanRoaming";	// store plan rx usage (ROAMING)
	private static final String K_TX_PLAN_ROAMING = "txPlanRoaming";	// store plan tx usage (ROAMING)
    private static final String K_RX_DAY_ROAMING = "rxDayRoaming";  	// store day rx traffic (ROAMING)
    private static final String K_TX_DAY_ROAMING = "txDayRoaming";  	// store day tx traffic (ROAMING)
    private static final String K_RX_WEEK_ROAMING = "rxWeekRoaming"; 	// store week rx traffic (ROAMING)
    private static final String K_TX_WEEK_ROAMING = "txWeekRoaming"; 	// store week tx traffic (ROAMING)
    private static final String K_RX_MONTH_ROAMING = "rxMonthRoaming";	// store month rx traffic (ROAMING)
    private static final String K_TX_MONTH_ROAMING = "txMonthRoaming";	// store month tx traffic (ROAMING)
    private static final String K_PLAN_START_COUNTING_DATE_MS = "startCountingDateMs";	// store date to start counting plan usage
    private static final String K_LAST_TIME_UPDATED_MS = "lastTimeUpdatedMs";  			// store last time updated (in ms)
    private static final String K_PENDING_RESET_RXTXLAST_AFTER_BOOT = "pendingResetRxTxLastAfterBoot";	// records a reset of rxLast,txLast has been requested

    // max bytes read after boot that may be assigned to mobile on the first reading
    private static final long MAX_BYTES_BETWEEN_BOOT_AND_FIRST_READING = 256000l;

	// caches the TrafficStats methods - if available at all (both or none of them)
	private static Method getMobileRxBytes;
	private static Method getMobileTxBytes;	
	private static int UNSUPPORTED;								// returned by TrafficStats methods if call fails (data stats not available, basically)
	private static Boolean useTrafficStatsFunctionsResultCache = null;
	
	// VPN state
	public static enum VpnState {
		UNKNOWN,ON,OFF;
	}
	
	// current VPN state
	private static VpnState trackedVpnState;  // state of VPN 
	

	// does this device support Wimax?
	private boolean isWimaxSupported;
	
	public static final boolean ADJUST_NETWORKSTATS_DEVIATION = true;
	/**
	 * Marks an NS day baseline as unknown. The next NetworkStats reading then only sets the
	 * baseline and adds nothing.
	 */
	public static final long TRAFFIC_UNDETERMINED = -1l;
	
	// indicates whether we're using TrafficStats or interface reading funcs
	private static Boolean currentUseTrafficStats = null;

	// traffic counting methods
	public enum UsageCountingMethod {
		PRE_FROYO, TRAFFIC_STATS, NETWORK_STATS;
	};
	
	// indicates whether rxLast,txLast initialization should be forced on creation 
	private static boolean initMobileRxTxLastOnCreation;

	// counting loggers (null if not enabled)
	private static TrafficCountingLogger wifiCountingLogger;
	private static TrafficCountingLogger mobileCountingLogger;

	// singleton
	private static NetworkMonitor singleton;

	// counter of underlying interfaces
	private MobileUsageCounters mobileCtrs;
	private UsageCounters wifiCtrs;
	private MobileUsageCounters roamingCtrs;
	
	// applicationContext
	private Context context;

	// cx mgr
	private ConnectivityManager cxMgr;

	// storage to save settings
	private SharedPreferences storage;
	
	// SettingsMgr singleton
	private SettingsMgr settingsMgr;
	
	// keep track of month, week, day, plan counters
	private DayCountersHistory dayCountersHistory;
	private PlanCountersHistory planCountersHistory;
	private WeekCountersHistory weekCountersHistory;
	private MonthCountersHistory monthCountersHistory;

	// keep RX, TX reads from mobile interface
	private long rxBytesPrev;
	private long txBytesPrev;
	
	// should we count wimax traffic as mobile traffic?
	private boolean countWimaxAsMobile;
	
	// should we count roaming mobile traffic as mobile traffic?
	private boolean countRoamingAsMobile;
	
	// set to true if we should assign all traffic that occurred between boot and first reading performed to mobile (this is set on boot)
	private boolean useMaxBytesBetweenBootAndFirstReading;

	// list of listeners for data usage updates
	private List<WeakReference<DataUsageListener>> dataUsageListeners; 
	
	// time-change detector
	private TimeChangeDetectorImpl timeChangeDetector;
	
	// plan start date (in ms)
	private long planStartCountingDateMs;
	
	// receiver for VPN, settings and database events
    private BroadcastReceiver receiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if (action.equals(ACTION_VPN_CONNECTIVITY)) {
        	   onVpnConnectivityChanged(intent);
           } else if (action.equals("com.daltario.datausage.ACTION_SETTINGS_CHANGED")) {
        	   onSettingsChanged();
           } else if (action.equals("com.daltario.datausage.ACTION_DATABASE_RESTORED")) {
        	   onDatabaseChanged();
           }
         }
    };
		
	/**
	 * Check Android API to verify TrafficStats supports required methods.
	 */
	private static void checkTrafficStatsMethodsAvailability() {
		// Reflection keeps this working on platforms without TrafficStats. Any lookup failure
		// leaves both methods null, so they are always both set or both null.
		try {
			Class<?> c = Class.forName("android.net.TrafficStats");
			getMobileRxBytes = c.getMethod("getMobileRxBytes");
			getMobileTxBytes = c.getMethod("getMobileTxBytes");
			// obtain value of UNSUPPORTED field
	        UNSUPPORTED = c.getField("UNSUPPORTED").getInt(null);
		} catch (Exception e) {
			// fail silently
			getMobileRxBytes = getMobileTxBytes = null;
		}
		// even if methods are found, verify they actually work
		if (getMobileRxBytes != null) {
			boolean works = false;
			try {
				// The methods are probed once. A platform that has them but returns UNSUPPORTED is
				// treated as not having them, so interface reading is used instead.
				long ret = (Long)ReflectiveDispatcher.invokeReflective(getMobileRxBytes, null, new Object[0]);
				works = ret != UNSUPPORTED;
			} catch (Exception e) {
				// fail silently
			}
			if (!works) {
				getMobileRxBytes = getMobileTxBytes = null;
			}
		}
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("Android TrafficStats methods %s", getMobileRxBytes != null ? "available (2.2+)" : "not available => will use interface reading"));
	}
	
	/**
	 * Returns true if TrafficStats methods are available on this Android platform.
	 */
	public static boolean trafficStatsMethodsAvailable() {
		return getMobileRxBytes != null && getMobileTxBytes != null; 
	}
	
	/**
	 * Indicates whether TrafficStats functions should be used (on this device).
	 *
	 * @param context A context
	 */
	public static boolean useTrafficStatsFunctions(Context context) {
		boolean r = false;
		
		// The result is cached, including false. The cache is cleared on settings changes and when
		// the mobile interface name changes.
		if (useTrafficStatsFunctionsResultCache == null) {
			DeviceContext dc = new DeviceContext(context);
			if (!trafficStatsMethodsAvailable()) {
				// Special case: if iface unknown and no method available => no counting possible
				String mobileIfaceName = NetHelper.getMobileNetworkInterfaceName(dc.context);
				// Only a warning is logged here. The result stays false, and
				// doGetCurrentMobileTrafficNumbers then returns null for every mobile reading.
				if (mobileIfaceName == null && Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "TrafficStats API unavailable AND interface unknown => NO mobile usage will be counted!");
			} else if (Constants.hostDevice.useTrafficStatsFunctions(dc)) {
				SettingsMgr settingsMgr = SettingsMgr.getInstance(dc.context);
				if (!settingsMgr.getUseOldMobileCountingInterface()) {
					r = true;
				} else {
					// Special case: if request to use reading from the device and iface not found
					// => fall back to TrafficStats
					String mobileIfaceName = NetHelper.getMobileNetworkInterfaceName(dc.context);
					// The interface reading the settings ask for cannot be done without an
					// interface name, so TrafficStats is used even though it was not requested.
					if (mobileIfaceName == null) {
						if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "Use pre-Froyo requested but interface unknown => fall back to TrafficStats");
						r = true;
					}
				}
			}
			
			useTrafficStatsFunctionsResultCache = r;
		}
		
		return useTrafficStatsFunctionsResultCache;
	}
	
	/**
	 * Indicates whether NetworkStats functions should be used (on this device).
	 * 
	 * @param context A context
	 */
	public static boolean useNetworkStatsFunctions(Context context) {
		return AndroidNetworkStatsAdapter.canCurrentlyBeUsedOnThisDevice(context);
	}
	
	/**
	 * Request initMobile{Rx,Tx}Last on creation - use to reset mobile rxLast,txLast counters.
	 */
	public static void requestInitMobileRxTxLastOnCreation() {
		initMobileRxTxLastOnCreation = true;
	}
	
	/**
	 * Request a reset of rxLast,txLast counters after a reboot that will force a check of bytes transferred between boot and
	 * current traffic reading (but ONLY if current reading accounts for less than MAX_BYTES_BETWEEN_BOOT_AND_FIRST_READING bytes).
	 */
	public static void requestResetRxTxLastAfterBoot(Context context) {
		// Stored as a persistent parameter so that it still holds if the process restarts. The
		// next constructor call uses it and then clears it.
		TechParamsHelper.storeBooleanParam(context, K_PENDING_RESET_RXTXLAST_AFTER_BOOT, true);
	}
	
	/**
	 * Has a pending reset of rxLast,txLast been requested? The reset is performed when NetworkMonitor is created.
	 */
	private static boolean hasRequestToResetRxTxLastAfterBoot(Context context) {
		return TechParamsHelper.getBooleanParam(context, K_PENDING_RESET_RXTXLAST_AFTER_BOOT, false);
	}

	/**
	 * Clears a pending rxLast,txLast reset request.
	 */
	private static void clearRequestToResetRxTxLastAfterBoot(Context context) {
		TechParamsHelper.deleteParam(context, K_PENDING_RESET_RXTXLAST_AFTER_BOOT);
	}

	/**
	 * Indicates whether mobile traffic counting log is enabled.
	 */
	public static boolean isMobileTrafficCountingLogEnabled() {
		return mobileCountingLogger != null;
	}
	
	// check API availability
	static {
		// Runs once when the class is loaded. reCheckMobileCountingMethod runs the probe again.
		checkTrafficStatsMethodsAvailability();
		wifiCountingLogger = null;
		mobileCountingLogger = null;
		singleton = null;
		initMobileRxTxLastOnCreation = false;		
	}

	/**
	 * Creates the singleton if needed and returns it.
	 */
	public static synchronized NetworkMonitor createOrGetInstance(Context context, PlanStartDateGetter planStartDateGetter, SettingsMgr settingsMgr) {
		// Only the first call creates the instance. Arguments passed to later calls are ignored.
		if (singleton == null) {
			singleton = new NetworkMonitor(context, planStartDateGetter, settingsMgr);
		}
		return singleton;
	}

	/**
	 * Returns the singleton; throws if not created yet.
	 */
	public static synchronized NetworkMonitor getInstance() {
		// Callers that may run before creation should use getInstanceOrNull instead.
		if (singleton == null) {
			throw new G3WatchdogException(TAG, "Can't get NetworkMonitor singleton: not created yet.");
		}
		return singleton;
	}

	/**
	 * Returns the singleton, or null if not created yet.
	 */
	public static synchronized NetworkMonitor getInstanceOrNull() {
		return singleton;
	}
	
	/**
	 * Creates the object and initializes counting and traffic fetching interfaces.
	 */
	private NetworkMonitor(Context context, PlanStartDateGetter planStartDateGetter, SettingsMgr settingsMgr) {
		this.context = context.getApplicationContext();
		this.settingsMgr = settingsMgr;
		countRoamingAsMobile = settingsMgr.getCountRoamingAsMobile();
		countWimaxAsMobile = settingsMgr.getCountWimaxAsMobile();
		// The adapter is null when NetworkStats can never be used here. Every use is expected to
		// come after useNetworkStatsFunctions or a similar check.
		if (AndroidNetworkStatsAdapter.canPotentiallyBeUsedOnThisDevice()) {
			androidNetworkStatsAdapter = new AndroidNetworkStatsAdapter(this.context);
		} else {
			androidNetworkStatsAdapter = null;
		}
		trackedVpnState = VpnState.UNKNOWN;
		
		cxMgr = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// getNetworkInfo returns null for a network type the device does not have.
		isWimaxSupported = cxMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null;
		
        // register receiver for database, settings and VPN events
		IntentFilter iff= new IntentFilter();
		iff.addAction("com.daltario.datausage.ACTION_DATABASE_RESTORED");
		iff.addAction("com.daltario.datausage.ACTION_SETTINGS_CHANGED");
		iff.addAction(ACTION_VPN_CONNECTIVITY);
		// RECEIVER_NOT_EXPORTED exists from API 33. It stops other apps from delivering these
		// actions to the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.context.registerReceiver(receiver, iff, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.context.registerReceiver(receiver,iff);
		}
		
		// allocate other members
		storage = this.context.getSharedPreferences(SHP_TRAFFIC_COUNTERS, Context.MODE_PRIVATE);
		dayCountersHistory = new DayCountersHistory(this.context);
		planCountersHistory = new PlanCountersHistory(this.context, planStartDateGetter);
		weekCountersHistory = new WeekCountersHistory(this.context);
		monthCountersHistory = new MonthCountersHistory(this.context);
		mobileCtrs = new MobileUsageCounters();
		wifiCtrs = new UsageCounters();
		roamingCtrs = new MobileUsageCounters();

		// load counter values from storage
		loadCounterValues();

		// initialize mobile rxLast and txLast?
    	rxBytesPrev = txBytesPrev = -1l;   // initialize to undetermined measurement
    	useMaxBytesBetweenBootAndFirstReading = false; 
    	// A boot reset request takes precedence over the on-creation init. Both run after
    	// loadCounterValues, so they override the baselines loaded from storage.
    	if (hasRequestToResetRxTxLastAfterBoot(this.context)) {
    		if (mobileCountingLogger != null) mobileCountingLogger.record(this.context, "BOOT detected -> reset xLast");
    		resetRxLastTxLastOnBoot();
    		// The request is cleared only after the reset has been committed. If the process dies
    		// in between, the reset is done again at the next creation.
    		clearRequestToResetRxTxLastAfterBoot(this.context);
    	} else if (initMobileRxTxLastOnCreation) {
    		initMobileRxLastTxLast();
    	}
    	// Cleared whichever branch ran, so the request applies to this creation only.
    	initMobileRxTxLastOnCreation = false;  // reset flag that forces init of rxLast,txLast in any case
		
		// set up interfaces to be listening for changes (and get initial counters)
		NetHelper.MobileNetwork.getInstance().getInterfaceName(this.context);
		NetHelper.MobileNetwork.getInstance().registerNetworkChangeListener(this);
		NetHelper.WifiNetwork.getInstance().getInterfaceName(this.context);
		NetHelper.WifiNetwork.getInstance().registerNetworkChangeListener(this);
		NetHelper.WimaxNetwork.getInstance().getInterfaceName(this.context); 
		NetHelper.WimaxNetwork.getInstance().registerNetworkChangeListener(this); 
		
		// init auto-refresh interval and max number of kept speed samples
	    dataUsageListeners = new ArrayList<>();
		currentAutoRefreshIntervalSecs = settingsMgr.getAutoRefreshIntervalSecs();
		currentMaxSecondsKept = getMaxSecondsKeptFromAutoRefreshIntervalSecs(settingsMgr.getAutoRefreshIntervalSecs());

		// create speed meters
		speedMeters = new SpeedMeter[UsageCounters.UsageType.values().length];
		for (UsageCounters.UsageType type : UsageCounters.UsageType.values()) {
			SpeedMeter speedMeter = new SpeedMeter(this.context, type.name(), currentMaxSecondsKept);
			speedMeters[type.ordinal()] = speedMeter;
		}
		
		// create and start time-change detector
		timeChangeDetector = TimeChangeDetectorImpl.createOrGetInstance(this.context);
		timeChangeDetector.registerTimeChangeListener(this);
		
		// create other singletons
		if (AppUsageUpdater.isAppDataUsageCountingPotentiallyAvailableOnThisDevice(this.context)) {
			appUsageUpdater = AppUsageUpdater.createOrGetInstance(this.context);
			stdAppUsageUpdater = StdAppUsageUpdater.createOrGetInstance(this.context);
			appUsageUpdater.setG3wCountersSource(stdAppUsageUpdater);
			rttAppUsageUpdater = RttAppUsageUpdater.createOrGetInstance(this.context);
		} else {
			appUsageUpdater = null;
			stdAppUsageUpdater = null;
			rttAppUsageUpdater = null;
		}
		paramsMgr = ParamsMgr.createOrGetInstance(this.context);
		// Created last, once every field it may use through this object has been set.
		analyticsMgr = AnalyticsMgr.createOrGetInstance(this.context, this, appUsageUpdater, paramsMgr, timeChangeDetector);
	}
	
	/*
	 * Broadcast intents that are handled by the receiver.
	 */
	
	/**
	 * VPN connectivity changed
	 */
	private void onVpnConnectivityChanged(Intent intent) {
		if (ACTION_VPN_CONNECTIVITY.equals(intent.getAction())) {
			String conn = null;
			try {
				if (!intent.hasExtra(EXTRA_VPN_CONNECTION_STATE)) return;
			} catch (Exception e) {
				if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, String.format("onReceive %s: Unable to check if intent has extra %s (error: %s) => event ignored", ACTION_VPN_CONNECTIVITY, EXTRA_VPN_CONNECTION_STATE, e));
				return;
			}
			try {
				conn = intent.getSerializableExtra(EXTRA_VPN_CONNECTION_STATE).toString();
				if (conn == null) return;
			} catch (Exception e) {
				if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, String.format("onReceive %s: Unable to deserialize extra %s from intent (error: %s) => ignored", ACTION_VPN_CONNECTIVITY, EXTRA_VPN_CONNECTION_STATE, e));
				return;
			}
			VpnState currentStatus;
			if (conn.equals("CONNECTED")) {
				currentStatus = VpnState.ON;
			} else {
				currentStatus = VpnState.OFF;
			}
			if (currentStatus != trackedVpnState) {
				if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "VPN " + (currentStatus == VpnState.ON ? "connected" : "disconnected"));
				trackedVpnState = currentStatus;
			}
		}
	}
	
	/**
	 * Settings changed.
	 */
    private void onSettingsChanged() {
       	countRoamingAsMobile = settingsMgr.getCountRoamingAsMobile();
    	countWimaxAsMobile = settingsMgr.getCountWimaxAsMobile();
    	// The setting that chooses interface reading may have changed, so the cached choice is
    	// computed again on next use.
    	useTrafficStatsFunctionsResultCache = null;
     	if (appUsageUpdater != null) appUsageUpdater.onSettingsChanged();
    }
    
	/**
	 * Database restored.
	 */
    private void onDatabaseChanged() {
       	onSettingsChanged();
       	// The counters in memory are replaced with those from the restored storage.
       	reloadCurrentUsages();
    }


	// ================= Listener support for feeding data usage listeners ==========================
    
    /**
     * Register a DataUsageListener.
     * Listeners will be notified of new traffic updates through their onUsageUpdated method.
     * 
     * @param l data usage listener.
     * @return true if the listener was registered, false if it was already registered.
     */
	@Override
	public boolean registerDataUsageListener(DataUsageListener l) {
		// Listeners are matched by identity, and the same object is never registered twice. Only
		// weak references are held, so a listener that is no longer referenced elsewhere drops out
		// at the next purge.
		purgeDataUsageListeners();
		synchronized(dataUsageListeners) {
			for (WeakReference<DataUsageListener> e : dataUsageListeners) {
				if (e.get() == l) return false;
			}
			dataUsageListeners.add(new WeakReference<DataUsageListener>(l));
			return true;
		}
	}

	/**
	 * Unregister a listener.
	 * 
	 * @param l The listener to be removed.
	 * @return true if the listener was found in the list of registered listeners, false otherwise.
	 */
	@Override
	public boolean unregisterDataUsageListener(DataUsageListener l) {
		synchronized(dataUsageListeners) {
			boolean purge = false;
			boolean done = false; 
			for (Iterator<WeakReference<DataUsageListener>> i = dataUsageListeners.iterator(); i.hasNext();) {
				WeakReference<DataUsageListener> e = i.next();
				DataUsageListener c = e.get();
				if (c == null) {
					purge = true;
				} else if (c == l) {
					// Clearing the reference lets purgeDataUsageListeners remove the entry in the
					// same pass that drops any other cleared references.
					e.clear();
					done = true;
					break;
				}
			}
			if (done || purge) purgeDataUsageListeners();
			return done; 
		}
	}
	
	/**
	 * Remove any left-over weak references on register,unregister DataUsageListeners.
	 */
	private void purgeDataUsageListeners() {
		synchronized(dataUsageListeners) {
			for (Iterator<WeakReference<DataUsageListener>> i = dataUsageListeners.iterator(); i.hasNext();) {
				WeakReference<DataUsageListener> e = i.next();
				DataUsageListener c = e.get();
				if (c == null) i.remove(); 
			}
		}
	}

	
	// ================= SpeedMeter support =====================================

	private int currentAutoRefreshIntervalSecs;
	private int currentMaxSecondsKept;
	private SpeedMeter[] speedMeters;
	
	/**
	 * Returns the time change detector for existing instance.
	 */
	public TimeChangeDetector getTimeChangeDetector() {
		return timeChangeDetector;
	}
	
	
	/**
	 * Returns the speed meter of the specified type.
	 */
	public SpeedMeter getSpeedMeter(UsageCounters.UsageType type) {
		return speedMeters[type.ordinal()];
	}
	
	/**
	 * Checks whether the max seconds kept derived from the auto-refresh interval has changed.
	 * If it has notifies all speed meters so that they can update themselves accordingly.
	 */
	public void notifySpeedMetersIfMaxSecondsKeptChanged() {
		int newMaxSecondsKept = getMaxSecondsKeptFromAutoRefreshIntervalSecs(settingsMgr.getAutoRefreshIntervalSecs());
		// Meters are updated only when the derived value actually changes, e.g. going from 3 s to
		// 4 s (60 to 120). Going from 1 s to 2 s changes nothing.
		if (newMaxSecondsKept != currentMaxSecondsKept) {
			for (SpeedMeter speedMeter : speedMeters) {
				speedMeter.setMaxSecondsKept(newMaxSecondsKept);
			}
			currentMaxSecondsKept = newMaxSecondsKept;
		}
	}
	
	/**
	 * Instructs all SpeedMeters to purge old samples, that is samples that were stored more than MaxSecondsKept seconds ago.
	 */
	public void purgeSpeedMetersOfOldSamples() {
		for (SpeedMeter speedMeter : speedMeters) {
			speedMeter.purgeOldSamples();
		}
	}
	
	/**
	 * Resets all speed meters if refresh interval has lowered.
	 */
	public void resetSpeedMetersIfRefreshIntervalLowered() {
		int refreshIntervalSecs = settingsMgr.getAutoRefreshIntervalSecs();
		// Only a lower interval resets the meters. A higher one keeps the existing samples.
		if (refreshIntervalSecs < currentAutoRefreshIntervalSecs) {
			for (SpeedMeter speedMeter : speedMeters) {
				speedMeter.reset();
			}
		}
		currentAutoRefreshIntervalSecs = refreshIntervalSecs;
	}
	
	/**
	 * Returns the max number of seconds of previous speeds to be kept
	 * given the value of the refresh interval set in settings.
	 * @param autoRefreshIntervalSecs The refresh interval set in settings.
	 */
	private int getMaxSecondsKeptFromAutoRefreshIntervalSecs(int autoRefreshIntervalSecs) {
		// Accepted range is 1 to 5 seconds. This is checked only when assertions are enabled.
		assert autoRefreshIntervalSecs > 0 && autoRefreshIntervalSecs <= 5;
		// Example: 2 s gives 60 s of samples kept; 4 s gives 120 s.
		return autoRefreshIntervalSecs <= 3 ? 60 : 120;  
	}

	/**
	 * Returns current Mobile counting data.
	 */
	public MobileUsageCounters getMobileCtrs() {
		return mobileCtrs;
	}

	/**
	 * Returns current Wifi counting data.
	 */
	public UsageCounters getWifiCtrs() {
		return wifiCtrs;
	}
	
	/**
	 * Returns current Roaming counting data.
	 */
	public UsageCounters getRoamingCtrs() {
		return roamingCtrs;
	}
	
	
	/**
	 * Resets all counters. This doesn't reset NS day counters, which are always updated from Android API values.
	 */
	public void resetAllCounters() {
		// Only the last reset stores, so all four resets are written to storage with a single
		// storeCounterValues call.
		resetDayCounters(false);
		resetWeekCounters(false);
		resetMonthCounters(false);
		resetPlanCounters(true);
	}

	
	/**
	 * Reset plan usage to 0.
	 * @param storeCounterValuesToStorage Indicates whether counter values should be stored to storage.
	 * @return the previous mobile plan traffic (rx + tx).
	 */
	public long resetPlanCounters(boolean storeCounterValuesToStorage) {
		// Only mobile plan traffic is returned, not Wifi or roaming.
		long prevPlanTraffic = mobileCtrs.rxPlan + mobileCtrs.txPlan;
		mobileCtrs.rxPlan = mobileCtrs.txPlan = 0l;
		wifiCtrs.rxPlan = wifiCtrs.txPlan = 0l;
		roamingCtrs.rxPlan = roamingCtrs.txPlan = 0l;
		// Counting for the new plan period starts now. This value is saved only if
		// storeCounterValuesToStorage is true.
		this.planStartCountingDateMs = System.currentTimeMillis();
		if (storeCounterValuesToStorage) storeCounterValues();
		if (stdAppUsageUpdater != null) stdAppUsageUpdater.resetCountersAndAnalyticsForPeriod(UsageCounters.PeriodType.PLAN, true);
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Plan counters reset.");
		return prevPlanTraffic;
	}

	/**
	 * Reset plan usage to 0.
	 */
	public void resetPlanCounters() {
		resetPlanCounters(true);
	}

	/**
	 * Sets current mobile plan usage to passed values.
	 */
	public void setMobilePlanCounters(long newRxPlan, long newTxPlan, long newPlanStartCountingDateMs) {
		SharedPreferences.Editor editor = storage.edit();
		mobileCtrs.rxPlan = newRxPlan;
		editor.putLong(K_RX_PLAN, newRxPlan);
		mobileCtrs.txPlan = newTxPlan;
		editor.putLong(K_TX_PLAN, newTxPlan);
		planStartCountingDateMs = newPlanStartCountingDateMs;
		editor.putLong(K_PLAN_START_COUNTING_DATE_MS, newPlanStartCountingDateMs);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Mobile plan counters set.");
	}
	
	/**
	 * Sets current mobile plan usage to passed values, starting counting now.
	 */
	public void setMobilePlanCounters(long newRxPlan, long newTxPlan) {
		setMobilePlanCounters(newRxPlan, newTxPlan, System.currentTimeMillis());
	}
	
	/**
	 * Sets current wifi plan usage to passed values.
	 */
	public void setWifiPlanCounters(long newWifiRxPlan, long newWifiTxPlan) {
		SharedPreferences.Editor editor = storage.edit();
		wifiCtrs.rxPlan = newWifiRxPlan;
		editor.putLong(K_RX_PLAN_WIFI, newWifiRxPlan);
		wifiCtrs.txPlan = newWifiTxPlan;
		editor.putLong(K_TX_PLAN_WIFI, newWifiTxPlan);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Wifi plan counters set.");
	}
	
    /**
     * Sets the plan history counters.
     * Note: as opposed to other set... values this doesn't reset time-based counters nor does it
     * store any information on SHP.
     */
    public void setPlanHistory(long newMobilePlanHistory,long newTxMobilePlanHistory,long newWifiPlanHistory, long newTxWifiPlanHistory,long newRoamingPlanHistory, long newTxRoamingPlanHistory) {
    	// store current period counters only if the initial setup has actually been done
    	if (settingsMgr.wasInitialSetupCompleted()) planCountersHistory.storeCurrentPeriodHistoryCounters(newMobilePlanHistory,newTxMobilePlanHistory,newWifiPlanHistory, newTxWifiPlanHistory,newRoamingPlanHistory, newTxRoamingPlanHistory);
    }

	/**
	 * Sets current roaming plan usage to passed values.
	 */
	public void setRoamingPlanCounters(long newRoamingRxPlan, long newRoamingTxPlan) {
		SharedPreferences.Editor editor = storage.edit();
		roamingCtrs.rxPlan = newRoamingRxPlan;
		editor.putLong(K_RX_PLAN_ROAMING, newRoamingRxPlan);
		roamingCtrs.txPlan = newRoamingTxPlan;
		editor.putLong(K_TX_PLAN_ROAMING, newRoamingTxPlan);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Roaming plan counters set.");
	}
	
	/**
	 * Reset day counters to 0.
	 * @param storeCounterValuesToStorage Indicates whether counter values should be stored to storage.
	 */
	public void resetDayCounters(boolean storeCounterValuesToStorage) {
		mobileCtrs.rxDay = mobileCtrs.txDay = 0l;
		wifiCtrs.rxDay = wifiCtrs.txDay =  0l;
		roamingCtrs.rxDay = roamingCtrs.txDay = 0l;
		// Re-reads today's NetworkStats totals as the new baseline. Traffic already counted before
		// the reset is then not added back at the next update. This is done in memory only; it is
		// saved below only if requested.
		initAllXxLastNsDay(false);   // initialize NS reading (memory only)
		if (storeCounterValuesToStorage) storeCounterValues();
		if (stdAppUsageUpdater != null) stdAppUsageUpdater.resetCountersAndAnalyticsForPeriod(UsageCounters.PeriodType.DAY, true);
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Day counters reset.");
	}

	/**
	 * Reset day counters to 0.
	 */
	public void resetDayCounters() {
		resetDayCounters(true);
	}

	/**
	 * Sets current mobile day usage to provided values; the follow on calls to updateTraffic()
	 * will accumulate delta bytes from this value.
	 */
	public void setMobileDayCounters(long newMobileDay, long newMobileDayTx) {
		SharedPreferences.Editor editor = storage.edit();
		mobileCtrs.rxDay = newMobileDay;
		editor.putLong(K_RX_DAY, newMobileDay);
		mobileCtrs.txDay = newMobileDayTx;
		editor.putLong(K_TX_DAY, newMobileDayTx);
		editor.commit();
		// Stops NetworkStats from raising the value the user has just set.
		setNSDoNotAdjustDayCounterFlag(K_NS_DO_NOT_ADJUST_MOBILE_DAY_COUNTER,true);  // don't perform NS adjustments to this value
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Mobile Day counters set.");
	}
	
	/**
	 * Sets current wifi day usage to provided values; the follow on calls to updateTraffic()
	 * will accumulate delta bytes from this value.
	 */
	public void setWifiDayCounters(long newWifiDay, long newTxWifiDay) {
		SharedPreferences.Editor editor = storage.edit();
		wifiCtrs.rxDay = newWifiDay;
		editor.putLong(K_RX_DAY_WIFI, newWifiDay);
		wifiCtrs.txDay = newTxWifiDay;
		editor.putLong(K_TX_DAY_WIFI, newTxWifiDay);
		editor.commit();
		setNSDoNotAdjustDayCounterFlag(K_NS_DO_NOT_ADJUST_WIFI_DAY_COUNTER,true);  // don't perform NS adjustments to this value
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Wifi Day counters set.");
	}
	
    /**
     * Sets the Day history counters.
     * Note: as opposed to other set... values this doesn't reset time-based counters nor does it
     * store any information on SHP.
     */
    public void setDayHistory(long newDayHistory,long newTxDayHistory,long newWifiDayHistory, long newTxWifiDayHistory,long newRoamingDayHistory, long newTxRoamingDayHistory) {
    	dayCountersHistory.storeTodaysCounters(newDayHistory,newTxDayHistory,newWifiDayHistory, newTxWifiDayHistory,newRoamingDayHistory, newTxRoamingDayHistory);
    }

	/**
	 * Sets current roaming day usage to provided values; the follow on calls to updateTraffic()
	 * will accumulate delta bytes from this value.
	 */
	public void setRoamingDayCounters(long newRoamingDay, long newRoamingTxDay) {
		SharedPreferences.Editor editor = storage.edit();
		roamingCtrs.rxDay = newRoamingDay;
		editor.putLong(K_RX_DAY_ROAMING, newRoamingDay);
		roamingCtrs.txDay = newRoamingTxDay;
		editor.putLong(K_TX_DAY_ROAMING, newRoamingTxDay);
		editor.commit();
		// Roaming shares the mobile flag because both are aligned against the same mobile
		// NetworkStats day total.
		setNSDoNotAdjustDayCounterFlag(K_NS_DO_NOT_ADJUST_MOBILE_DAY_COUNTER,true);  // don't perform NS adjustments to this value
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Roaming Day counters set.");
	}
	
	/**
	 * Reset week counters to 0.
	 * @param storeCounterValuesToStorage Indicates whether counter values should be stored to storage.
	 */
	public void resetWeekCounters(boolean storeCounterValuesToStorage) {
		mobileCtrs.rxWeek = mobileCtrs.txWeek = 0l;
		wifiCtrs.rxWeek = wifiCtrs.txWeek = 0l;
		roamingCtrs.rxWeek = roamingCtrs.txWeek = 0l;
		if (storeCounterValuesToStorage) storeCounterValues();
		if (stdAppUsageUpdater != null) stdAppUsageUpdater.resetCountersAndAnalyticsForPeriod(UsageCounters.PeriodType.WEEK, true);
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Week counters reset.");
	}

	/**
	 * Reset week counters to 0.
	 */
	public void resetWeekCounters() {
		resetWeekCounters(true);
	}
	
	/**
	 * Sets current mobile week usage to provided values; the follow on calls to updateTraffic()
	 * will accumulate delta bytes from this value.
	 */
	public void setMobileWeekCounters(long newMobileWeek, long newMobileWeekTx) {
		SharedPreferences.Editor editor = storage.edit();
		mobileCtrs.rxWeek = newMobileWeek;
		editor.putLong(K_RX_WEEK, newMobileWeek);
		mobileCtrs.txWeek = newMobileWeekTx;
		editor.putLong(K_TX_WEEK, newMobileWeekTx);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Week mobile counters set.");
	}
	
	/**
	 * Sets current wifi week usage to provided values; the follow on calls to updateTraffic()
	 * will accumulate delta bytes from this value.
	 */
	public void setWifiWeekCounters(long newWifiWeek, long newTxWifiWeek) {
		SharedPreferences.Editor editor = storage.edit();
		wifiCtrs.rxWeek = newWifiWeek;
		editor.putLong(K_RX_WEEK_WIFI, newWifiWeek);
		wifiCtrs.txWeek = newTxWifiWeek;
		editor.putLong(K_TX_WEEK_WIFI, newTxWifiWeek);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Wifi Week counters set.");
	}
	
    /**
     * Sets the Week history counters.
     * Note: as opposed to other set... values this doesn't reset time-based counters nor does it
     * store any information on SHP.
     */
    public void setWeekHistory(long newWeekHistory,long newTxWeekHistory,long newWifiWeekHistory, long newTxWifiWeekHistory,long newRoamingWeekHistory, long newTxRoamingWeekHistory) {
    	weekCountersHistory.storeWeeksCounters(newWeekHistory,newTxWeekHistory,newWifiWeekHistory, newTxWifiWeekHistory,newRoamingWeekHistory, newTxRoamingWeekHistory);
    }
	
	/**
	 * Sets current roaming week usage to provided values; the follow on calls to updateTraffic()
	 * will accumulate delta bytes from this value.
	 */
	public void setRoamingWeekCounters(long newRoamingWeek, long newRoamingTxWeek) {
		SharedPreferences.Editor editor = storage.edit();
		roamingCtrs.rxWeek = newRoamingWeek;
		editor.putLong(K_RX_WEEK_ROAMING, newRoamingWeek);
		roamingCtrs.txWeek = newRoamingTxWeek;
		editor.putLong(K_TX_WEEK_ROAMING, newRoamingTxWeek);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Roaming Week counters set.");
	}
	
	/**
	 * Reset month counters to 0.
	 * @param storeCounterValuesToStorage Indicates whether counter values should be stored to storage.
	 */
	public void resetMonthCounters(boolean storeCounterValuesToStorage) {
		mobileCtrs.rxMonth = mobileCtrs.txMonth = 0l;
		wifiCtrs.rxMonth = wifiCtrs.txMonth = 0l;
		roamingCtrs.rxMonth = roamingCtrs.txMonth = 0l;
		if (storeCounterValuesToStorage) storeCounterValues();
		if (stdAppUsageUpdater != null) stdAppUsageUpdater.resetCountersAndAnalyticsForPeriod(UsageCounters.PeriodType.MONTH, true);
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Month Counters reset.");
	}

	/**
	 * Reset month counters to 0.
	 */
	public void resetMonthCounters() {
		resetMonthCounters(true);
	}

	/**
	 * Sets current mobile month usage to provided values; the follow on calls to updateTraffic()
	 * will accumulate delta bytes from this value.
	 */
	public void setMobileMonthCounters(long newMobileMonth, long newMobileMonthTx) {
		SharedPreferences.Editor editor = storage.edit();
		mobileCtrs.rxMonth = newMobileMonth;
		editor.putLong(K_RX_MONTH, newMobileMonth);
		mobileCtrs.txMonth = newMobileMonthTx;
		editor.putLong(K_TX_MONTH, newMobileMonthTx);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Month mobile counters set.");
	}
	
	/**
	 * Sets current wifi month usage to provided values; the follow on calls to updateTraffic()
	 * will accumulate delta bytes from this value.
	 */
	public void setWifiMonthCounters(long newWifiMonth, long newTxWifiMonth) {
		SharedPreferences.Editor editor = storage.edit();
		wifiCtrs.rxMonth = newWifiMonth;
		editor.putLong(K_RX_MONTH_WIFI, newWifiMonth);
		wifiCtrs.txMonth = newTxWifiMonth;
		editor.putLong(K_TX_MONTH_WIFI, newTxWifiMonth);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Month wifi counters set.");
	}
	
    /**
     * Sets the Month history counters.
     * Note: as opposed to other set... values this doesn't reset time-based counters nor does it
     * store any information on SHP.
     */
    public void setMonthHistory(long newMonthHistory,long newTxMonthHistory,long newWifiMonthHistory, long newTxWifiMonthHistory,long newRoamingMonthHistory, long newTxRoamingMonthHistory) {
    	monthCountersHistory.storeMonthsCounters(newMonthHistory,newTxMonthHistory,newWifiMonthHistory, newTxWifiMonthHistory,newRoamingMonthHistory, newTxRoamingMonthHistory);
    }
	
	/**
	 * Sets current roaming month usage to provided values; the follow on calls to updateTraffic()
	 * will accumulate delta bytes from this value.
	 */
	public void setRoamingMonthCounters(long newRoamingMonth, long newRoamingTxMonth) {
		SharedPreferences.Editor editor = storage.edit();
		roamingCtrs.rxMonth = newRoamingMonth;
		editor.putLong(K_RX_MONTH_ROAMING, newRoamingMonth);
		roamingCtrs.txMonth = newRoamingTxMonth;
		editor.putLong(K_TX_MONTH_ROAMING, newRoamingTxMonth);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Month roaming counters set.");
	}

	/*============================== MONITOR, UPDATE COUNTERS ==============================*/

	// AppUsageUpdater instance (if available on this device)
	private AppUsageUpdater appUsageUpdater;
	
	// StdAppUsageUpdater instance (if available on this device)
	private StdAppUsageUpdater stdAppUsageUpdater;
	
	// RttAppUsageUpdater instance (if available on this device)
	private RttAppUsageUpdater rttAppUsageUpdater;

	// AndroidNetworkStatsAdapter instance (if can be used at all on this device)
	private AndroidNetworkStatsAdapter androidNetworkStatsAdapter;

	// ParamsMgr instance 
	private ParamsMgr paramsMgr;
	
	// AnalyticsMgr object
	private AnalyticsMgr analyticsMgr;


	/**
	 * Resets rxLast and txLast values after a BOOT.
	 * This will force counting current traffic for that interval.
	 */
	private synchronized void resetRxLastTxLastOnBoot() {
		SharedPreferences.Editor editor = storage.edit();
		// Mobile baselines become undetermined and the boot allowance is switched on. Wimax and
		// Wifi baselines become 0, so their next deltas count everything since boot.
		mobileCtrs.rxLast = mobileCtrs.txLast = -1l;
		editor.putLong(K_RX_LAST, mobileCtrs.rxLast);
		editor.putLong(K_TX_LAST, mobileCtrs.txLast);
		useMaxBytesBetweenBootAndFirstReading = true;
		mobileCtrs.rxLastWimax = mobileCtrs.txLastWimax = 0;
		editor.putLong(K_RX_LAST_WIMAX, mobileCtrs.rxLastWimax);
		editor.putLong(K_TX_LAST_WIMAX, mobileCtrs.txLastWimax);
		wifiCtrs.rxLast = wifiCtrs.txLast = 0l;
		editor.putLong(K_RX_LAST_WIFI, wifiCtrs.rxLast);
		editor.putLong(K_TX_LAST_WIFI, wifiCtrs.txLast);
		editor.commit();
	}
	
	/**
	 * Initializes mobile rxLast,txLast from the current reading (unless already done while getting it).
	 */
	public synchronized void initMobileRxLastTxLast() {
		MobileTrafficNumbersResult result = getCurrentMobileTrafficNumbers();
		if (!result.rxTxLastInitialized) {
			long[] mobileTrafficNumbers = result.trafficNumbers;
			// When the device is not on mobile, the baseline is left undetermined. The first
			// reading taken on mobile then sets it in updateMobileTraffic.
			initMobileRxLastTxLast(mobileTrafficNumbers != null && !NetHelper.isConnectedToInternetViaMobile(context) ? null : mobileTrafficNumbers);
		}
	}
	
	/**
	 * Sets mobile (and roaming) rxLast,txLast to the passed reading, or to undetermined if null.
	 */
	public synchronized void initMobileRxLastTxLast(long[] reading) {
		if (reading != null) {
			// Mobile and roaming share the baseline. Only the mobile keys are stored, and
			// loadCounterValues copies them into roaming.
			mobileCtrs.rxLast = roamingCtrs.rxLast = reading[0];
			mobileCtrs.txLast = roamingCtrs.txLast = reading[1];
		} else {
			// -1 marks the baseline as undetermined. The next reading taken on mobile sets it.
			mobileCtrs.rxLast = mobileCtrs.txLast = -1l;
			roamingCtrs.rxLast = roamingCtrs.txLast = -1l;
		}
		// Roaming baselines are not stored; they are copied from the mobile ones on load.
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_LAST, mobileCtrs.rxLast);
		editor.putLong(K_TX_LAST, mobileCtrs.txLast);
		editor.commit();
	}

	/**
	 * As for Wimax.
	 */
	public synchronized void initWimaxRxLastTxLast() {
		initWimaxRxLastTxLast(getCurrentWimaxTrafficNumbers());
	}
	
	/**
	 * As for initMobileRxLastTxLast.
	 */
	public synchronized void initWimaxRxLastTxLast(long[] reading) {
		if (reading != null) {
			mobileCtrs.rxLastWimax = reading[0];
			mobileCtrs.txLastWimax = reading[1];
		} else {
			mobileCtrs.rxLastWimax = mobileCtrs.txLastWimax = -1l;
		}
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_LAST_WIMAX, mobileCtrs.rxLastWimax);
		editor.putLong(K_TX_LAST_WIMAX, mobileCtrs.txLastWimax);
		editor.commit();
	}

	/**
	 * As for Mobile/Wimax.
	 */
	public synchronized void initWifiRxLastTxLast() {
		initWifiRxLastTxLast(getCurrentWifiTrafficNumbers());
	}
	
	/**
	 * As for initMobileRxLastTxLast.
	 */
	public synchronized void initWifiRxLastTxLast(long[] reading) {
		if (reading != null) {
			wifiCtrs.rxLast = reading[0];
			wifiCtrs.txLast = reading[1];
		} else {
			wifiCtrs.rxLast = wifiCtrs.txLast = -1l;
		}
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_LAST_WIFI, wifiCtrs.rxLast);
		editor.putLong(K_TX_LAST_WIFI, wifiCtrs.txLast);
		editor.commit();
	}

	/**
	 * Init day NetworkStats counters to unknown (for mobile and wifi).
	 */
	private void initAllXxLastNsDayToUndetermined() {
		initAllXxLastNsDay(TRAFFIC_UNDETERMINED);
	}
	
	/**
	 * Init day NetworkStats counters to 0 (for mobile and wifi).
	 */
	private void initAllXxLastNsDayToZero() {
		initAllXxLastNsDay(0l);		
	}
	
	/**
	 * Init day NetworkStats counters to the passed value (for mobile and wifi).
	 */
	private synchronized void initAllXxLastNsDay(long value) {
		mobileCtrs.rxNsDay = mobileCtrs.txNsDay = value;
		mobileCtrs.rxNsDayWimax = mobileCtrs.txNsDayWimax = value;
		roamingCtrs.rxNsDay = roamingCtrs.txNsDay = value;
		roamingCtrs.rxNsDayWimax = roamingCtrs.txNsDayWimax = value;
		wifiCtrs.rxNsDay = wifiCtrs.txNsDay = value;
	}
	
	/**
	 * Get NetworkStats day counter values and optionally store them in shared preferences storage.
	 */
	public synchronized void initAllXxLastNsDay(boolean save) {
		// Set to undetermined first, so any type whose query fails or is skipped stays
		// undetermined instead of keeping a stale value.
		initAllXxLastNsDayToUndetermined();
		if (useNetworkStatsFunctions(context)) {
			long dateMs = System.currentTimeMillis();
			long startOfDayMs = Util.getStartOfDayDateMs(dateMs);
			// The end of the interval is clipped to now, so the query covers today up to the
			// current time.
			long endOfDayMs = Math.min(dateMs, Util.getEndOfDayDateMs(startOfDayMs));
			long[] mobileDayStats = androidNetworkStatsAdapter.getSummaryUsage(ConnectivityManager.TYPE_MOBILE, startOfDayMs, endOfDayMs);
			if (mobileDayStats != null) {
				mobileCtrs.rxNsDay = roamingCtrs.rxNsDay = mobileDayStats[0];
				mobileCtrs.txNsDay = roamingCtrs.txNsDay = mobileDayStats[1];
			}
			// Wimax is queried only when it is counted as mobile. Otherwise its NS baseline stays
			// undetermined.
			if (isWimaxSupported && countWimaxAsMobile) {
				long[] wimaxDayStats = androidNetworkStatsAdapter.getSummaryUsage(ConnectivityManager.TYPE_WIMAX, startOfDayMs, endOfDayMs);
				if (wimaxDayStats != null) {
					mobileCtrs.rxNsDayWimax = roamingCtrs.rxNsDayWimax = wimaxDayStats[0];
					mobileCtrs.txNsDayWimax = roamingCtrs.txNsDayWimax = wimaxDayStats[1];
				}
			}
			long[] wifiDayStats = androidNetworkStatsAdapter.getSummaryUsage(ConnectivityManager.TYPE_WIFI, null, startOfDayMs, endOfDayMs);
			if (wifiDayStats != null) {
				wifiCtrs.rxNsDay = wifiDayStats[0];
				wifiCtrs.txNsDay = wifiDayStats[1];
			}
		}
		if (save) storeAllXxLastNsDay();
	}
	
	/**
	 * Saves NetworkStats day counter values (mobile, wimax and wifi) to storage.
	 */
	private synchronized void storeAllXxLastNsDay() {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_NS_DAY, mobileCtrs.rxNsDay);
		editor.putLong(K_TX_NS_DAY, mobileCtrs.txNsDay);
		editor.putLong(K_RX_NS_DAY_WIMAX, mobileCtrs.rxNsDayWimax);
		editor.putLong(K_TX_NS_DAY_WIMAX, mobileCtrs.txNsDayWimax);
		editor.putLong(K_RX_NS_DAY_WIFI, wifiCtrs.rxNsDay);
		editor.putLong(K_TX_NS_DAY_WIFI, wifiCtrs.txNsDay);
		editor.commit();
	}
	
	// results of an updateTraffic call
	public static class UpdateTrafficInfo {
		/**
		 * Deltas are for this update only; plan fields are the totals after it.
		 * previousTimeUpdatedMs is -1 when built with the default constructor.
		 */
		public long timestampMs;
		public long previousTimeUpdatedMs;
		public long rxDelta;
		public long txDelta;
		public long rxPlan;
		public long txPlan;
		public long startCountingDateMs;
		public long rxDeltaWifi;
		public long txDeltaWifi;
		public long rxPlanWifi;
		public long txPlanWifi;
		public long rxDeltaRoaming;
		public long txDeltaRoaming;
		public long rxPlanRoaming;
		public long txPlanRoaming;
		
		public UpdateTrafficInfo(long timestampMs, long previousTimeUpdatedMs, long rxDelta, long txDelta, long rxPlan, long txPlan,
					long startCountingDateMs, long rxDeltaWifi,	long txDeltaWifi, long rxPlanWifi, long txPlanWifi,
					long rxDeltaRoaming, long txDeltaRoaming, long rxPlanRoaming, long txPlanRoaming) {
			this.timestampMs = timestampMs;
			this.previousTimeUpdatedMs = previousTimeUpdatedMs;
			this.rxDelta = rxDelta;
			this.txDelta = txDelta;
			this.rxPlan = rxPlan;
			this.txPlan = txPlan;
			this.startCountingDateMs = startCountingDateMs;
			this.rxDeltaWifi = rxDeltaWifi;
			this.txDeltaWifi = txDeltaWifi;
			this.rxPlanWifi = rxPlanWifi;
			this.txPlanWifi = txPlanWifi;
			this.rxDeltaRoaming = rxDeltaRoaming;
			this.txDeltaRoaming = txDeltaRoaming;
			this.rxPlanRoaming = rxPlanRoaming;
			this.txPlanRoaming = txPlanRoaming;
			}
		
		public UpdateTrafficInfo() {
			this(System.currentTimeMillis(), -1, 0, 0, 0, 0,0 , 0, 0, 0, 0, 0, 0, 0, 0);
		}
	}
	
	/**
	 * Updates Wifi, Mobile and Roaming counters with the traffic since the last update, stores the counters,
	 * updates speed meters, notifies data usage listeners and app usage updater.
	 * 
	 * Returns a class UpdateTrafficInfo that is better to read than a huge set of long values.
	 */
	public UpdateTrafficInfo updateTraffic(NetMonitorService.TrafficUpdateCause trafficUpdateReason, NetMonitorService.MobileConnectionState curNetworkState, NetMonitorService.MobileConnectionState prevNetworkState) {
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("updateTraffic called, reason: %s, curNetworkState: %s, prevNetworkState: %s", trafficUpdateReason, curNetworkState, prevNetworkState));
		long startUpdateTrafficTimeMs = SystemClock.uptimeMillis();

		// if we moved across days, keep day history updated
		timeChangeDetector.checkDayChange();

		// get date for counting & last counting date 
		long dateMs = System.currentTimeMillis();
		long previousTimeUpdatedMs = getLastTimeUpdatedMs();
		// On the first update there is no stored time, so the previous time is taken as now and
		// the interval shown in logs is 0.
		if (previousTimeUpdatedMs == -1l) {
			previousTimeUpdatedMs = dateMs;
		}
		
		boolean isRoaming = NetHelper.isRoaming(context);
		
		boolean useTrafficStatsFunctions = useTrafficStatsFunctions(context);
		boolean useNetworkStatsFunctions = useNetworkStatsFunctions(context);
		
		boolean canUseNetworkStatsForWifi = useNetworkStatsFunctions && androidNetworkStatsAdapter.isAvailableOnThisDevice(context, ConnectivityManager.TYPE_WIFI);

		// i.e. if we can't use netstats and we're not falling back to TrafficStats => must use interface
		boolean wifiUsingInterfaceReading = !canUseNetworkStatsForWifi && !useTrafficStatsFunctions;

		// Wifi counting (USB-tethered traffic is counted as Wifi when connected via Wifi)
		long[] wifiUsbTetheredTraffic = wifiUsingInterfaceReading && NetHelper.isConnectedToInternetViaWifi(context) && NetHelper.isTetheringViaUsb(context) && NetHelper.isTetheringViaBluetooth(context) && appUsageUpdater != null
				? appUsageUpdater.getUsbTetheredDeltaUsage(true) : new long[] {0l, 0l};
		long[] wifiReading = updateWifiTraffic(canUseNetworkStatsForWifi, wifiUsbTetheredTraffic, wifiUsingInterfaceReading, dateMs, previousTimeUpdatedMs);

		// traffic to be counted as mobile: Wifi tethering traffic plus USB-tethered traffic when connected via mobile
		long[] trafficCountedAsMobile = { wifiReading[4], wifiReading[5] };
		if (wifiUsingInterfaceReading && NetHelper.isConnectedToInternetViaMobile(context) && NetHelper.isTetheringViaUsb(context) && NetHelper.isTetheringViaBluetooth(context) && appUsageUpdater != null) {
			long[] mobileUsbTetheredTraffic = appUsageUpdater.getUsbTetheredDeltaUsage(true);
			trafficCountedAsMobile[0] += mobileUsbTetheredTraffic[0];
			trafficCountedAsMobile[1] += mobileUsbTetheredTraffic[1];
		}

		// Mobile counting 
		long[] mobileReading = updateMobileTraffic(useNetworkStatsFunctions, trafficCountedAsMobile, dateMs, previousTimeUpdatedMs, isRoaming);
		
		// store current counter values
		storeCounterValues();
		
		// construct big chunk object
		long deltaRxRoaming, deltaTxRoaming, deltaRx, deltaTx;
		// Mobile traffic is reported as either roaming or local, never split between the two.
		if (isRoaming) {
			deltaRx = 0;
			deltaTx = 0;
			deltaRxRoaming = mobileReading[0];
			deltaTxRoaming = mobileReading[1];
		} else {
			deltaRx = mobileReading[0];
			deltaTx = mobileReading[1];
			deltaRxRoaming = 0;
			deltaTxRoaming = 0;
		}
		UpdateTrafficInfo updateTrafficInfo = new UpdateTrafficInfo(	dateMs, previousTimeUpdatedMs, 
																		deltaRx, deltaTx, mobileCtrs.rxPlan, mobileCtrs.txPlan, mobileReading[4],
																		wifiReading[0], wifiReading[1], wifiReading[2], wifiReading[3],
																		deltaRxRoaming, deltaTxRoaming, roamingCtrs.rxPlan, roamingCtrs.txPlan);
		
		// update speed counters
		getSpeedMeter(UsageCounters.UsageType.LOCAL).addMeasurement(mobileCtrs.rxSpeed,mobileCtrs.txSpeed,dateMs);
		getSpeedMeter(UsageCounters.UsageType.WIFI).addMeasurement(wifiCtrs.rxSpeed,wifiCtrs.txSpeed,dateMs);
		getSpeedMeter(UsageCounters.UsageType.ROAMING).addMeasurement(roamingCtrs.rxSpeed,roamingCtrs.txSpeed,dateMs);
		
		// notify listeners, purging the list if we find a cleared reference while iterating
		synchronized(dataUsageListeners) {
			boolean purge = false;
			for (WeakReference<DataUsageListener> d : dataUsageListeners) {
				DataUsageListener l = d.get();
				if (l == null) {
					purge = true;
					continue;
				}
				// Each listener is guarded on its own, so one failing listener does not stop the
				// rest or the update.
				try {
					l.onUsageUpdated(UsageCounters.UsageType.ROAMING,deltaRxRoaming,deltaTxRoaming);
					l.onUsageUpdated(UsageCounters.UsageType.LOCAL,deltaRx,deltaTx);
					l.onUsageUpdated(UsageCounters.UsageType.WIFI,wifiReading[0],wifiReading[1]);
				} catch (Exception e) {
					// fail gracefully
					if (Log.isLoggable(TAG,Log.DEBUG)) Log.d(TAG,"Unable to invoke data usage listener onUsageUpdated() => ignored.");
					LogUtils.error(context,"NetworkMonitor.updateTraffic",e);
				}
			}
			if (purge) purgeDataUsageListeners();
		}	
		
		if (appUsageUpdater != null) {
			appUsageUpdater.updateUsages(useNetworkStatsFunctions ? androidNetworkStatsAdapter : null, isWimaxSupported && countWimaxAsMobile, curNetworkState, prevNetworkState, updateTrafficInfo, countRoamingAsMobile, true);
		}
		
		// log function
		long execTimeMs = SystemClock.uptimeMillis() - startUpdateTrafficTimeMs;
		if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, String.format("updateTraffic completed in %d ms",execTimeMs));

		return updateTrafficInfo;
	}
	
	
	/**
	 * Updates Mobile counters (Roaming ones if roaming) and returns
	 * { rxDelta, txDelta, rxPlan, txPlan, planStartCountingDateMs }.
	 * Deltas are computed from raw readings (interface or TrafficStats) and, if available, replaced by NetworkStats
	 * day deltas; WIMAX traffic is added if counted as mobile. Traffic on a VPN is not counted unless connected via mobile.
	 */
	private long[] updateMobileTraffic(boolean canUseNetworkStats, long[] trafficCountedAsMobile, long dateMs, long previousTimeUpdatedMs, boolean isRoaming) {
		TrafficCountingLogger.CountingRecord nsCountingRecord = null;
		boolean nsDeltasComputed = false;
		// All deltas go to either the roaming set or the mobile set, never both. The two sets
		// share their last-reading and NS baselines, which are copied across further down.
		MobileUsageCounters currentQuotaCtrs = isRoaming ? roamingCtrs : mobileCtrs;
		long deltaRx = 0;
		long deltaTx = 0;
		
		// read traffic numbers
		long[] readings = (getCurrentMobileTrafficNumbers()).trafficNumbers;
		TrafficCountingLogger.CountingRecord mobileRawCountingRecord;
		if (readings != null) {
			long rxReading = readings[0];
			long txReading = readings[1];
			long rxLastAdjusted = NetHelper.adjustLastCtrValueIfNeeded(rxReading, currentQuotaCtrs.rxLast);
			long txLastAdjusted = NetHelper.adjustLastCtrValueIfNeeded(txReading, currentQuotaCtrs.txLast);
	    	boolean connectedToInternetViaMobile = NetHelper.isConnectedToInternetViaMobile(context);
			// calculate delta traffic, unless a VPN is active and we're not on mobile
			if (!isVpnActive() || connectedToInternetViaMobile) {
				deltaRx = rxReading - rxLastAdjusted;
				deltaTx = txReading - txLastAdjusted;
			}
			
			mobileRawCountingRecord = mobileCountingLogger != null ? mobileCountingLogger.getRecord(context, rxReading, txReading, currentQuotaCtrs.rxLast, currentQuotaCtrs.txLast, deltaRx + deltaTx) : null;
			if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("Mobile deltas (OLD method): rx=%d tx=%d",deltaRx,deltaTx));
			
			// after a boot, the first reading is counted entirely only if it accounts for less than MAX_BYTES_BETWEEN_BOOT_AND_FIRST_READING
			boolean resetMobileNumbersOnBoot = useMaxBytesBetweenBootAndFirstReading && rxReading + txReading < MAX_BYTES_BETWEEN_BOOT_AND_FIRST_READING;
			boolean connectedToInternetViaMobile2 = NetHelper.isConnectedToInternetViaMobile(context);
			
			// DROP-RISE pattern: reading dropped below last one but rose above the previous one while on mobile
			// => resume counting from the previous reading
			boolean dropRiseDetected = false;
			// Baseline rules for rx. An unknown baseline (-1) is set only while connected via
			// mobile. A reading at or above the baseline moves the baseline forward. A drop below
			// the baseline moves it only in the drop-rise case; otherwise the baseline stays where
			// it is.
			if (currentQuotaCtrs.rxLast != -1) {				
				if (rxReading < currentQuotaCtrs.rxLast) {
					// Drop-rise example: rxLast=5,000, rxBytesPrev=1,200, reading=1,800. The
					// reading fell below rxLast but rose above the last mobile reading, so the
					// baseline becomes 1,200 and counting resumes from there.
					if (rxBytesPrev != -1 && connectedToInternetViaMobile2 && rxReading > rxBytesPrev) {
						currentQuotaCtrs.rxLast = rxBytesPrev;
						dropRiseDetected = true;
					}
				} else {
					currentQuotaCtrs.rxLast = rxReading;
				}
			} else if (connectedToInternetViaMobile2) {
				// A zero baseline makes later deltas include everything since boot. The reading
				// itself is used as the baseline when the boot check does not apply.
				currentQuotaCtrs.rxLast = resetMobileNumbersOnBoot ? 0 : rxReading;
			}
			if (currentQuotaCtrs.txLast != -1) {
				if (txReading < currentQuotaCtrs.txLast) {
					if (txBytesPrev != -1 && connectedToInternetViaMobile2 && txReading > txBytesPrev) {
						currentQuotaCtrs.txLast = txBytesPrev;
						dropRiseDetected = true;
					}
				} else {
					currentQuotaCtrs.txLast = txReading;
				}
			} else if (connectedToInternetViaMobile2) {
				currentQuotaCtrs.txLast = resetMobileNumbersOnBoot ? 0 : txReading;
			}

			// mobile and roaming counters share the last readings
			mobileCtrs.rxLast = roamingCtrs.rxLast = currentQuotaCtrs.rxLast;
			mobileCtrs.txLast = roamingCtrs.txLast = currentQuotaCtrs.txLast;
			
			// rxBytesPrev and txBytesPrev record only readings taken on mobile. The drop-rise test
			// therefore compares against the last reading made on mobile, not the last reading
			// made on any network.
			if (connectedToInternetViaMobile2) {
				rxBytesPrev = rxReading;
				txBytesPrev = txReading;
			}
			if (dropRiseDetected && Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "Mobile counters DROP-INCREASE pattern detected - resuming counting from there.");
			
			// once both last readings are known the boot check is over
			if (useMaxBytesBetweenBootAndFirstReading && currentQuotaCtrs.rxLast != -1 && currentQuotaCtrs.txLast != -1) useMaxBytesBetweenBootAndFirstReading = false;  
		} else if (mobileCountingLogger != null) {
			// null reading obtained => no increment
			mobileRawCountingRecord = mobileCountingLogger.getRecord(context, -2, -2, currentQuotaCtrs.rxLast, currentQuotaCtrs.txLast, 0);
		} else {
			mobileRawCountingRecord = null;
		}

		// NetworkStats
		boolean useNetworkStatsForMobile = canUseNetworkStats && androidNetworkStatsAdapter.isAvailableOnThisDevice(context, ConnectivityManager.TYPE_MOBILE);
		long intervalStartDateMs = 0, intervalEndDateMs = 0;
		long nsMobileRxReading = 0, nsMobileTxReading = 0;
		if (useNetworkStatsForMobile) {
			intervalStartDateMs = Util.getStartOfDayDateMs(dateMs);
			intervalEndDateMs = Math.min(dateMs, Util.getEndOfDayDateMs(intervalStartDateMs));
			long[] mobileNetworkStatsReadings = androidNetworkStatsAdapter.getSummaryUsage(ConnectivityManager.TYPE_MOBILE, intervalStartDateMs, intervalEndDateMs);
			if (mobileNetworkStatsReadings != null) {
				nsMobileRxReading = mobileNetworkStatsReadings[0];
				nsMobileTxReading = mobileNetworkStatsReadings[1];
				// The first NetworkStats reading after an undetermined baseline only seeds the
				// baseline. In that case the raw-reading deltas computed above are kept for this
				// update.
				if (currentQuotaCtrs.rxNsDay != TRAFFIC_UNDETERMINED) {
					deltaRx = nsMobileRxReading - currentQuotaCtrs.rxNsDay;
					deltaTx = nsMobileTxReading - currentQuotaCtrs.txNsDay;
					assert deltaRx >= 0 && deltaTx >= 0;  // day counters are always increasing
					nsDeltasComputed = true;
					nsCountingRecord = mobileCountingLogger != null ? mobileCountingLogger.getRecord(context, nsMobileRxReading, nsMobileTxReading, currentQuotaCtrs.rxNsDay, currentQuotaCtrs.txNsDay, deltaRx + deltaTx) : null;
				}
				// The NS baseline is refreshed on every successful reading, whether or not NS
				// deltas were used. Mobile and roaming share it.
				mobileCtrs.rxNsDay = roamingCtrs.rxNsDay = nsMobileRxReading;
				mobileCtrs.txNsDay = roamingCtrs.txNsDay = nsMobileTxReading;
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("Mobile deltas (NEW method, interval=%d ms)): rx=%d tx=%d [today: %s + %s = %s]",dateMs-previousTimeUpdatedMs,deltaRx,deltaTx, Util.humanizeBytesShort(nsMobileRxReading),Util.humanizeBytes(nsMobileTxReading),Util.humanizeBytes(nsMobileRxReading+nsMobileTxReading)));
			} else {
				if (mobileCountingLogger != null) mobileCountingLogger.record(context, "NetworkStats method call failure!");
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG,  String.format("Mobile deltas (NEW method, interval=%d ms): NetworkStats error",dateMs-previousTimeUpdatedMs));
			}
		} else {
			// no NS reading => reset counters
			if (currentQuotaCtrs.rxNsDay != TRAFFIC_UNDETERMINED) {
				mobileCtrs.rxNsDay = mobileCtrs.txNsDay = TRAFFIC_UNDETERMINED;
				roamingCtrs.rxNsDay = roamingCtrs.txNsDay = TRAFFIC_UNDETERMINED;
			}
		}

		// Wimax counting
		long deltaWimaxRx = 0, deltaWimaxTx = 0;
		long nsWimaxRxReading = 0, nsWimaxTxReading = 0;
		if (isWimaxSupported && countWimaxAsMobile) {
			long[] wt  = getCurrentWimaxTrafficNumbers();
			if (wt != null) {
				long rxLastWimaxAdjusted = NetHelper.adjustLastCtrValueIfNeeded(wt[0], currentQuotaCtrs.rxLastWimax);
				long txLastWimaxAdjusted = NetHelper.adjustLastCtrValueIfNeeded(wt[1], currentQuotaCtrs.txLastWimax);
				if (rxLastWimaxAdjusted != currentQuotaCtrs.rxLastWimax || txLastWimaxAdjusted != currentQuotaCtrs.txLastWimax) Log.w(TAG, "updateMobileTraffic: had to adjust rxLastWimax and/or txLastWimax (WIMAX interface restarted?)");
				if (!isVpnActive() || NetHelper.isConnectedToInternetViaWimax(context)) {
					deltaWimaxRx = wt[0] - rxLastWimaxAdjusted;
					deltaWimaxTx = wt[1] - txLastWimaxAdjusted;
				}
				mobileCtrs.rxLastWimax = roamingCtrs.rxLastWimax = wt[0];
				mobileCtrs.txLastWimax = roamingCtrs.txLastWimax = wt[1];
			}
			if (canUseNetworkStats && androidNetworkStatsAdapter.isAvailableOnThisDevice(context, ConnectivityManager.TYPE_WIMAX)) {
				long[] wimaxNetworkStatsReadings = androidNetworkStatsAdapter.getSummaryUsage(ConnectivityManager.TYPE_WIMAX, intervalStartDateMs, intervalEndDateMs);
				if (wimaxNetworkStatsReadings != null) {
					nsWimaxRxReading = wimaxNetworkStatsReadings[0];
					nsWimaxTxReading = wimaxNetworkStatsReadings[1];
					if (currentQuotaCtrs.rxNsDayWimax != TRAFFIC_UNDETERMINED) {
						deltaWimaxRx = nsWimaxRxReading - currentQuotaCtrs.rxNsDayWimax;
						deltaWimaxTx = nsWimaxTxReading - currentQuotaCtrs.txNsDayWimax;
						assert deltaWimaxRx >= 0 && deltaWimaxTx >= 0;  // day counters are always increasing
					}
					mobileCtrs.rxNsDayWimax = roamingCtrs.rxNsDayWimax = nsWimaxRxReading;
					mobileCtrs.txNsDayWimax = roamingCtrs.txNsDayWimax = nsWimaxTxReading;
				}
			} else if (currentQuotaCtrs.rxNsDayWimax != TRAFFIC_UNDETERMINED) {
				mobileCtrs.rxNsDayWimax = mobileCtrs.txNsDayWimax = TRAFFIC_UNDETERMINED;
				roamingCtrs.rxNsDayWimax = roamingCtrs.txNsDayWimax = TRAFFIC_UNDETERMINED;
			}
		}

		// traffic counted as mobile is used only if NetworkStats are not used for mobile
		long totalDelta = deltaRx + deltaTx;
		long extraRx, extraTx;
		if (!useNetworkStatsForMobile) {
			extraRx = trafficCountedAsMobile[0];
			extraTx = trafficCountedAsMobile[1];
		} else {
			extraRx = 0;
			extraTx = 0;
		}
		long rxToAdd, txToAdd;
		if (!nsDeltasComputed && totalDelta < (extraRx + extraTx) * 0.9 && NetHelper.isConnectedToInternetViaMobile(context)) {
			rxToAdd = extraRx + deltaRx + deltaWimaxRx;
			txToAdd = extraTx + deltaTx + deltaWimaxTx;
		} else {
			rxToAdd = deltaRx + deltaWimaxRx;
			txToAdd = deltaTx + deltaWimaxTx;
		}

		// align day counters to NetworkStats day values if they're lower (unless the user set them)
		boolean doNotAdjustDayCounter = getNSDoNotAdjustDayCounterFlag(K_NS_DO_NOT_ADJUST_MOBILE_DAY_COUNTER);
		if (nsDeltasComputed && !doNotAdjustDayCounter) {
			if (rxToAdd >= 0) {
				// Raises the delta so the day counters are not below the NetworkStats day total,
				// and never lowers it. Example: NS total 10,000, mobile day 7,000, roaming day
				// 1,000, rxToAdd 500 gives missingRx 1,500, so 2,000 is added. A negative delta
				// skips this step.
				long missingRx = nsMobileRxReading + nsWimaxRxReading - (mobileCtrs.rxDay + roamingCtrs.rxDay + rxToAdd);
				if (missingRx > 0) rxToAdd += missingRx;
			}
			if (txToAdd >= 0) {
				long missingTx = nsMobileTxReading + nsWimaxTxReading - (mobileCtrs.txDay + roamingCtrs.txDay + txToAdd);
				if (missingTx > 0) txToAdd += missingTx;
			}
		}

		// Only positive amounts are added, so a negative delta never lowers plan, day, week or
		// month counters.
		if (rxToAdd > 0) {
			currentQuotaCtrs.rxPlan += rxToAdd;
			currentQuotaCtrs.rxDay += rxToAdd;
			currentQuotaCtrs.rxWeek += rxToAdd;
			currentQuotaCtrs.rxMonth += rxToAdd;
			currentQuotaCtrs.rxSpeedUsage += rxToAdd;
		}
		if (txToAdd > 0) {
			currentQuotaCtrs.txPlan += txToAdd;
			currentQuotaCtrs.txDay += txToAdd;
			currentQuotaCtrs.txWeek += txToAdd;
			currentQuotaCtrs.txMonth += txToAdd;
			currentQuotaCtrs.txSpeedUsage += txToAdd;
		}
		
		// calculate rx,tx speed vs previous reading
		if (readings == null && !useNetworkStatsForMobile) {
			currentQuotaCtrs.resetSpeedCounters(dateMs);
		} else {
			// Usage builds up until at least SPEED_CALC_MIN_SAMPLING_TIME_MS has passed, and only
			// then is a bytes-per-second speed derived. Example: 50,000 bytes over 2,000 ms gives
			// 25,000 B/s. An update 300 ms after the last one leaves the previous speed in place.
			long measurementInterval = dateMs - currentQuotaCtrs.speedStartCountingDateMs;
			if (measurementInterval >= SPEED_CALC_MIN_SAMPLING_TIME_MS) {
				currentQuotaCtrs.rxSpeed = currentQuotaCtrs.rxSpeedUsage * 1000l / measurementInterval;
				currentQuotaCtrs.txSpeed = currentQuotaCtrs.txSpeedUsage * 1000l / measurementInterval;
				currentQuotaCtrs.speedStartCountingDateMs = dateMs;
				currentQuotaCtrs.rxSpeedUsage = currentQuotaCtrs.txSpeedUsage = 0l;
			}
		}
		
		// store current updateTraffic date
		mobileCtrs.lastTimeUpdatedMs = roamingCtrs.lastTimeUpdatedMs = dateMs;
		
		// log NS record if NS deltas were used, raw record otherwise
		if (mobileCountingLogger != null) {
			if (!nsDeltasComputed) nsCountingRecord = mobileRawCountingRecord;
			if (nsCountingRecord != null) mobileCountingLogger.record(context, nsCountingRecord);
		} 
		
		// The caller reads [0], [1] as deltas and [4] as the plan start date. [2], [3] hold the
		// plan counters of whichever set was updated (roaming when roaming).
		return new long[] { rxToAdd, txToAdd, currentQuotaCtrs.rxPlan, currentQuotaCtrs.txPlan, this.planStartCountingDateMs };
	}
	
	/*=============== VPN ==================*/

	private boolean isVpnActive() {
		boolean ret = false;
		switch (trackedVpnState) {
		case ON:
			ret = true;
			break;
		case OFF:
			ret = false;
			break;
		case UNKNOWN:
			// ask actual state
			String vpnInterfaceName = NetHelper.getActiveVpnInterfaceName(context);
			ret = vpnInterfaceName != null;
			if (ret) {
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("VPN is active (%s)", vpnInterfaceName));
			}
			break;
		default:
			ret = false;
			break;
		}		
		return ret;
	}

	/**
	 * Updates Wifi counters and returns
	 * { rxDelta, txDelta, rxPlan, txPlan, rxCountedAsMobile, txCountedAsMobile }.
	 * When reading from the interface and Wifi tethering is active, tethering traffic is not counted as Wifi
	 * but returned to be counted as mobile (only if tethering uses the Wifi interface).
	 */
	private long[] updateWifiTraffic(boolean canUseNetworkStats, long[] usbTetheredTraffic, boolean usingInterfaceReading, long dateMs, long previousTimeUpdatedMs) {
		long deltaRx = 0;
		long deltaTx = 0;
		long rxCountedAsMobile = 0;
		long txCountedAsMobile = 0;
		long rxReading = 0;
		long txReading = 0;
		TrafficCountingLogger.CountingRecord nsCountingRecord = null;
		boolean nsDeltasComputed = false;
		long[] readings = getCurrentWifiTrafficNumbers();
		// With no interface reading and no NetworkStats, the update returns zero deltas and leaves
		// every baseline unchanged.
		if (readings == null) {
			if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "updateWifiTraffic: Unable to read from interface (absent?) => assume previous traffic unchanged.");
			if (!canUseNetworkStats) {
				wifiCtrs.resetSpeedCounters(dateMs);
				wifiCtrs.rxNsDay = wifiCtrs.txNsDay = TRAFFIC_UNDETERMINED;
				return new long[] { 0, 0, wifiCtrs.rxPlan, wifiCtrs.txPlan, 0, 0 };
			}
		} else {
			rxReading = readings[0];
			txReading = readings[1];
			long rxLastAdjusted = NetHelper.adjustLastCtrValueIfNeeded(rxReading, wifiCtrs.rxLast);
			long txLastAdjusted = NetHelper.adjustLastCtrValueIfNeeded(txReading, wifiCtrs.txLast);
			if (rxLastAdjusted != wifiCtrs.rxLast || txLastAdjusted != wifiCtrs.txLast) Log.w(TAG, "updateWifiTraffic: had to adjust rxLastWifi and/or txLastWifi (Wifi interface restarted?)");
			// These raw deltas are replaced by NetworkStats deltas below when NS is usable and its
			// baseline is known.
			deltaRx = rxReading - rxLastAdjusted;
			deltaTx = txReading - txLastAdjusted;
			if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("Wifi deltas (OLD method): rx=%d tx=%d",deltaRx,deltaTx));
		}
		TrafficCountingLogger.CountingRecord wifiRawCountingRecord;
		if (canUseNetworkStats) {
			long intervalStartDateMs = Util.getStartOfDayDateMs(dateMs);
			long intervalEndDateMs = Math.min(dateMs, Util.getEndOfDayDateMs(dateMs));
			long[] wifiNetworkStatsReadings = androidNetworkStatsAdapter.getSummaryUsage(ConnectivityManager.TYPE_WIFI, null, intervalStartDateMs, intervalEndDateMs);
			if (wifiNetworkStatsReadings != null) {
				long nsRxReading = wifiNetworkStatsReadings[0];
				long nsTxReading = wifiNetworkStatsReadings[1];
				// As for mobile, the first NS reading after an undetermined baseline only seeds
				// it.
				if (wifiCtrs.rxNsDay != TRAFFIC_UNDETERMINED) {
					deltaRx = nsRxReading - wifiCtrs.rxNsDay;
					deltaTx = nsTxReading - wifiCtrs.txNsDay;
					assert deltaRx >= 0 && deltaTx >= 0;  // day counters are always increasing
					nsCountingRecord = wifiCountingLogger != null ? wifiCountingLogger.getRecord(context, nsRxReading, nsTxReading, wifiCtrs.rxNsDay, wifiCtrs.txNsDay, deltaRx + deltaTx) : null;
					// align day counters to NetworkStats day values if they're lower (unless the user set them)
					if (!getNSDoNotAdjustDayCounterFlag(K_NS_DO_NOT_ADJUST_WIFI_DAY_COUNTER)) {
						if (deltaRx >= 0) {
							// Example: NS total 20,000, day counter 15,000, delta 3,000 gives
							// missingRx 2,000, so deltaRx becomes 5,000 and the day counter
							// reaches the NS total.
							long missingRx = nsRxReading - (wifiCtrs.rxDay + deltaRx);
							if (missingRx > 0) deltaRx += missingRx;
						}
						if (deltaTx >= 0) {
							long missingTx = nsTxReading - (wifiCtrs.txDay + deltaTx);
							if (missingTx > 0) deltaTx += missingTx;
						}
					}
					nsDeltasComputed = true;
				}
				// The NS baseline is refreshed on every successful reading.
				wifiCtrs.rxNsDay = nsRxReading;
				wifiCtrs.txNsDay = nsTxReading;
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("Wifi deltas (NEW method, interval=%d ms)): rx=%d tx=%d [today: %s + %s = %s]",dateMs-previousTimeUpdatedMs,deltaRx,deltaTx, Util.humanizeBytes(nsRxReading),Util.humanizeBytes(nsTxReading),Util.humanizeBytes(nsRxReading+nsTxReading)));
				wifiRawCountingRecord = null;
			} else {
				if (wifiCountingLogger != null) wifiCountingLogger.record(context, "NetworkStats method call failure!");
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG,  String.format("Wifi deltas (NEW method, interval=%d ms): NetworkStats error",dateMs-previousTimeUpdatedMs));
				wifiRawCountingRecord = null;
				nsCountingRecord = null;
			}
		} else {
			// Making the baseline undetermined means the first NS reading after a gap only seeds
			// it.
			if (wifiCtrs.rxNsDay != TRAFFIC_UNDETERMINED) {
				wifiCtrs.rxNsDay = wifiCtrs.txNsDay = TRAFFIC_UNDETERMINED;
			}
			String wifiTetheringInterfaceName = NetHelper.getWifiTetheringInterfaceName(context);
			if (wifiTetheringInterfaceName != null) {
				if (wifiTetheringInterfaceName.equals(NetHelper.getWifiNetworkInterfaceName(context)) && usingInterfaceReading) {
					rxCountedAsMobile = deltaTx > 0 ? deltaTx : 0;
					if (deltaRx <= 0) deltaRx = 0;
				} else {
					if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "updateWifiTraffic: Wifi tethering on specific interface or don't count wifi as mobile => ignore Wifi usage");
					deltaRx = 0;
					rxCountedAsMobile = 0;
				}
				deltaTx = 0;
				txCountedAsMobile = deltaRx;
				deltaRx = 0;
			}
			deltaRx += usbTetheredTraffic[0];
			deltaTx += usbTetheredTraffic[1];
			wifiRawCountingRecord = wifiCountingLogger != null ? wifiCountingLogger.getRecord(context, rxReading, txReading, wifiCtrs.rxLast, wifiCtrs.txLast, deltaRx + deltaTx) : null;
			nsCountingRecord = null;
		}
		// Only positive deltas are added, so counters never go down.
		if (deltaRx > 0) {
			wifiCtrs.rxPlan += deltaRx;
			wifiCtrs.rxDay += deltaRx;
			wifiCtrs.rxWeek += deltaRx;
			wifiCtrs.rxMonth += deltaRx;
			wifiCtrs.rxSpeedUsage += deltaRx;
		}
		if (deltaTx > 0) {
			wifiCtrs.txPlan += deltaTx;
			wifiCtrs.txDay += deltaTx;
			wifiCtrs.txWeek += deltaTx;
			wifiCtrs.txMonth += deltaTx;
			wifiCtrs.txSpeedUsage += deltaTx;
		}
		// The baseline moves only when there was an actual reading. A missing reading leaves the
		// last known value in place.
		if (readings != null) {
			wifiCtrs.rxLast = rxReading;
			wifiCtrs.txLast = txReading;
		}
		// Same sampling rule as for mobile: at least SPEED_CALC_MIN_SAMPLING_TIME_MS between speed
		// computations, with usage building up until then.
		long measurementInterval = dateMs - wifiCtrs.speedStartCountingDateMs;
		if (measurementInterval >= SPEED_CALC_MIN_SAMPLING_TIME_MS) {
			wifiCtrs.rxSpeed = wifiCtrs.rxSpeedUsage * 1000l / measurementInterval;
			wifiCtrs.txSpeed = wifiCtrs.txSpeedUsage * 1000l / measurementInterval;
			wifiCtrs.speedStartCountingDateMs = dateMs;
			wifiCtrs.rxSpeedUsage = wifiCtrs.txSpeedUsage = 0l;
		}
		wifiCtrs.lastTimeUpdatedMs = dateMs;
		// log NS record if NS deltas were used, raw record otherwise
		if (wifiCountingLogger != null) {
			if (!nsDeltasComputed) nsCountingRecord = wifiRawCountingRecord;
			if (nsCountingRecord != null) wifiCountingLogger.record(context, nsCountingRecord);
		}
		return new long[] { deltaRx, deltaTx, wifiCtrs.rxPlan, wifiCtrs.txPlan, rxCountedAsMobile, txCountedAsMobile };
	}

	/**
	 * Returns the content of the mobile counting log, or null if not enabled.
	 */
	public String getMobileCountingLogContent(int count) {
		return mobileCountingLogger == null ? null : mobileCountingLogger.getLogContent(count);
	}

	/**
	 * Reads current mobile traffic numbers; if the counting method changed since the last reading,
	 * rxLast,txLast are initialized again (and the result says so).
	 */
	public synchronized MobileTrafficNumbersResult getCurrentMobileTrafficNumbers() {
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Getting traffic info for mobile interface");
		boolean useTrafficStatsFunctions = useTrafficStatsFunctions(context);
		long[] readings = doGetCurrentMobileTrafficNumbers(useTrafficStatsFunctions);
		// The first call after creation never counts as a change because currentUseTrafficStats is
		// still null.
		boolean countingMethodChanged = currentUseTrafficStats != null && useTrafficStatsFunctions != currentUseTrafficStats.booleanValue();
		if (countingMethodChanged) {
			// Readings from TrafficStats and from the interface are different counters. When the
			// method switches, the baseline is reset to the new source, or to undetermined when
			// not on mobile, so the jump between the two counters is not counted as traffic.
			initMobileRxLastTxLast(NetHelper.isConnectedToInternetViaMobile(context) ? readings : null);
		}
		currentUseTrafficStats = useTrafficStatsFunctions;
		return new MobileTrafficNumbersResult(readings, countingMethodChanged);
	}

	private long[] doGetCurrentMobileTrafficNumbers(boolean useTrafficStatsFunctions) {
		long rx;
		long tx;
		if (useTrafficStatsFunctions) {
			try {
				rx = (Long)ReflectiveDispatcher.invokeReflective(getMobileRxBytes, null, new Object[0]);
				assert getMobileTxBytes != null;
				tx = (Long)ReflectiveDispatcher.invokeReflective(getMobileTxBytes, null, new Object[0]);
			} catch (Exception e) {
				Log.e(TAG, String.format("Can't invoke TrafficStats methods: %s", e));
				return null;
			}
			// A TrafficStats call that returns UNSUPPORTED gives null, the same as a failed call,
			// so callers treat it as no reading.
			if (rx == UNSUPPORTED || tx == UNSUPPORTED) {
				Log.e(TAG, "TrafficStats methods return UNSUPPORTED");
				return null;
			}
		} else {
			String mobileIfaceName = NetHelper.getMobileNetworkInterfaceName(context);
			if (mobileIfaceName == null) return null;
			long[] readings = NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles(mobileIfaceName);
			if (readings == null) return null;
			rx = readings[0];
			tx = readings[1];
		}
		return adjustTrafficNumbers(rx, tx);
	}

	/**
	 * Returns null for invalid (negative) or all-zero readings.
	 */
	private long[] adjustTrafficNumbers(long rx, long tx) {
		// && binds tighter than ||, so this reads as (rx==0 && tx==0) || rx<0 || tx<0. A 0/0
		// reading is treated as no reading, the same as a negative one.
		return rx == 0l && tx == 0l || rx < 0l || tx < 0l ? null : new long[] { rx, tx };
	}

	private long[] adjustTrafficNumbers(long[] readings) {
		return readings != null ? adjustTrafficNumbers(readings[0], readings[1]) : null;
	}

	/**
	 * Checks again which mobile counting method is available.
	 */
	public void reCheckMobileCountingMethod() {
		checkTrafficStatsMethodsAvailability();
		NetHelper.forgetMobileNetworkInterfaceName();
	}

	public synchronized long[] getCurrentWifiTrafficNumbers() {
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Getting traffic numbers for Wifi interface");
		String wifiIfaceName = NetHelper.getWifiNetworkInterfaceName(context);
		return wifiIfaceName == null ? null : adjustTrafficNumbers(NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles(wifiIfaceName));
	}

	public synchronized long[] getCurrentWimaxTrafficNumbers() {
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Getting traffic numbers for WIMAX interface");
		String wimaxIfaceName = NetHelper.getWimaxNetworkInterfaceName(context);
		return wimaxIfaceName == null ? null : adjustTrafficNumbers(NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles(wimaxIfaceName));
	}

	/**
	 * Returns the current mobile connection state (WIMAX counts as mobile if so set).
	 */
	public NetMonitorService.MobileConnectionState getMobileNetworkState() {
		NetworkInfo info = null;
		try {
			info = cxMgr.getActiveNetworkInfo();
		} catch (Exception e) {
			if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, String.format("ConnectivityManager.getActiveNetworkInfo() error: %s", e));
			LogUtils.error(context, "NetworkMonitor.getMobileNetworkState", e);
		}
		NetMonitorService.MobileConnectionState state = NetMonitorService.MobileConnectionState.NOT_CONNECTED;
		// The state stays NOT_CONNECTED unless an active, connected mobile (or counted Wimax)
		// network is found.
		if (info == null) {
			// With no active network, the emulator is still reported as roaming when NetHelper
			// says roaming.
			if (Constants.hostDevice instanceof AndroidEmulator && NetHelper.isRoaming(context)) {
				state = NetMonitorService.MobileConnectionState.CONNECTED_ROAMING;
			}
		} else if (info.isConnected()) {
			int type = info.getType();
			// && binds tighter than ||, so Wimax counts as mobile only when countWimaxAsMobile is
			// set.
			if (NetHelper.isNetworkTypeMobile(type) || type == ConnectivityManager.TYPE_WIMAX && countWimaxAsMobile) {
				if (info.isRoaming()) {
					state = NetMonitorService.MobileConnectionState.CONNECTED_ROAMING;
				} else {
					state = NetMonitorService.MobileConnectionState.CONNECTED_LOCAL;
				}
			}
		}
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("getMobileNetworkState -> %s (active network=%s)", state, info != null ? info.getTypeName() : "null"));
		return state;
	}

	public boolean isConnectedToMobileNetwork() {
		return isConnectedToMobileNetwork(getMobileNetworkState());
	}

	public static boolean isConnectedToMobileNetwork(NetMonitorService.MobileConnectionState state) {
		return state == NetMonitorService.MobileConnectionState.CONNECTED_ROAMING || state == NetMonitorService.MobileConnectionState.CONNECTED_LOCAL;
	}

	public boolean isRoamingOnMobileNetwork() {
		return isRoamingOnMobileNetwork(getMobileNetworkState());
	}

	public static boolean isRoamingOnMobileNetwork(NetMonitorService.MobileConnectionState state) {
		return state == NetMonitorService.MobileConnectionState.CONNECTED_ROAMING;
	}

	public long getLastTimeUpdatedMs() {
		return mobileCtrs.lastTimeUpdatedMs;
	}

	private void setNSDoNotAdjustDayCounterFlag(String key, boolean value) {
		TechParamsHelper.storeBooleanParam(context, key, value);
	}

	public boolean getNSDoNotAdjustDayCounterFlag(String key) {
		return TechParamsHelper.getBooleanParam(context, key, false);
	}

	/**
	 * Lets NetworkStats alignment of day counters run again for both mobile and Wifi.
	 */
	public void resetAllNSDoNotAdjustDayCounterFlags() {
		TechParamsHelper.storeBooleanParam(context, K_NS_DO_NOT_ADJUST_MOBILE_DAY_COUNTER, false);
		TechParamsHelper.storeBooleanParam(context, K_NS_DO_NOT_ADJUST_WIFI_DAY_COUNTER, false);
	}

	/**
	 * Loads counter values from storage; initializes them on first run and migrates the old plan keys.
	 */
	private void loadCounterValues() {
		assert mobileCtrs != null;
		assert roamingCtrs != null;
		assert wifiCtrs != null;
		long storedRxPlan = storage.getLong(K_RX_PLAN, -1l);
		long loadedRxPlan = storage.getLong(K_RX_QUOTA_OLD, -1l);
		// Neither the current plan key nor the old one is present, which is taken as the first
		// run: baselines are read and all counters start at 0.
		if (loadedRxPlan == -1l && storedRxPlan == -1l) {
			initMobileRxLastTxLast();
			initWimaxRxLastTxLast();
			initWifiRxLastTxLast();
			resetAllCounters();
			if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "First time after install => init all counter values");
			loadedRxPlan = storedRxPlan;
		} else {
			// A value under the old key means storage from an older format. The values are written
			// under the new keys, the old keys are removed and the period counters are reset.
			if (loadedRxPlan != -1l) {
				// migrate old plan keys
				mobileCtrs.txPlan = storage.getLong(K_TX_QUOTA_OLD, 0l);
				SharedPreferences.Editor editor = storage.edit();
				editor.putLong(K_RX_PLAN, mobileCtrs.rxPlan);
				editor.putLong(K_TX_PLAN, mobileCtrs.txPlan);
				editor.remove(K_RX_QUOTA_OLD);
				editor.remove(K_TX_QUOTA_OLD);
				editor.commit();
				resetDayCounters(false);
				resetWeekCounters(false);
				resetMonthCounters(true);
			} else {
				mobileCtrs.txPlan = storage.getLong(K_TX_PLAN, 0l);
				loadedRxPlan = storedRxPlan;
			}
			mobileCtrs.rxPlan = loadedRxPlan;
			mobileCtrs.rxDay = storage.getLong(K_RX_DAY, 0l);
			mobileCtrs.txDay = storage.getLong(K_TX_DAY, 0l);
			mobileCtrs.rxWeek = storage.getLong(K_RX_WEEK, 0l);
			mobileCtrs.txWeek = storage.getLong(K_TX_WEEK, 0l);
			mobileCtrs.rxMonth = storage.getLong(K_RX_MONTH, 0l);
			mobileCtrs.txMonth = storage.getLong(K_TX_MONTH, 0l);
			mobileCtrs.rxLast = storage.getLong(K_RX_LAST, -1l);
			mobileCtrs.txLast = storage.getLong(K_TX_LAST, -1l);
			// A missing baseline is read again now, instead of waiting for the first update.
			if (mobileCtrs.rxLast == -1l || mobileCtrs.txLast == -1l) initMobileRxLastTxLast();
			mobileCtrs.rxLastWimax = storage.getLong(K_RX_LAST_WIMAX, -1l);
			mobileCtrs.txLastWimax = storage.getLong(K_TX_LAST_WIMAX, -1l);
			if (mobileCtrs.rxLastWimax == -1l || mobileCtrs.txLastWimax == -1l) initWimaxRxLastTxLast();
			// NS day baselines start undetermined and are loaded only if they were stored today.
			// Values from another day would not match today's totals.
			initAllXxLastNsDayToUndetermined();
			// Mobile, roaming and Wifi share one stored last-update time.
			wifiCtrs.lastTimeUpdatedMs = mobileCtrs.lastTimeUpdatedMs = roamingCtrs.lastTimeUpdatedMs = storage.getLong(K_LAST_TIME_UPDATED_MS, -1l);
			// NS day values are valid only if stored on the current day
			boolean sameDay = Util.sameDay(System.currentTimeMillis(), mobileCtrs.lastTimeUpdatedMs);
			if (sameDay) {
				mobileCtrs.rxNsDay = storage.getLong(K_RX_NS_DAY, -1l);
				mobileCtrs.txNsDay = storage.getLong(K_TX_NS_DAY, -1l);
				mobileCtrs.rxNsDayWimax = storage.getLong(K_RX_NS_DAY_WIMAX, -1l);
				mobileCtrs.txNsDayWimax = storage.getLong(K_TX_NS_DAY_WIMAX, -1l);
			}
			// -1 when no plan start date has been stored.
			planStartCountingDateMs = storage.getLong(K_PLAN_START_COUNTING_DATE_MS, -1l);
			roamingCtrs.rxPlan = storage.getLong(K_RX_PLAN_ROAMING, 0l);
			roamingCtrs.txPlan = storage.getLong(K_TX_PLAN_ROAMING, 0l);
			roamingCtrs.rxDay = storage.getLong(K_RX_DAY_ROAMING, 0l);
			roamingCtrs.txDay = storage.getLong(K_TX_DAY_ROAMING, 0l);
			roamingCtrs.rxWeek = storage.getLong(K_RX_WEEK_ROAMING, 0l);
			roamingCtrs.txWeek = storage.getLong(K_TX_WEEK_ROAMING, 0l);
			roamingCtrs.rxMonth = storage.getLong(K_RX_MONTH_ROAMING, 0l);
			roamingCtrs.txMonth = storage.getLong(K_TX_MONTH_ROAMING, 0l);
			// Roaming is never stored with its own baselines. It always starts from the mobile
			// ones.
			roamingCtrs.rxLast = mobileCtrs.rxLast;
			roamingCtrs.txLast = mobileCtrs.txLast;
			roamingCtrs.rxNsDay = mobileCtrs.rxNsDay;
			roamingCtrs.txNsDay = mobileCtrs.txNsDay;
			roamingCtrs.rxLastWimax = mobileCtrs.rxLastWimax;
			roamingCtrs.txLastWimax = mobileCtrs.txLastWimax;
			roamingCtrs.rxNsDayWimax = mobileCtrs.rxNsDayWimax;
			roamingCtrs.txNsDayWimax = mobileCtrs.txNsDayWimax;
			if ((wifiCtrs.rxLast = storage.getLong(K_RX_LAST_WIFI, -1l)) == -1l) {
				wifiCtrs = new UsageCounters();
				initWifiRxLastTxLast();
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Wifi counters not found on storage => first time init");
			} else {
				wifiCtrs.txLast = storage.getLong(K_TX_LAST_WIFI, -1l);
				assert wifiCtrs.txLast != -1l;
				wifiCtrs.rxPlan = storage.getLong(K_RX_PLAN_WIFI, 0l);
				wifiCtrs.txPlan = storage.getLong(K_TX_PLAN_WIFI, 0l);
				wifiCtrs.rxDay = storage.getLong(K_RX_DAY_WIFI, 0l);
				wifiCtrs.txDay = storage.getLong(K_TX_DAY_WIFI, 0l);
				wifiCtrs.rxWeek = storage.getLong(K_RX_WEEK_WIFI, 0l);
				wifiCtrs.txWeek = storage.getLong(K_TX_WEEK_WIFI, 0l);
				wifiCtrs.rxMonth = storage.getLong(K_RX_MONTH_WIFI, 0l);
				wifiCtrs.txMonth = storage.getLong(K_TX_MONTH_WIFI, 0l);
				if (sameDay) {
					wifiCtrs.rxNsDay = storage.getLong(K_RX_NS_DAY_WIFI, -1l);
					wifiCtrs.txNsDay = storage.getLong(K_TX_NS_DAY_WIFI, -1l);
				}
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Loaded counter values from storage");
			}
		}
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, String.format("Mobile: rxPlan=%d txPlan=%d rxLast=%d txLast=%d rxLastWimax=%d txLastWimax=%d", loadedRxPlan, mobileCtrs.txPlan, mobileCtrs.rxLast, mobileCtrs.txLast, mobileCtrs.rxLastWimax, mobileCtrs.txLastWimax));
			Log.v(TAG, String.format("Wifi:   rxPlan=%d txPlan=%d rxLast=%d txLast=%d", wifiCtrs.rxPlan, wifiCtrs.txPlan, wifiCtrs.rxLast, wifiCtrs.txLast));
		}
	}

	/**
	 * Saves all counter values to storage and updates history.
	 */
	public void storeCounterValues() {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_PLAN, mobileCtrs.rxPlan);
		editor.putLong(K_TX_PLAN, mobileCtrs.txPlan);
		editor.putLong(K_RX_DAY, mobileCtrs.rxDay);
		editor.putLong(K_TX_DAY, mobileCtrs.txDay);
		editor.putLong(K_RX_WEEK, mobileCtrs.rxWeek);
		editor.putLong(K_TX_WEEK, mobileCtrs.txWeek);
		editor.putLong(K_RX_MONTH, mobileCtrs.rxMonth);
		editor.putLong(K_TX_MONTH, mobileCtrs.txMonth);
		editor.putLong(K_RX_LAST, mobileCtrs.rxLast);
		editor.putLong(K_TX_LAST, mobileCtrs.txLast);
		editor.putLong(K_RX_NS_DAY, mobileCtrs.rxNsDay);
		editor.putLong(K_TX_NS_DAY, mobileCtrs.txNsDay);
		editor.putLong(K_RX_LAST_WIMAX, mobileCtrs.rxLastWimax);
		editor.putLong(K_TX_LAST_WIMAX, mobileCtrs.txLastWimax);
		editor.putLong(K_RX_NS_DAY_WIMAX, mobileCtrs.rxNsDayWimax);
		editor.putLong(K_TX_NS_DAY_WIMAX, mobileCtrs.txNsDayWimax);
		editor.putLong(K_PLAN_START_COUNTING_DATE_MS, planStartCountingDateMs);
		editor.putLong(K_LAST_TIME_UPDATED_MS, mobileCtrs.lastTimeUpdatedMs);
		editor.putLong(K_RX_PLAN_ROAMING, roamingCtrs.rxPlan);
		editor.putLong(K_TX_PLAN_ROAMING, roamingCtrs.txPlan);
		editor.putLong(K_RX_DAY_ROAMING, roamingCtrs.rxDay);
		editor.putLong(K_TX_DAY_ROAMING, roamingCtrs.txDay);
		editor.putLong(K_RX_WEEK_ROAMING, roamingCtrs.rxWeek);
		editor.putLong(K_TX_WEEK_ROAMING, roamingCtrs.txWeek);
		editor.putLong(K_RX_MONTH_ROAMING, roamingCtrs.rxMonth);
		editor.putLong(K_TX_MONTH_ROAMING, roamingCtrs.txMonth);
		editor.putLong(K_RX_PLAN_WIFI, wifiCtrs.rxPlan);
		editor.putLong(K_TX_PLAN_WIFI, wifiCtrs.txPlan);
		editor.putLong(K_RX_DAY_WIFI, wifiCtrs.rxDay);
		editor.putLong(K_TX_DAY_WIFI, wifiCtrs.txDay);
		editor.putLong(K_RX_WEEK_WIFI, wifiCtrs.rxWeek);
		editor.putLong(K_TX_WEEK_WIFI, wifiCtrs.txWeek);
		editor.putLong(K_RX_MONTH_WIFI, wifiCtrs.rxMonth);
		editor.putLong(K_TX_MONTH_WIFI, wifiCtrs.txMonth);
		editor.putLong(K_RX_LAST_WIFI, wifiCtrs.rxLast);
		editor.putLong(K_TX_LAST_WIFI, wifiCtrs.txLast);
		editor.putLong(K_RX_NS_DAY_WIFI, wifiCtrs.rxNsDay);
		editor.putLong(K_TX_NS_DAY_WIFI, wifiCtrs.txNsDay);
		editor.commit();
		dayCountersHistory.storeTodaysCounters(mobileCtrs.rxDay, mobileCtrs.txDay, wifiCtrs.rxDay, wifiCtrs.txDay, roamingCtrs.rxDay, roamingCtrs.txDay);
		if (settingsMgr.wasInitialSetupCompleted()) {
			planCountersHistory.storeCurrentPeriodHistoryCounters(mobileCtrs.rxPlan, mobileCtrs.txPlan, wifiCtrs.rxPlan, wifiCtrs.txPlan, roamingCtrs.rxPlan, roamingCtrs.txPlan);
		}
		weekCountersHistory.storeWeeksCounters(mobileCtrs.rxWeek, mobileCtrs.txWeek, wifiCtrs.rxWeek, wifiCtrs.txWeek, roamingCtrs.rxWeek, roamingCtrs.txWeek);
		monthCountersHistory.storeMonthsCounters(mobileCtrs.rxMonth, mobileCtrs.txMonth, wifiCtrs.rxMonth, wifiCtrs.txMonth, roamingCtrs.rxMonth, roamingCtrs.txMonth);
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Saved counter values to storage");
	}

	public Calendar getPlanStartDate() {
		return planCountersHistory.getCurrentPeriodStartDate();
	}

	public long getPlanStartCountingDateMs() {
		return planStartCountingDateMs;
	}

	public void setPlanStartCountingDateMs(long planStartCountingDateMs) {
		this.planStartCountingDateMs = planStartCountingDateMs;
	}

	public void saveAnalyticsState() {
		if (analyticsMgr != null) analyticsMgr.saveDataCollected();
	}

	public boolean reportAnalyticsDataSomeTimeTodayIfNeeded() {
		return analyticsMgr != null ? analyticsMgr.reportDataSomeTimeTodayIfNeeded() : false;
	}

	public synchronized void reloadCurrentUsages() {
		loadCounterValues();
	}

	public void purgeHistory() {
		planCountersHistory.purgeHistory();
		dayCountersHistory.purgeHistory();
		weekCountersHistory.purgeHistory();
		monthCountersHistory.purgeHistory();
	}

	@Override
	public void onInterfaceNameChanged(NetHelper.NetworkType type, String interfaceName, long[] reading) {
		if (type instanceof NetHelper.MobileNetwork) {
			// The cached TrafficStats-or-interface choice can depend on the mobile interface name,
			// so it is computed again.
			useTrafficStatsFunctionsResultCache = null;
			// The reading passed in becomes the new baseline, so counters from the new interface
			// are not compared with the old one.
			initMobileRxLastTxLast(reading);
		} else if (type instanceof NetHelper.WifiNetwork) {
			initWifiRxLastTxLast(reading);
		} else if (type instanceof NetHelper.WimaxNetwork) {
			initWimaxRxLastTxLast(reading);
		}
	}

	@Override
	public synchronized void onTimeChanged(TimeChangeDetector.TimeChangeCause cause) {
		// After a clock change, today's NetworkStats totals may not line up with the old
		// baselines, so the next reading only seeds them.
		initAllXxLastNsDayToUndetermined();
		storeCounterValues();
	}

	@Override
	public synchronized void onDayChanged(Calendar oldDay, Calendar newDay) {
		// Moving forward to a new day sets the NS baselines to 0, so all of the new day's
		// NetworkStats total counts. Moving back sets them to undetermined, so the next reading
		// only seeds them. The same day returns without storing anything.
		if (newDay.after(oldDay)) {
			initAllXxLastNsDayToZero();
		} else {
			if (!newDay.before(oldDay)) return;
			initAllXxLastNsDayToUndetermined();
		}
		storeCounterValues();
	}

	// result of getCurrentMobileTrafficNumbers
	private static class MobileTrafficNumbersResult {
		/**
		 * rxTxLastInitialized is true when the reading already reset the baseline because the
		 * counting method changed. Callers then skip their own reset.
		 */
		long[] trafficNumbers;
		boolean rxTxLastInitialized;

		MobileTrafficNumbersResult(long[] trafficNumbers, boolean rxTxLastInitialized) {
			this.trafficNumbers = trafficNumbers;
			this.rxTxLastInitialized = rxTxLastInitialized;
		}
	}
}
