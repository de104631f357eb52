/*
 * Runs a long-lived Android service that polls mobile, Wi-Fi and roaming traffic counters through
 * a NetworkMonitor on a background thread. It turns the plan totals into a quota status and a
 * projected usage, and broadcasts the results to other components. onCreate loads settings and
 * period boundaries, registers an internal broadcast receiver and a midnight alarm, then checks
 * connectivity, which starts the monitor thread. Broadcast handlers and each loop iteration hold
 * the shared static lock, so counter changes, settings changes and period rollovers from those two
 * paths are serialized. Day, week, month and plan boundaries are kept as Calendar fields,
 * persisted through StartEndDatesDao, and recomputed when the loop sees that they have passed.
 */
package com.daltario.datausage.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.UpdateMgr;
import com.daltario.datausage.analytics.AnalyticsMgr;
import com.daltario.datausage.compatibility.Compat;
import com.daltario.datausage.device.Device;
import com.daltario.datausage.device.DeviceContext;
import com.daltario.datausage.device.DeviceMgr;
import com.daltario.datausage.net.ConnectivityWatchdog;
import com.daltario.datausage.net.NetworkMonitor;
import com.daltario.datausage.net.disabling.DataEnabledSettingWatcher;
import com.daltario.datausage.net.disabling.G3WNetworkDisabler;
import com.daltario.datausage.net.disabling.MobileNetworkDisabler;
import com.daltario.datausage.net.disabling.MobileNetworkDisablingMgr;
import com.daltario.datausage.report.AppUsageUpdater;
import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.usage.UsageCounters.PeriodType;
import com.daltario.datausage.usage.UsageCounters.UsageType;
import com.daltario.datausage.usage.byapp.StdAppUsageUpdater;
import com.daltario.datausage.util.LogUtils;
import com.daltario.datausage.util.TechParamsHelper;
import com.daltario.datausage.util.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Network Monitor Service class.
 * 
 */
public class NetMonitorService extends Service implements ConnectivityWatchdog.ConnectivityChecker, PlanStartDateGetter, Runnable {

	/**
	 * Extra keys for the data-changed, connection and roaming broadcasts. Receivers read values
	 * back under these same strings, so renaming a key silently breaks them.
	 */
	public static final String 	_3GDOG_MOBILE_CTRS = "3gdog.mobileCtrs";
	public static final String 	_3GDOG_WIFI_CTRS = "3gdog.wifiCtrs";
	public static final String 	_3GDOG_ROAMING_CTRS = "3gdog.roamingCtrs";
	public static final String 	_3GDOG_LAST_DATA_CHANGE_TIME = "3gdog.lastDataChangeTime";
	public static final String 	_3GDOG_STATUS_LABEL = "3gdog.statusLabel";
	public static final String 	_3GDOG_DETAILED_STATUS = "3gdog.detailedStatus";
	public static final String 	_3GDOG_PERCENT_USED = "3gdog.percentUsed";
	public static final String 	_3GDOG_STATUS = "3gdog.status";
	public static final String 	_3GDOG_STATUS_COLOR = "3gdog.statusColor";
	public static final String 	_3GDOG_PROJECTED_PERCENT_USED = "3gdog.projectedPercentUsed";
	public static final String 	_3GDOG_PROJECTED_BYTES_USED = "3gdog.projectedBytesUsed";
	public static final String 	_3GDOG_PROJECTED_STATUS = "3gdog.projectedStatus";
	public static final String 	_3GDOG_PLAN_PERIOD_TYPE = "3gdog.planPeriodType";
	public static final String 	_3GDOG_PLAN_PERIOD_VALUE = "3gdog.planPeriodValue";
	public static final String 	_3GDOG_PLAN_START_DATE_MS = "3gdog.planStartDateMs";
	public static final String 	_3GDOG_PLAN_END_DATE_MS = "3gdog.planEndDateMs";
	public static final String 	_3GDOG_PLAN_TIME_PERCENT = "3gdog.planTimePercent";
	public static final String 	_3GDOG_ROAMING_NEW_STATUS = "3gdog.roamingNewStatus";
	public static final String 	_3GDOG_CONNECTED = "3gdog.connected";
	public static final String 	_3GDOG_INITIAL_SETUP = "3gdog.initialSetup";
	
	private static final String	TAG = "3gw.Service";
	private static final String	MONITOR_THREAD_NAME = "3GW Net Monitor thread";
	private static final int NOTIFICATION_JB_MIN_INTERVAL_MS = 15 * 1000; 
	/**
	 * Lifetime of the partial wake lock taken when the midnight alarm fires. acquire with a
	 * timeout releases the lock by itself after 15 s, so no explicit release is needed.
	 */
	private static final long	MIDNIGHT_ALARM_WAKE_UP_TIME = 15 * 1000L;
	private final static int USAGE_NOTIFICATION_ID = 1;
	/**
	 * A projection is only made once at least one full day has passed since the counting start.
	 * Below that, calcProjectedExchangedBytes returns -1.
	 */
	private static final double	PROJECTION_MIN_DAYS_COUNTED = 1;
	/**
	 * Even when traffic is unchanged, a data-changed broadcast goes out on the first iteration
	 * that finds more than 15 minutes since the last one. With the default 60 s poll, that is
	 * roughly every 16th iteration.
	 */
	private static final long MAX_TIME_BETWEEN_DATA_CHANGED_INTENTS_MS = 15 * 60 * 1000;
	private static final long MS_PER_DAY = 24 * 60 * 60 * 1000L;
	
	private static final String TAG_TRAFFIC_DATA = "SDK.TrafficData";

	/**
	 * Copied into isMonitorThreadPermanent in onCreate. While it is true, the loop also checks
	 * connectivity on each iteration, ignores the single-iteration flag, and ends only on a stop
	 * request seen after an interrupted sleep.
	 */
	private static final boolean IS_MONITOR_THREAD_PERMANENT = true;
	private static final boolean CHECK_MONITOR_THREAD_HEALTH = false;
	
	private static final String K_DEVICE_MODEL = "deviceModel";
	private static final String K_ANDROID_VERSION_CODE = "androidVersionCode";
	
	/**
	 * Resolved once, when the class is loaded, and shared by all instances.
	 */
	private static Device hostDevice = DeviceMgr.getInstance().getHostDevice();
	
	private static int apiLevel = Constants.androidSdkLevel;
	static int[] MOBILE_NET_TYPES = { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_MMS,
			ConnectivityManager.TYPE_MOBILE_SUPL, ConnectivityManager.TYPE_MOBILE_DUN, ConnectivityManager.TYPE_MOBILE_HIPRI };
	
	/**
	 * Tri-state caches: null means not yet checked in this process. The first call of each
	 * actionsIf... method stores the result, so the UpdateMgr hooks run at most once per process.
	 */
	private static Boolean hasAndroidVersionChanged = null;
	private static Boolean hasDeviceModelChanged = null;
	private static Boolean has3gwVersionChanged = null;

	// Service-R/W values
	private static Object lock = new Object();
	/**
	 * The static lock is taken by the broadcast receiver and by each monitor loop iteration. Code
	 * elsewhere can take it through getLock to run without interleaving with either.
	 */
	public static Object getLock() {
		return lock;
	}
	
	/**
	 * UsageStatus values travel in broadcasts as ordinals, so reordering the constants changes the
	 * integers that receivers see.
	 */
	public static enum UsageStatus {UNDETERMINED, OK, WARNING, CRITICAL};
	/**
	 * Passed to NetworkMonitor.updateTraffic to say why counters are being read at that moment.
	 */
	public static enum TrafficUpdateCause {REFRESH, CONNECTION, DISCONNECTION, SETTINGS_CHANGED, 
		COUNTERS_SET, MIDNIGHT, SHUTDOWN};
	public static enum MobileConnectionState {UNDETERMINED, NOT_CONNECTED, CONNECTED_LOCAL, 
		CONNECTED_ROAMING};

	// Performs the actions needed when the Android version has changed since the
	// last stored one. Static so that the check is done only once per process.
	public static boolean actionsIfAndroidVersionChanged(Context context) {
		if (hasAndroidVersionChanged == null) {
			// A missing key yields -1, which matches no real SDK level. The first run therefore
			// counts as a change, and onAndroidVersionUpdated receives -1 as the old version.
			int oldAndroidVersionCode = (int) TechParamsHelper.getLongParam(context, K_ANDROID_VERSION_CODE, -1);
			hasAndroidVersionChanged = (Constants.androidSdkLevel != oldAndroidVersionCode);
			if (hasAndroidVersionChanged) {
				new UpdateMgr(context).onAndroidVersionUpdated(oldAndroidVersionCode, Constants.androidSdkLevel);
				// The new level is stored only after the update hook returns. If the hook throws,
				// nothing is stored, and the next process runs the hook again.
				TechParamsHelper.storeLongParam(context, K_ANDROID_VERSION_CODE, Constants.androidSdkLevel);
			}
		}
		return hasAndroidVersionChanged;
	}
	
	// Performs the actions needed when the device model differs from the
	// last stored one.
	public static boolean actionsIfDeviceModelChanged(Context context) {
		if (hasDeviceModelChanged == null) {
			String currDeviceModel = android.os.Build.MODEL;
			String storedDeviceModel = TechParamsHelper.loadStringParam(context, K_DEVICE_MODEL, null);
			// On first run the stored model is null, equals returns false, and
			// onDeviceModelChanged receives null as the old model before the current one is saved.
			hasDeviceModelChanged = !currDeviceModel.equals(storedDeviceModel);
			if (hasDeviceModelChanged) {
				new UpdateMgr(context).onDeviceModelChanged(storedDeviceModel, currDeviceModel);
				TechParamsHelper.storeStringParam(context, K_DEVICE_MODEL, currDeviceModel);
			}
		}
		return hasDeviceModelChanged;
	}
	
	/**
	 * Unlike the two methods above, the comparison itself is left to UpdateMgr.on3gwUpdated; only
	 * its result is cached per process. handleStart calls this only when the intent carries
	 * autoStartedAfterUpdate.
	 */
	public static boolean actionsIf3gwVersionChanged(Context context) {
		if (has3gwVersionChanged == null) {
			has3gwVersionChanged = new UpdateMgr(context).on3gwUpdated();
		}
		return has3gwVersionChanged;
	}

	private String[] WEEK_DAYS;
	private Context context;
	// Binder given to clients
	private final IBinder binder = new ServiceBinder();
	private StartEndDatesDao startEndDatesDao;
	private NetworkMonitor networkMonitor;
	private Thread monitorThread;
	/**
	 * Set by startMonitorThread for the new thread. The loop clears it after the first iteration
	 * and exits on it only when the thread is not permanent.
	 */
	private volatile boolean threadSingleIteration; 
	/**
	 * Set by stopMonitorThread just before it interrupts the thread. The loop checks it after an
	 * interrupted sleep, so a stop takes effect at the thread's next sleep, not mid-iteration.
	 */
	private volatile boolean pendingStopRequest; 
	private SettingsMgr settingsMgr;
	/**
	 * Sleep time between loop iterations, 60 s by default. The screen-on receiver also uses it to
	 * decide whether the last update is old enough to wake the loop early.
	 */
	private long pollInterval = 60 * 1000;
	private BroadcastReceiver receiver;
	
	/**
	 * Raised by onSettingsChanged and cleared at the end of the next loop iteration. That
	 * iteration then broadcasts and calls the disabler's onSettingsChanged.
	 */
	private volatile boolean settingsChanged;
	// Background/UI refresh request type.
	private enum RefreshRequestType {
		NONE, NORMAL, AUTO;
	};

	/**
	 * The loop only tests this against NONE, so AUTO and NORMAL both force a broadcast on the next
	 * iteration. It is reset to NONE at the end of every iteration.
	 */
	private volatile RefreshRequestType refreshRequest;
	/**
	 * Set at the start of each loop iteration, inside the lock, and exposed through
	 * getThreadLastIterationMs.
	 */
	private long threadLastIterationMs;
	private boolean serviceInForeground;

	/**
	 * Byte count at which the plan status turns from OK to WARNING. It is recomputed on load and
	 * on every settings change.
	 */
	private long quotaWarningThreshold;
	private long lastNotifTimeMs;
	/**
	 * statusUsed and oldStatusUsed are compared to detect status transitions. oldStatusUsed starts
	 * as UNDETERMINED, which the loop never computes, so the first computed status always counts
	 * as a change.
	 */
	private UsageStatus statusUsed;
	private UsageStatus oldStatusUsed;
	private int statusColorOk;
	private int statusColorWarning;
	private int statusColorCritical;
	private NotificationManager notificationMgr;

	/**
	 * planEndDate is the last millisecond of the plan, as returned by calcPlanEndDate, not the
	 * start of the next plan.
	 */
	private Calendar planStartDate;
	private Calendar planEndDate;
	/**
	 * Day, week and month boundaries. Each end is the last millisecond of its period; the values
	 * are read from or written to startEndDatesDao.
	 */
	private Calendar dayStartDate;
	private Calendar dayEndDate;
	private Calendar weekStartDate;
	private Calendar weekEndDate;
	private Calendar monthStartDate;
	private Calendar monthEndDate;

	/**
	 * Set to null in onCreate. Every start or stop call on it is guarded by a null check.
	 */
	private MonitorThreadHealthChecker monitorThreadHealthChecker;
	
	private G3WNetworkDisabler builtinDisabler;
	private DataEnabledSettingWatcher dataEnabledSettingWatcher;
	private MobileNetworkDisablingMgr mobileNetworkDisablingMgr;

	/**
	 * Last connection state recorded by checkConnectivity. The loop and the counters-set handlers
	 * pass it as both the new and the previous state, since no transition is happening there.
	 */
	private MobileConnectionState mobileNetworkState;
	/**
	 * Reset to 0 when the thread starts, so the first iteration always finds the 15-minute limit
	 * exceeded and broadcasts.
	 */
	private long lastDataChangedIntentTimeMs;
	/**
	 * Decided once in onCreate. stdAppUsageUpdater is created only when this is true, and every
	 * use of it is behind this flag.
	 */
	private boolean isAppUsageCountingSupported;
	private StdAppUsageUpdater stdAppUsageUpdater;
	private boolean isMonitorThreadPermanent;
	
	
	/**
	 * Network Monitor Service binder.
	 */
	public class ServiceBinder extends Binder {
		
		/**
		 * Returns the running service itself, so bound clients in the same process can call its
		 * public methods directly.
		 */
		public NetMonitorService getService() { 
			return NetMonitorService.this;
		}

		/**
		 * Forwards to refreshNow; passing true marks the request as AUTO rather than NORMAL.
		 */
		public void refresh(boolean isAutoRefreshing) {
			NetMonitorService.this.refreshNow(isAutoRefreshing);
		}
	}
	
	@Override
	public Calendar getPlanStartDate() {
		return planStartDate;
	}

	/**
	 * Works on a clone, so the caller's start date is unchanged. Day and week plans add days;
	 * month plans add months and then correct the day of month. Example: a start on 31 Jan with
	 * start day 31, plus one month, is clamped by Calendar to 28 Feb (non-leap). That differs from
	 * 31 and is not 1, so one day is added, giving 1 Mar; after the final -1 ms the plan ends 28
	 * Feb 23:59:59.999. Types outside 0 to 2 get only the final -1 ms.
	 */
	public static Calendar calcPlanEndDate(Calendar startDate, int planPeriodType, int planPeriodValue, int planPeriodMonthStartDay) {
		Calendar date = (Calendar) startDate.clone();
		switch (planPeriodType) {
		case 0: // days
			date.add(Calendar.DAY_OF_MONTH, planPeriodValue);
			break;
		case 1: // weeks
			date.add(Calendar.DAY_OF_MONTH, 7 * planPeriodValue);
			break;
		case 2: // months
			date.add(Calendar.MONTH, planPeriodValue);
			int currDay = date.get(Calendar.DATE);
			if (currDay != planPeriodMonthStartDay) {
				// Landing on the 1st means stepping back one day at a time while the day number
				// exceeds the start day, and adopting the day that equals it. Example: 1 Mar plus
				// one month is 1 Apr, with start day 30. Stepping back gives 31 Mar, then 30 Mar,
				// which is adopted, so the end is 29 Mar 23:59:59.999. If no day matches, the date
				// stays on the 1st.
				if (currDay == 1) {
					Calendar auxDate = (Calendar) date.clone();
					do {
						auxDate.add(Calendar.DAY_OF_MONTH, -1);
						currDay = auxDate.get(Calendar.DATE);
						if (currDay == planPeriodMonthStartDay) {
							date = auxDate;
						}
					} while (currDay > planPeriodMonthStartDay);
				} else {
					date.add(Calendar.DAY_OF_MONTH, 1); 
				}
			}
			break;
		}
		// The end is made the plan's last inclusive millisecond. checkIfPeriodsEnded uses
		// now.after(planEndDate), so a plan rolls over only once the next period's first
		// millisecond is reached.
		date.add(Calendar.MILLISECOND, -1);
		return date;
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// A configuration change such as rotation or a system locale change can reset the
		// resources' locale, so the language chosen in settings is applied again.
		Util.setLocaleForApp(this.context, settingsMgr.getLanguage());
	}

	@Override
	public void onCreate() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onCreate called");
		}
		// The application context is kept, rather than the service, and is used for settings,
		// helpers and the midnight PendingIntent.
		context = getApplicationContext();
		serviceInForeground = false;
		isMonitorThreadPermanent = IS_MONITOR_THREAD_PERMANENT;
		monitorThreadHealthChecker = null;
		settingsMgr = SettingsMgr.getInstance(context);
		settingsChanged = false;
		Util.setLocaleForApp(this.context, settingsMgr.getLanguage());
		Util.onFirstDayOfWeekChanged(settingsMgr.getFirstDayOfWeek());

		getResources();
		// The disabling manager is a shared instance. The built-in disabler taken from it is used
		// only by the ENABLE and DISABLE network actions.
		mobileNetworkDisablingMgr = MobileNetworkDisablingMgr.createOrGetInstance(context, settingsMgr);
		builtinDisabler = mobileNetworkDisablingMgr.getBuiltinDisabler(); 
		dataEnabledSettingWatcher = new DataEnabledSettingWatcher(context);
		startEndDatesDao = new StartEndDatesDao(context);
		// Must run after startEndDatesDao exists and before NetworkMonitor gets this service. That
		// way planStartDate is already set when NetworkMonitor receives this object as its
		// PlanStartDateGetter.
		loadStartEndDates();
		networkMonitor = NetworkMonitor.createOrGetInstance(context, this, settingsMgr);
		settingsMgr.markInitialSetupCompleted();
		
		isAppUsageCountingSupported = AppUsageUpdater.isAppDataUsageCountingPotentiallyAvailableOnThisDevice(context);
		if (isAppUsageCountingSupported) {
			stdAppUsageUpdater = StdAppUsageUpdater.createOrGetInstance(context);
		}
		
		// Usage status variables initialization
		oldStatusUsed = UsageStatus.UNDETERMINED;

		// Initialize the system notifications manager.
		notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Broadcasts we need to handle:
		receiver = new ServiceBroadcastReceiver();
		// Actions that the private receiver accepts, plus the system connectivity change
		// broadcast.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.daltario.datausage.ACTION_SETTINGS_CHANGED");
		filter.addAction("com.daltario.datausage.ACTION_DATABASE_RESTORED");
		filter.addAction("com.daltario.datausage.ACTION_DISABLE_NETWORK");
		filter.addAction("com.daltario.datausage.ACTION_ENABLE_NETWORK");
		filter.addAction("com.daltario.datausage.ACTION_MIDNIGHT_REACHED");
		filter.addAction("com.daltario.datausage.ACTION_REFRESH_NOW");
		filter.addAction("com.daltario.datausage.ACTION_SET_MOBILE_PLAN_CTRS");
		filter.addAction("com.daltario.datausage.ACTION_SET_MOBILE_DAY_CTRS");
		filter.addAction("com.daltario.datausage.ACTION_SET_MOBILE_WEEK_CTRS");
		filter.addAction("com.daltario.datausage.ACTION_SET_MOBILE_MONTH_CTRS");
		filter.addAction("com.daltario.datausage.ACTION_SET_WIFI_PLAN_CTRS");
		filter.addAction("com.daltario.datausage.ACTION_SET_WIFI_DAY_CTRS");
		filter.addAction("com.daltario.datausage.ACTION_SET_WIFI_WEEK_CTRS");
		filter.addAction("com.daltario.datausage.ACTION_SET_WIFI_MONTH_CTRS");
		filter.addAction("com.daltario.datausage.ACTION_SET_ROAMING_PLAN_CTRS");
		filter.addAction("com.daltario.datausage.ACTION_SET_ROAMING_DAY_CTRS");
		filter.addAction("com.daltario.datausage.ACTION_SET_ROAMING_WEEK_CTRS");
		filter.addAction("com.daltario.datausage.ACTION_SET_ROAMING_MONTH_CTRS");
		filter.addAction("com.daltario.datausage.ACTION_RESET_ALL_CTRS");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// On API 33 and above, RECEIVER_NOT_EXPORTED keeps other apps from reaching the receiver.
		// On older levels, the broadcastPermission argument accepts only senders holding the
		// internal permission.
		if (Constants.androidSdkLevel >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, "com.daltario.datausage.permission.INTERNAL_BROADCAST", null);
		}

		// Set before checkConnectivity below, because that call can start the monitor thread,
		// which reads this field.
		refreshRequest = RefreshRequestType.NONE;

		// Set today's midnight alarm (for the service to receive a
		// wakeup just after that time).
		setMidnightAlarm();
		
		// Check initial connectivity state.
		mobileNetworkState = MobileConnectionState.UNDETERMINED;
		// Starting from UNDETERMINED, a forced check always broadcasts roaming and connection
		// status and runs a connection or disconnection traffic update. With refreshMonitor true,
		// either branch starts the monitor thread.
		checkConnectivity(true, true);
	}

	/**
	 * Legacy start entry point.
	 * 
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format("onStart called"));
		}
		// Legacy entry point for old platform versions; it shares handleStart with onStartCommand.
		handleStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format("onStartCommand called"));
		}
		handleStart(intent, startId);
		// START_STICKY has the system recreate the service after it is killed and call
		// onStartCommand with a null intent. handleStart treats a null intent as a connectivity
		// check plus a refresh.
		return START_STICKY;
	}
	
	public void handleStart(Intent intent, int startId) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format("handleStart called (intent=%s)", intent));
		}
		// The version and model checks run on every start, but their caches make the UpdateMgr
		// work happen at most once per process.
		actionsIfAndroidVersionChanged(context);
		actionsIfDeviceModelChanged(context);
		if (intent != null) {
			if (intent.getBooleanExtra("autoStartedAfterUpdate", false)) {
				actionsIf3gwVersionChanged(context);
			}
			// Boot start and external-apps-available start are exclusive branches with the same
			// effect: a NORMAL refresh.
			if (intent.getBooleanExtra("autoStartedFromBoot", false)) {
				refreshNow(false);
			}
			else
			if (intent.getBooleanExtra("autoStartedOnExtAppsAvail", false)) {
				refreshNow(false);
			}
			
			if (intent.getBooleanExtra("checkConnectivity", false)) {
				// Check current connectivity state.
				checkConnectivity(true, true);
			}
		} else {
			// Null intent, as after a sticky restart: connectivity is checked with forcing, then a
			// refresh is requested.
			checkConnectivity(true, true);
			refreshNow(false);
		}
		networkMonitor.reportAnalyticsDataSomeTimeTodayIfNeeded();
	}
	
	private void startSettingsActivity() {
	}

	/**
	 * Pass the binder to clients.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The order matters: a SHUTDOWN traffic update records counters before the thread stops,
	 * analytics are saved, the thread gets up to 2 s to stop, and then the receivers are released.
	 * Any exception skips the remaining steps, but super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "onDestroy called");
		}
		try {
			networkMonitor.updateTraffic(NetMonitorService.TrafficUpdateCause.SHUTDOWN, mobileNetworkState, mobileNetworkState);
			networkMonitor.saveAnalyticsState();
			stopMonitorThread(2 * 1000L);
			unregisterReceiver(receiver);
			dataEnabledSettingWatcher.unregisterDataEnabledSettingObserver();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		// Memory details are gathered and logged only when WARN logging is enabled. Any error
		// while querying is swallowed so that super.onLowMemory always runs.
		try {
			if (Log.isLoggable(TAG, Log.WARN)) {
				ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
				((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memInfo);
				Log.w(TAG, String.format("onLowMemory called: available memory=%d", memInfo.availMem));
				LogUtils.error(context, "NetMonitorService.onLowMemory", null);
			}
		} catch (Exception e) {
		}
		super.onLowMemory();
	}

	private final class ServiceBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Maximum time a background thread waits for the mobile-data setting to reach the
		 * requested state.
		 */
		private static final long WAIT_FOR_MOBILE_NETWORK_ENABLE_STATE_TIMEOUT_MS = 10 * 1000L;
		/**
		 * The locale is applied on the first two broadcasts only; later broadcasts skip it.
		 */
		private int setLocaleAttemptsCnt = 0;
		
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Every handler runs under the static lock, so none of them changes counters or dates
			// in the middle of a monitor loop iteration.
			synchronized (lock) {
				doOnReceive(context, intent);
			}
		}
		
		public final void doOnReceive(Context context, Intent intent) {
			if (setLocaleAttemptsCnt < 2) { // No need to keep trying for a third time
				Util.setLocaleForApp(context, settingsMgr.getLanguage());
				setLocaleAttemptsCnt++;
			}
			// Both values default to 0 when absent. A counters-set broadcast without extras
			// therefore zeroes the target counters and, where per-app counting is supported, the
			// matching per-app counters too.
			long rxValue = intent.getLongExtra("rxValue", 0);
			long txValue = intent.getLongExtra("txValue", 0);
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			if (action == null) {
				return;
			}
			if (action.equals("com.daltario.datausage.ACTION_SETTINGS_CHANGED")) {
				// -1 means the first day of the week did not change, so week boundaries are left
				// alone.
				int firstDayOfWeekChanged = -1;
				
				// Clearing the last notification time lets the next notification go out without
				// waiting for the usual interval.
				lastNotifTimeMs = 0;
				networkMonitor.resetSpeedMetersIfRefreshIntervalLowered();
				networkMonitor.notifySpeedMetersIfMaxSecondsKeptChanged();
				if (extras != null) {
					// Counters reset requirement handling
					boolean mustResetQuotaCounters = extras.getBoolean("mustResetQuotaCounters", false);
					if (mustResetQuotaCounters) {
						networkMonitor.resetPlanCounters(true);
					}
					
					boolean mustSetStartCountingDate = extras.getBoolean("mustSetStartCountingDate", false);
					if (mustSetStartCountingDate) {
						networkMonitor.setPlanStartCountingDateMs(
								settingsMgr.getPlanCurrentStartDate().getTimeInMillis());
					}
					
					boolean mustUpdateMobileRxLastTxLast = extras.getBoolean("mustUpdateMobileRxLastTxLast", false);
					if (mustUpdateMobileRxLastTxLast) {
						networkMonitor.initMobileRxLastTxLast();
					}
					
					firstDayOfWeekChanged = extras.getInt("firstDayOfWeekChanged", -1);
				}
				onSettingsChanged(firstDayOfWeekChanged);
			} 
			else if (action.equals("com.daltario.datausage.ACTION_DATABASE_RESTORED")) {
				// After a restore, the current first day of week is always passed, so week
				// boundaries are recomputed along with day and month ones before history is
				// purged.
				onSettingsChanged(settingsMgr.getFirstDayOfWeek());
				calcDayStartEndDates();
				calcMonthStartEndDates();
				networkMonitor.purgeHistory();
			} 
			else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// The NetworkInfo extra is only used for logging; the actual state comes from
				// NetworkMonitor through checkConnectivity.
				NetworkInfo networkInfo = 
						intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, String.format("Received CONNECTIVITY_ACTION: %s network %s (type %d)", 
							networkInfo.isConnected() ? "Connected to" : "Disconnected from", 
							networkInfo.getTypeName(), networkInfo.getType()));
				}
				checkConnectivity(true, true);
			}
			else
			if (action.equals("com.daltario.datausage.ACTION_DISABLE_NETWORK")) {
				// The wait for the data-enabled state can last up to 10 s. Running it on a
				// separate thread keeps it from blocking the main thread and from holding the
				// static lock.
				if (builtinDisabler.isAvailable()) {
					waitForDataEnabledStateInBackground(false);
				}
			}
			else
			if (action.equals("com.daltario.datausage.ACTION_ENABLE_NETWORK")) {
				if (builtinDisabler.isAvailable()) {
					waitForDataEnabledStateInBackground(true);
				}
			}
			else
			if (action.equals("com.daltario.datausage.ACTION_MIDNIGHT_REACHED")) {
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Midnight alarm went off.");
				}
				
				// The wake lock keeps the CPU awake long enough for the midnight traffic update
				// and the refresh request to be issued.
				PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
		        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				wakeLock.acquire(MIDNIGHT_ALARM_WAKE_UP_TIME);
				
				// Update traffic to be sure all is in sync
				networkMonitor.updateTraffic(TrafficUpdateCause.MIDNIGHT, mobileNetworkState, mobileNetworkState);
				// Force monitor iteration to recalculate day boundaries
				refreshNow(false);
				// Set the alarm for next midnight
				setMidnightAlarm();
			} else if (action.equals("com.daltario.datausage.ACTION_REFRESH_NOW")) {
				boolean isAutoRefreshing = false;
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Refresh Now requested.");
				}
				isAutoRefreshing = ((Intent) intent).getBooleanExtra("isAutoRefreshing", false);
				refreshNow(isAutoRefreshing);
			} else if (action.equals("com.daltario.datausage.ACTION_AUTO_BACKUP")) {
				// Auto-backup requests need no handling here.
			} else if (action.equals("com.daltario.datausage.ACTION_RESET_ALL_CTRS")) {
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Reset all usage counters requested.");
				}
				// Every counters-set handler first runs a COUNTERS_SET update, so counters are
				// brought current before being overwritten. The mobile plan counters take
				// planStartDate as their new counting start.
				networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
				networkMonitor.setMobilePlanCounters(0, 0, planStartDate.getTimeInMillis());
				networkMonitor.setMobileDayCounters(0, 0);
				networkMonitor.setMobileWeekCounters(0, 0);
				networkMonitor.setMobileMonthCounters(0, 0);
				networkMonitor.setWifiPlanCounters(0, 0);
				networkMonitor.setWifiDayCounters(0, 0);
				networkMonitor.setWifiWeekCounters(0, 0);
				networkMonitor.setWifiMonthCounters(0, 0);
				networkMonitor.setRoamingPlanCounters(0, 0);
				networkMonitor.setRoamingDayCounters(0, 0);
				networkMonitor.setRoamingWeekCounters(0, 0);
				networkMonitor.setRoamingMonthCounters(0, 0);
				networkMonitor.setDayHistory(0, 0, 0, 0, 0, 0);
				networkMonitor.setWeekHistory(0, 0, 0, 0, 0, 0);
				networkMonitor.setMonthHistory(0, 0, 0, 0, 0, 0);
				networkMonitor.setPlanHistory(0, 0, 0, 0, 0, 0);
				// Per-app counters are cleared for all four periods and all three usage types,
				// mirroring the totals cleared above.
				if (isAppUsageCountingSupported) {
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.PLAN, UsageType.LOCAL, true);
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.DAY, UsageType.LOCAL, true);
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.WEEK, UsageType.LOCAL, true);
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.MONTH, UsageType.LOCAL, true);
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.PLAN, UsageType.WIFI, true);
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.DAY, UsageType.WIFI, true);
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.WEEK, UsageType.WIFI, true);
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.MONTH, UsageType.WIFI, true);
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.PLAN, UsageType.ROAMING, true);
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.DAY, UsageType.ROAMING, true);
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.WEEK, UsageType.ROAMING, true);
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.MONTH, UsageType.ROAMING, true);
				}
				// The disabler is told that quota usage is now 0. getDisabler returns null when no
				// disabler can be used, after switching automatic disabling off.
				MobileNetworkDisabler disabler = getDisabler();
				if (disabler != null) {
					disabler.onQuotaUsageChanged(0);
				}
				refreshNow(false);
			}
			//--- Counters-set requests handling
			else if (action.equals("com.daltario.datausage.ACTION_SET_MOBILE_PLAN_CTRS")) {
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Set Plan mobile counters requested.");
				}
				networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
				// The plan's current start date becomes the counting start. Projections use it as
				// the origin, through startCountingDateMs.
				long planStartCountingDateMs = planStartDate.getTimeInMillis();
				networkMonitor.setMobilePlanCounters(rxValue, txValue, planStartCountingDateMs);
				// Per-app counters are reset only when both new values are zero. Setting a
				// non-zero total leaves per-app figures as they were.
				if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0) {
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.PLAN, UsageType.LOCAL, true);
				}
				MobileNetworkDisabler disabler = getDisabler();
				if (disabler != null) {
					// Only the mobile plan handler informs the disabler, because the loop compares
					// mobile plan rx plus tx against the quota.
					disabler.onQuotaUsageChanged(rxValue + txValue);
				}
				refreshNow(false);
			} else if (action.equals("com.daltario.datausage.ACTION_SET_MOBILE_DAY_CTRS")) {
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Set today's mobile counters requested.");
				}
				networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
				networkMonitor.setMobileDayCounters(rxValue, txValue);
				if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0) {
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.DAY, UsageType.LOCAL, true);
				}
				refreshNow(false);
			} else if (action.equals("com.daltario.datausage.ACTION_SET_MOBILE_WEEK_CTRS")) {
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Set week's mobile counters requested.");
				}
				networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
				networkMonitor.setMobileWeekCounters(rxValue, txValue);
				if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0) {
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.WEEK, UsageType.LOCAL, true);
				}
				refreshNow(false);
			} else if (action.equals("com.daltario.datausage.ACTION_SET_MOBILE_MONTH_CTRS")) {
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Set month's mobile counters requested.");
				}
				networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
				networkMonitor.setMobileMonthCounters(rxValue, txValue);
				if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0) {
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.MONTH, UsageType.LOCAL, true);
				}
				refreshNow(false);
			} 
			//--- Wifi counters-set requests handling
			else if (action.equals("com.daltario.datausage.ACTION_SET_WIFI_PLAN_CTRS")) {
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Set Plan Wifi counters requested.");
				}
				networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
				// Wi-Fi totals are not part of the quota total, so this handler does not inform
				// the disabler.
				networkMonitor.setWifiPlanCounters(rxValue, txValue);
				if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0) {
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.PLAN, UsageType.WIFI, true);
				}
				refreshNow(false);
			} else if (action.equals("com.daltario.datausage.ACTION_SET_WIFI_DAY_CTRS")) {
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Set today's Wifi counters requested.");
				}
				networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
				networkMonitor.setWifiDayCounters(rxValue, txValue);
				if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0) {
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.DAY, UsageType.WIFI, true);
				}
				refreshNow(false);
			} else if (action.equals("com.daltario.datausage.ACTION_SET_WIFI_WEEK_CTRS")) {
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Set week's Wifi counters requested.");
				}
				networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
				networkMonitor.setWifiWeekCounters(rxValue, txValue);
				if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0) {
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.WEEK, UsageType.WIFI, true);
				}
				refreshNow(false);
			} else if (action.equals("com.daltario.datausage.ACTION_SET_WIFI_MONTH_CTRS")) {
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Set month's Wifi counters requested.");
				}
				networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
				networkMonitor.setWifiMonthCounters(rxValue, txValue);
				if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0) {
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.MONTH, UsageType.WIFI, true);
				}
				refreshNow(false);
			}
			//--- Roaming counters-set requests handling
			else if (action.equals("com.daltario.datausage.ACTION_SET_ROAMING_PLAN_CTRS")) {
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Set Plan roaming counters requested.");
				}
				networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
				// This handler does not inform the disabler, unlike the mobile plan handler.
				networkMonitor.setRoamingPlanCounters(rxValue, txValue);
				if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0) {
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.PLAN, UsageType.ROAMING, true);
				}
				refreshNow(false);
			} else if (action.equals("com.daltario.datausage.ACTION_SET_ROAMING_DAY_CTRS")) {
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Set today's roaming counters requested.");
				}
				networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
				networkMonitor.setRoamingDayCounters(rxValue, txValue);
				if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0) {
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.DAY, UsageType.ROAMING, true);
				}
				refreshNow(false);
			} else if (action.equals("com.daltario.datausage.ACTION_SET_ROAMING_WEEK_CTRS")) {
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Set week's roaming counters requested.");
				}
				networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
				networkMonitor.setRoamingWeekCounters(rxValue, txValue);
				if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0) {
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.WEEK, UsageType.ROAMING, true);
				}
				refreshNow(false);
			} else if (action.equals("com.daltario.datausage.ACTION_SET_ROAMING_MONTH_CTRS")) {
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Set month's roaming counters requested.");
				}
				networkMonitor.updateTraffic(TrafficUpdateCause.COUNTERS_SET, mobileNetworkState, mobileNetworkState);
				networkMonitor.setRoamingMonthCounters(rxValue, txValue);
				if (isAppUsageCountingSupported && rxValue == 0 && txValue == 0) {
					stdAppUsageUpdater.resetCountersForPeriodAndUsageType(PeriodType.MONTH, UsageType.ROAMING, true);
				}
				refreshNow(false);
			}
		}
		
		/**
		 * Starts a new thread for each request and keeps no reference to it, so several waits can
		 * overlap if requests arrive quickly.
		 */
		private void waitForDataEnabledStateInBackground(final boolean enabled) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					dataEnabledSettingWatcher.waitForState(enabled, WAIT_FOR_MOBILE_NETWORK_ENABLE_STATE_TIMEOUT_MS);
				}
			}).start();
		}
		
		/**
		 * Order matters. Plan dates and the warning threshold are rebuilt from settings, and week
		 * bounds are rebuilt only when the first day changed. Then settingsChanged is raised for
		 * the loop.
		 */
		private void onSettingsChanged(int firstDayOfWeekChanged) {
			planStartDate = settingsMgr.getPlanCurrentStartDate();
			if (firstDayOfWeekChanged != -1) {
				Util.onFirstDayOfWeekChanged(firstDayOfWeekChanged);
				calcWeekStartEndDates();				
			}
			calcPlanStartEndDates();
			recalculateQuotaWarningThreshold();
			settingsChanged = true;

			// A live thread is interrupted out of its sleep so it handles settingsChanged at once.
			// With no live thread, a single-iteration thread is started instead.
			if ((monitorThread != null) && monitorThread.isAlive()) {
				monitorThread.interrupt();
			}
			else {
				startMonitorThread(true, true);
			}
		}
	}

	/**
	 * When no disabler is available, the auto-disable setting is switched off so settings do not
	 * ask for something that cannot be done. Callers must handle the null return.
	 */
	private MobileNetworkDisabler getDisabler() {
		MobileNetworkDisabler disabler = mobileNetworkDisablingMgr.getDisablerToUse();
		if (disabler == null) {
			settingsMgr.setAutoDisableMobileNetwork(false); 
		}
		return disabler;
	}
	
	private void setMidnightAlarm() {
		// The alarm fires at the next local 00:00, that is, tomorrow at midnight.
		Calendar scheduledDate = Util.getTodayAt00h00();
		scheduledDate.add(Calendar.DAY_OF_MONTH, 1);
		Intent intent = new Intent("com.daltario.datausage.ACTION_MIDNIGHT_REACHED");
		// The same action and request code 0 produce an equal PendingIntent each time, so a new
		// alarm replaces any earlier one instead of adding to it. The midnight handler re-arms it
		// after each firing.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context, 0, intent, Constants.androidSdkLevel >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		Compat.setExactAlarmAndAllowWhileIdle(
				alarmMgr, AlarmManager.RTC_WAKEUP, 
				scheduledDate.getTimeInMillis(), pendingIntent);
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Set Midnight alarm.");
		}
	}

	/**
	 * UI Refresh requested.
	 * 
	 * @param isBackground if refresh was auto-fired by the system.
	 */
	private void refreshNow(boolean isBackground) {
		// AUTO marks refreshes fired without user action. Either value makes the next iteration
		// broadcast.
		refreshRequest = isBackground ? RefreshRequestType.AUTO : RefreshRequestType.NORMAL;
		// Interrupting cuts a running thread's sleep short. Otherwise a thread is started for one
		// iteration; a permanent thread then keeps running.
		if (isMonitorThreadRunning()) {
			monitorThread.interrupt();
		} 
		else {
			startMonitorThread(true, true);
		}
	}

	private boolean isMonitorThreadRunning() {
		return (monitorThread != null) && monitorThread.isAlive();
	}
	
	/**
	 * Synchronized on the service instance, not on the static lock. Returns true only when a new
	 * thread was started; callers use false to interrupt the existing one instead.
	 */
	private synchronized boolean startMonitorThread(boolean runOneIteration, boolean shouldWatchThreadHealth) {
		boolean monitorThreadAlreadyRunning = isMonitorThreadRunning();
		boolean wasPreviouslyRunning = monitorThreadAlreadyRunning;
		if (monitorThreadAlreadyRunning) {
			wasPreviouslyRunning = true;
		} else {
			monitorThread = new Thread(this);
			monitorThread.setName(MONITOR_THREAD_NAME);
			// Both flags are set before start, so the new thread sees them.
			threadSingleIteration = runOneIteration;
			pendingStopRequest = false;
			monitorThread.start();
		}
		if (shouldWatchThreadHealth && (monitorThreadHealthChecker != null)) {
			monitorThreadHealthChecker.startCheckingMonitorThreadHealth();
		}
		return !wasPreviouslyRunning;
	}
	
	/**
	 * Starts a continuous thread (not single-iteration) and asks the health checker, if any, to
	 * watch it.
	 */
	private boolean startMonitorThread() {
		return startMonitorThread(false, true);
	}
	
	/**
	 * Raises pendingStopRequest, interrupts the thread and waits up to timeoutMs. If the thread is
	 * still alive after that, false is returned and monitorThread keeps its reference. With
	 * timeoutMs 0 there is no wait, so a thread still alive at the check produces that early
	 * return.
	 */
	private synchronized boolean stopMonitorThread(long timeoutMs, boolean shouldEndThreadHealthCheck) {
		boolean ok = false;
		final Thread thread = monitorThread;
		boolean wasPreviouslyRunning = (thread != null) && thread.isAlive();
		if (wasPreviouslyRunning) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Request thread to STOP...");
			}
			pendingStopRequest = true;
			thread.interrupt();
			if (timeoutMs > 0) {
				try {
					thread.join(timeoutMs);
				} catch (InterruptedException e) {
				}
			}
			if (thread.isAlive()) {
				Log.w(TAG, String.format("stopMonitorThread: monitor thread still alive after %d ms", timeoutMs));
				return ok;
			}
		}
		monitorThread = null;
		if (shouldEndThreadHealthCheck && (monitorThreadHealthChecker != null)) {
			monitorThreadHealthChecker.stopCheckingMonitorThreadHealth();
		}
		// True when a running thread was stopped, false when none was running.
		return wasPreviouslyRunning;
	}
	
	private synchronized boolean stopMonitorThread(long timeoutMs) {
		return stopMonitorThread(timeoutMs, true);
	}
	
	/**
	 * Passes false to both calls so the health checker is neither stopped nor restarted, keeping
	 * it active across the restart.
	 */
	synchronized void restartMonitorThread() {
		stopMonitorThread(0, false);
		startMonitorThread(false, false);
		Log.w(TAG, "Service monitor thread forced to restart.");
	}

	/**
	 * Service main thread.
	 */
	@Override
	public void run() {
		// Catching Throwable ends the thread with a log entry instead of crashing the process. In
		// that case the cleanup after the loop in doRun is skipped, but isMonitorThreadRunning
		// still reports false because it checks isAlive.
		try {
			doRun();
		} catch (Throwable e) {
			Log.e(TAG, String.format("Monitor thread: exception %s: %s", 
					e.getClass().getSimpleName(), e.getMessage()));
		}
	}
	
	public void doRun() {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, String.format("Monitor thread started, pid=%d, tid=%d", android.os.Process.myPid(),
					android.os.Process.myTid()));
		}
		
		// Registered for this run of the thread and removed when the loop ends. It wakes the loop
		// only if a traffic update has happened and is at least one poll interval old; a last time
		// of 0 never triggers it.
		BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				long lastTMs = networkMonitor.getLastTimeUpdatedMs();
				if ((lastTMs > 0) && (System.currentTimeMillis() - lastTMs) >= pollInterval) {
					monitorThread.interrupt();
				}
			}
		};
		registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		
		// The -1 sentinels differ from any non-negative total, so the first iteration counts as a
		// traffic change.
		long lastWifiTotal = -1;
		lastNotifTimeMs = 0; 
		lastDataChangedIntentTimeMs = 0;
		long lastMobileTotal = -1;
		
		String endRunReason;
		while (true) {
			long totalTraffic;
			long wifiTotal;
			boolean periodsEnded;
			// All work of an iteration happens under the static lock; the sleep is outside it, so
			// broadcast handlers can run while the thread waits.
			synchronized (getLock()) {
				long nowTimeMs = System.currentTimeMillis();
				threadLastIterationMs = nowTimeMs;

				// A permanent thread polls connectivity without forcing or refreshing, so only
				// real state changes trigger connection or disconnection handling.
				if (isMonitorThreadPermanent) {
					checkConnectivity(false, false);
				}
				
				NetworkMonitor.UpdateTrafficInfo uinfo = networkMonitor.updateTraffic(
						TrafficUpdateCause.REFRESH, mobileNetworkState, mobileNetworkState);
				long rxPlan = uinfo.rxPlan;
				long txPlan = uinfo.txPlan;
				long startCountingDateMs = uinfo.startCountingDateMs; 
			    totalTraffic = rxPlan + txPlan;
			    
			    long rxPlanWifi = uinfo.rxPlanWifi;
			    long txPlanWifi = uinfo.txPlanWifi;
				wifiTotal = rxPlanWifi + txPlanWifi;
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, String.format("Mobile: Total=%d (Received=%d, Sent=%d)", totalTraffic, rxPlan, txPlan));
					Log.d(TAG, String.format("Wifi:   Total=%d (Received=%d, Sent=%d)", wifiTotal, rxPlanWifi, txPlanWifi));
				}
				
				// The data changed intent is broadcast when traffic changed since the last
				// iteration or when too much time has passed since the last broadcast.
				boolean trafficChanged = !(totalTraffic == lastMobileTotal && wifiTotal == lastWifiTotal);
				boolean dataChangedIntentDue = 
						nowTimeMs - lastDataChangedIntentTimeMs > MAX_TIME_BETWEEN_DATA_CHANGED_INTENTS_MS;
										   
				// A broadcast is sent when a refresh was requested, settings changed, plan totals
				// moved, or 15 minutes passed without one.
				if ((refreshRequest != RefreshRequestType.NONE) ||
					settingsChanged || trafficChanged || dataChangedIntentDue) {
	
					MobileNetworkDisabler disabler = getDisabler();
					if (disabler != null) {
						if (settingsChanged) {
							disabler.onSettingsChanged(totalTraffic);
						}
						if (trafficChanged) {
							disabler.onQuotaUsageChanged(totalTraffic);
						}
					}
					
					long planQuota = settingsMgr.getQuota();
					// Example: 750 MB used of a 1000 MB quota gives 75.0.
					double percentUsed = (double) totalTraffic / planQuota * 100.0;
					settingsMgr.getPlanPeriodType();
					settingsMgr.getPlanPeriodValue();
					
					// == Determine quota level state
					if (totalTraffic < quotaWarningThreshold) {
						statusUsed = UsageStatus.OK;
					} else if (totalTraffic < planQuota) {
						statusUsed = UsageStatus.WARNING;
					} else {
						statusUsed = UsageStatus.CRITICAL;
					}
					if (statusUsed != oldStatusUsed) {
						if (Log.isLoggable(TAG, Log.INFO)) {
							Log.i(TAG, String.format("Usage status changed: %s -> %s ",
									oldStatusUsed, statusUsed));
						}
						// A status transition clears the last notification time, so the next
						// notification is not held back by the minimum interval.
						lastNotifTimeMs = 0;
					} 
	
					long projectedBytesUsed = calcProjectedExchangedBytes(totalTraffic, startCountingDateMs);
	
					// A projection of -1 (under one day of data) maps to UNDETERMINED, and the
					// projected percent stays -1.
					UsageStatus newProjectedUsageStatus = projectedBytesUsed < 0 ? UsageStatus.UNDETERMINED :
						(projectedBytesUsed < quotaWarningThreshold ? UsageStatus.OK :
							(projectedBytesUsed < planQuota ? UsageStatus.WARNING : UsageStatus.CRITICAL)); 
					double projectedPercentUsed = projectedBytesUsed == -1 ? -1 : 
						(double) projectedBytesUsed / planQuota * 100.0;  
	
					Util.humanizeBytes(totalTraffic);
					Util.humanizeBytes(planQuota);
					Util.formatDateLong(planEndDate);
					
					String detailedStatusMessage = null;
	
					// Counters travel as long arrays and statuses as enum ordinals; receivers
					// decode them with the same key constants.
					Intent i = new Intent("com.daltario.datausage.ACTION_NET_DATA_CHANGED")
						.putExtra(_3GDOG_LAST_DATA_CHANGE_TIME, nowTimeMs)
						.putExtra(_3GDOG_MOBILE_CTRS, networkMonitor.getMobileCtrs().toLongArray())
						.putExtra(_3GDOG_PERCENT_USED, percentUsed)
						.putExtra(_3GDOG_STATUS, statusUsed.ordinal())
						.putExtra(_3GDOG_STATUS_LABEL, getGaugeStatusLabel(statusUsed))
						.putExtra(_3GDOG_DETAILED_STATUS, detailedStatusMessage)
						.putExtra(_3GDOG_STATUS_COLOR, statusColorOk)
						.putExtra(_3GDOG_PROJECTED_PERCENT_USED, projectedPercentUsed)
						.putExtra(_3GDOG_PROJECTED_BYTES_USED, projectedBytesUsed)
						.putExtra(_3GDOG_PROJECTED_STATUS, newProjectedUsageStatus.ordinal())
						.putExtra(_3GDOG_PLAN_PERIOD_TYPE, settingsMgr.getPlanPeriodType())
						.putExtra(_3GDOG_PLAN_PERIOD_VALUE, settingsMgr.getPlanPeriodValue())
						.putExtra(_3GDOG_PLAN_START_DATE_MS, planStartDate.getTimeInMillis())
						.putExtra(_3GDOG_PLAN_END_DATE_MS, planEndDate.getTimeInMillis())
						.putExtra(_3GDOG_PLAN_TIME_PERCENT, getPlanPercentElapsed())
						.putExtra(_3GDOG_WIFI_CTRS, networkMonitor.getWifiCtrs().toLongArray())
						.putExtra(_3GDOG_ROAMING_CTRS, networkMonitor.getRoamingCtrs().toLongArray())
						;
					sendBroadcast(i);				
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, "Broadcast com.daltario.datausage.ACTION_NET_DATA_CHANGED");						
					}
	
					// Updated only when a broadcast is actually sent, so the 15-minute limit is
					// measured from the last real broadcast.
					lastDataChangedIntentTimeMs = nowTimeMs;
					
					settingsMgr.getForegroundService();
					settingsMgr.getNotifVisibility();
					networkMonitor.isConnectedToMobileNetwork();
				}
				refreshRequest = RefreshRequestType.NONE;
				settingsChanged = false;
				// Kept for the next iteration's transition check. On iterations without a
				// broadcast, statusUsed is unchanged, so no false transition appears.
				oldStatusUsed = statusUsed; // Store this value for the next iteration
	
				// Period rollover is checked under the lock, so counter resets cannot interleave
				// with broadcast handlers.
				periodsEnded = checkIfPeriodsEnded();				
			}
			
			if (threadSingleIteration) {
				threadSingleIteration = false;
				if (!isMonitorThreadPermanent) {
					endRunReason = "threadSingleIteration true";
					break;
				}
			}
			// Checked before sleeping for a non-permanent thread. A permanent thread reaches the
			// stop only through the interrupted-sleep path below.
			if (pendingStopRequest && !isMonitorThreadPermanent) {
				endRunReason = "Stop requested";
				break;
			}
			
			// Stored only after the exit checks, as the baseline for the next iteration's change
			// test.
			lastWifiTotal = wifiTotal;
			lastMobileTotal = totalTraffic;
			
			// After a rollover, the sleep is skipped and a NORMAL refresh is forced, so the new
			// period's zeroed counters are broadcast at once. If several plan periods were missed,
			// each pass advances one and repeats until caught up.
			if (periodsEnded) {
				// Force data changed handling in next run iteration 
				refreshRequest = RefreshRequestType.NORMAL;
				continue;
			}
			
			settingsMgr.updateAdvertisingID();
	
			try {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, String.format("will SLEEP %d ms", pollInterval));
				}
				// Dumps today's analytics CSV one row per log line, only when the separate
				// traffic-data tag is set to DEBUG.
				if (Log.isLoggable(TAG_TRAFFIC_DATA, Log.DEBUG)) {
					String trafficstats = AnalyticsMgr.getInstance().getTodayData().toCSV(true);
					Log.d(TAG_TRAFFIC_DATA, "---START---");
					String[] tokens = trafficstats.split("\n");
					for (String token : tokens) {
						Log.d(TAG_TRAFFIC_DATA, token);
					}
					Log.d(TAG_TRAFFIC_DATA, "---END---");
				}
				// Interrupts act as wake-up signals from refreshNow, settings changes,
				// connectivity handling and screen-on.
				Thread.sleep(pollInterval);
			} catch (InterruptedException e) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "Monitor thread sleep interrupted");
				}
				// An interrupt without a stop request simply starts the next iteration early.
				if (pendingStopRequest) {
					endRunReason = "Stop requested";
					break;
				}
			}
		}
		
		// The reference is cleared so that later refresh requests start a new thread.
		monitorThread = null;
		
		unregisterReceiver(screenOnReceiver);
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, String.format("Thread stopped, reason: %s", endRunReason));
		}
	}

	/**
	 * Elapsed share of the plan's span. Example: a 30-day plan from 1 Jan with now 16 Jan 00:00
	 * gives about 50.0. It is not clamped: negative before the start, above 100 after the end.
	 */
	private double getPlanPercentElapsed() {
		long initTime = planStartDate.getTimeInMillis();
		long endTime = planEndDate.getTimeInMillis();
		long nowTime = System.currentTimeMillis();
		double percentElapsed = (double)(nowTime - initTime) / (double)(endTime - initTime) * 100;
		return percentElapsed;
	}

	/**
	 * Each boundary is tested on its own, so several periods can roll in one call. Rolled periods
	 * get their counters reset and new bounds computed and persisted; true means at least one
	 * rolled.
	 */
	private boolean checkIfPeriodsEnded() {
		// Day, week and month checking

		Calendar now = Calendar.getInstance();
		boolean alarmActionNeeded = false;
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, String.format("now=%s, dayEndDate=%s, weekEndDate=%s, monthEndDate=%s",
					Util.getCalendarAsStr(now, true),
					Util.getCalendarAsStr(dayEndDate, true),
					Util.getCalendarAsStr(weekEndDate, true),
					Util.getCalendarAsStr(monthEndDate, true)));
		}
		
		if (now.after(dayEndDate)) {
			alarmActionNeeded = true;
			networkMonitor.resetDayCounters(false);
			calcDayStartEndDates();
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "--> New Day counting started");
			}
		}
		if (now.after(weekEndDate)) {
			alarmActionNeeded = true;
			networkMonitor.resetWeekCounters(false);
			calcWeekStartEndDates();
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "--> New Week counting started");
			}
		}
		if (now.after(monthEndDate)) {
			alarmActionNeeded = true;
			networkMonitor.resetMonthCounters(false);
			calcMonthStartEndDates();
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "--> New Month counting started");
			}
		}
		
		// Check if plan end date has passed.
		calcPlanStartEndDates();
		if (now.after(planEndDate)) {
			alarmActionNeeded = true;
			// The finished plan's usage, returned by the reset, is passed to adjustAddonDataAmount
			// before the new start date is saved.
			long planUsage = networkMonitor.resetPlanCounters(false);
			// The new plan starts at the beginning of the day following the old plan's end.
			planEndDate.add(Calendar.MINUTE, 15);
			planEndDate = Util.getStartOfDayDate(planEndDate);
			settingsMgr.adjustAddonDataAmount(planUsage, now);
			settingsMgr.setPlanCurrentStartDate(planEndDate);
			// Recalculate start and end plan dates
			calcPlanStartEndDates(); 
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, String.format("--> New Plan period started on %s", 
						Util.formatDateLong(planStartDate)));
			}
		}

		// Counters are persisted and the day-adjust flags cleared only when some period actually
		// rolled.
		if (alarmActionNeeded) {
			networkMonitor.storeCounterValues();
			networkMonitor.resetAllNSDoNotAdjustDayCounterFlags();
		}
		return alarmActionNeeded;
	}

	/**
	 * Linear extrapolation of the usage rate so far over the whole span from counting start to
	 * plan end. Example: 300 MB in 10 days with 30 days to the plan end gives 900 MB. Under one
	 * day elapsed, including a counting start in the future, it returns -1, which also avoids
	 * dividing by zero or by a tiny span.
	 */
	private long calcProjectedExchangedBytes(long totalTraffic, long startCountingDateMs) {
		Calendar now = Calendar.getInstance();
		long millisTotal = now.getTimeInMillis() - startCountingDateMs;
		double daysElapsed = (double)millisTotal / MS_PER_DAY;
		return (daysElapsed < PROJECTION_MIN_DAYS_COUNTED) ? -1 : 
				(long) ((double) (planEndDate.getTimeInMillis() - startCountingDateMs) * 
						totalTraffic / millisTotal);
	}

	private String getGaugeStatusLabel(UsageStatus status) {
		return "R.string.statusOk";
	}

	/**
	 * Plan dates are always rebuilt from settings. Stored day, week and month bounds are reused
	 * unless the stored day start is tomorrow or later; in that case all three are recomputed.
	 */
	private void loadStartEndDates() {
		boolean needRecalc = true;
		calcPlanStartEndDates();
		recalculateQuotaWarningThreshold();
		Calendar dayDate = startEndDatesDao.loadDayStartDate();
		if (dayDate != null) {
			Calendar now = new GregorianCalendar();
			GregorianCalendar tomorrowDate = new GregorianCalendar(
					now.get(Calendar.YEAR),
					now.get(Calendar.MONTH),
					now.get(Calendar.DATE));
			tomorrowDate.add(Calendar.DATE, 1);
			// Stored dates are only reused if they do not lie in the future.
			needRecalc = (dayDate.compareTo(tomorrowDate) >= 0);
		}
		if (needRecalc) {
			calcDayStartEndDates();
			calcWeekStartEndDates();
			calcMonthStartEndDates();
		} else {
			// A stored day from an earlier date is still reused. The loop's checkIfPeriodsEnded
			// then finds it passed, resets the day counters and computes today's bounds.
			dayStartDate = dayDate;
			dayEndDate = startEndDatesDao.loadDayEndDate();
			Calendar weekDate = startEndDatesDao.loadWeekStartDate();
			if (weekDate != null) {
				weekStartDate = weekDate;
				weekEndDate = startEndDatesDao.loadWeekEndDate();
			}
			else {
				calcWeekStartEndDates();
			}
			Calendar monthDate = startEndDatesDao.loadMonthStartDate();
			if (monthDate != null) {
				monthStartDate = monthDate;
				monthEndDate = startEndDatesDao.loadMonthEndDate();
			}
			else {
				calcMonthStartEndDates();
			}
		}
	}
	
	/**
	 * Multiplying before dividing keeps whole-number percentages exact. Example: a quota of
	 * 1,000,000,000 bytes at warn level 80 gives 800,000,000.
	 */
	private void recalculateQuotaWarningThreshold() {
		quotaWarningThreshold = 
				settingsMgr.getQuota() * settingsMgr.getWarnLevel() / 100;
	}

	private void calcPlanStartEndDates() {
		planStartDate = settingsMgr.getPlanCurrentStartDate();
		planEndDate = calcPlanEndDate(planStartDate, settingsMgr.getPlanPeriodType(), 
				settingsMgr.getPlanPeriodValue(), settingsMgr.getPlanPeriodMonthStartDay());
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format("planStartDate=%s planEndDate=%s",
					Util.getCalendarAsStr(planStartDate),
					Util.getCalendarAsStr(planEndDate)));
		}
	}

	/**
	 * Today from 00:00 to 23:59:59.999, also persisted so a restart on the same day reuses it.
	 */
	private void calcDayStartEndDates() {
		Calendar dayStart = Util.getTodayAt00h00();
		Calendar dayEnd = (Calendar) dayStart.clone();
		dayEnd.add(Calendar.DATE, 1);
		dayEnd.add(Calendar.MILLISECOND, -1);
		dayStartDate = dayStart;
		dayEndDate = dayEnd;
		startEndDatesDao.storeDayStartEndDates(dayStart, dayEnd);
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format("dayStartDate=%s dayEndDate=%s",
					Util.getCalendarAsStr(dayStart),
					Util.getCalendarAsStr(dayEnd)));
		}
	}

	/**
	 * Steps back to the most recent configured first day of week. Example: with Monday (2) as
	 * first day and today Wednesday (4), diff is -2. With Saturday (7), diff is 3, which becomes
	 * -4, the previous Saturday. The end is the start plus one week, minus 1 ms.
	 */
	private void calcWeekStartEndDates() {
		Calendar current = Calendar.getInstance();
		int dayOfWeek = Util.getFirstDayOfWeek();
		int currDayOfWeek = current.get(Calendar.DAY_OF_WEEK);
		int diff = dayOfWeek - currDayOfWeek;
		if (diff > 0) diff -= 7;
		Calendar weekStart = Util.getStartOfDayDate(current);
		weekStart.add(Calendar.DATE, diff);
		Calendar weekEnd = (Calendar) weekStart.clone();
		weekEnd.add(Calendar.WEEK_OF_YEAR, 1);
		weekEnd.add(Calendar.MILLISECOND, -1);
		weekStartDate = weekStart;
		weekEndDate = weekEnd;
		startEndDatesDao.storeWeekStartEndDates(weekStart, weekEnd);
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format("weekStartDate=%s weekEndDate=%s",
					Util.getCalendarAsStr(weekStart),
					Util.getCalendarAsStr(weekEnd)));
		}
	}

	/**
	 * The current calendar month, ending at the last millisecond before the next month starts, and
	 * persisted.
	 */
	private void calcMonthStartEndDates() {
		Calendar monthDate = Util.getStartOfThisMonthDate();
		Calendar monthEnd = (Calendar) monthDate.clone();
		monthEnd.add(Calendar.MONTH, 1);
		monthEnd.add(Calendar.MILLISECOND, -1);
		monthStartDate = monthDate;
		monthEndDate = monthEnd;
		startEndDatesDao.storeMonthStartEndDates(monthDate, monthEnd);
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format("monthStartDate=%s monthEndDate=%s",
					Util.getCalendarAsStr(monthDate),
					Util.getCalendarAsStr(monthEnd)));
		}
	}

	private void broadcastMobileCxStatusChanged(boolean isMobileConnected) {
		Intent intent = new Intent("com.daltario.datausage.ACTION_MOBILE_CX_STATUS_CHANGED");
		intent.putExtra(_3GDOG_CONNECTED, isMobileConnected);
		sendBroadcast(intent);		
	}

	private void broadcastRoamingStatusChanged(boolean isRoaming) {
		Intent intent = new Intent("com.daltario.datausage.ACTION_ROAMING_STATUS_CHANGED");
		intent.putExtra(_3GDOG_ROAMING_NEW_STATUS, isRoaming);
		sendBroadcast(intent);		
	}

	/**
	 * @return the networkMonitor
	 */
	public NetworkMonitor getNetworkMonitor() {
		return networkMonitor;
	}

	/**
	 * @return the pollInterval
	 */
	public long getPollInterval() {
		return pollInterval;
	}

	/**
	 * @param pollInterval the pollInterval to set
	 */
	public void setPollInterval(long pollInterval) {
		this.pollInterval = pollInterval;
	}

	/**
	 * @return the monitor thread
	 */
	public Thread getMonitorThread() {
		return monitorThread;
	}

	/**
	 * @return the threadLastIterationMs
	 */
	public long getThreadLastIterationMs() {
		return threadLastIterationMs;
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Synchronized on the service instance, the same monitor as start and stop of the thread. It
	 * is called from onCreate, handleStart, the receiver and the loop. forced repeats the
	 * broadcasts and traffic updates even when nothing changed.
	 */
	@Override
	public synchronized void checkConnectivity(boolean forced, boolean refreshMonitor) {
		DeviceContext devContext = new DeviceContext(context);
		if (hostDevice.needsReCheckMobileCountingMethod(devContext)) {
			networkMonitor.reCheckMobileCountingMethod();
		}
		MobileConnectionState currMobileNetworkState = networkMonitor.getMobileNetworkState();

		// Roaming status is broadcast on every forced call and otherwise only when it flips.
		boolean prevRoaming = NetworkMonitor.isRoamingOnMobileNetwork(this.mobileNetworkState);
		boolean currRoaming = NetworkMonitor.isRoamingOnMobileNetwork(currMobileNetworkState);
		if (forced || (currRoaming != prevRoaming)) {
			broadcastRoamingStatusChanged(currRoaming);
		}
		
		boolean prevMobileCxStatus = NetworkMonitor.isConnectedToMobileNetwork(this.mobileNetworkState);
		boolean isMobileConnected = NetworkMonitor.isConnectedToMobileNetwork(currMobileNetworkState);
		if (isMobileConnected) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, String.format("Mobile Network connected - %sroaming", 
						currRoaming ? "" : "not "));
			}
			// On a new connection, or when forced, traffic is updated with the new state and the
			// previous one, so the switch is recorded.
			if (!prevMobileCxStatus || forced) {
				networkMonitor.updateTraffic(TrafficUpdateCause.CONNECTION, currMobileNetworkState, this.mobileNetworkState);
				if (refreshMonitor) {
					refreshRequest = RefreshRequestType.NORMAL;
					// The state is stored before the thread is started or woken, so its next
					// iteration passes the new state to updateTraffic.
					this.mobileNetworkState = currMobileNetworkState;
					// false means a thread was already running, so it is woken instead.
					if (!startMonitorThread()) {
						monitorThread.interrupt();
					}
				}
				broadcastMobileCxStatusChanged(true);
			}
		} else {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, String.format("Mobile Network not connected - %sroaming", 
						currRoaming ? "" : "not "));
			}
			if (prevMobileCxStatus || forced) {
				networkMonitor.updateTraffic(TrafficUpdateCause.DISCONNECTION, currMobileNetworkState, this.mobileNetworkState);
				if (refreshMonitor) {
					// refreshNow already starts or wakes the thread. For a permanent thread,
					// startMonitorThread then returns false and the thread is interrupted once
					// more.
					refreshNow(false);
					if (!isMonitorThreadPermanent) {
						stopMonitorThread(0);
					}
					else
					if (!startMonitorThread()) {
						monitorThread.interrupt();
					}
				}
				// When the notification-visibility setting equals 2, the usage notification is
				// cancelled on disconnection.
				if (settingsMgr.getNotifVisibility() == 2) {
					notificationMgr.cancel(USAGE_NOTIFICATION_ID);
				}
				broadcastMobileCxStatusChanged(false);
			}
		}
		// Stored as the baseline that the next call compares against.
		this.mobileNetworkState = currMobileNetworkState;
	}

}
