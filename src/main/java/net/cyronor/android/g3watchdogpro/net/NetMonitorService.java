package net.cyronor.android.g3watchdogpro.net;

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
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.cyronor.android.g3watchdogpro.Main;
import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.SimUtils;
import net.cyronor.android.g3watchdogpro.AppUtils;
import net.cyronor.android.g3watchdogpro.compat.Platform;
import net.cyronor.android.g3watchdogpro.predict.PredictorFactory;
import net.cyronor.android.g3watchdogpro.predict.UsagePredictor;
import net.cyronor.android.g3watchdogpro.monitor.UsageMonitorFactory;
import net.cyronor.android.g3watchdogpro.net.stats.NetStateNotifier;
import net.cyronor.android.g3watchdogpro.net.stats.NetStatsSource;
import net.cyronor.android.g3watchdogpro.net.stats.NetUsageRecorder;
import net.cyronor.android.g3watchdogpro.net.stats.NetUsageStore;
import net.cyronor.android.g3watchdogpro.settings.AppSettings;
import net.cyronor.android.g3watchdogpro.settings.NotifUsageType;
import net.cyronor.android.g3watchdogpro.settings.NotifyPolicy;
import net.cyronor.android.g3watchdogpro.settings.PlanKind;
import net.cyronor.android.g3watchdogpro.settings.PlanPeriodType;
import net.cyronor.android.g3watchdogpro.settings.SettingsActivity;
import net.cyronor.android.g3watchdogpro.settings.SettingsFactory;
import net.cyronor.android.g3watchdogpro.usage.BilledUsage;
import net.cyronor.android.g3watchdogpro.usage.DataUsageTracker;
import net.cyronor.android.g3watchdogpro.usage.PeriodType;
import net.cyronor.android.g3watchdogpro.usage.PlanUsageCounter;
import net.cyronor.android.g3watchdogpro.usage.UsageDisplay;
import net.cyronor.android.g3watchdogpro.usage.UsageMonitorStarter;
import net.cyronor.android.g3watchdogpro.usage.UsageSnapshot;
import net.cyronor.android.g3watchdogpro.usage.UsageStatusInfo;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageTracker;

/**
 * Mobile Network-related events daemon. Monitors disconnection from and reconnection to the operator network, roaming
 * status changes, and regularly measures network usage, which is broadcast to clients and shown in the notification
 * bar.
 */
public class NetMonitorService extends Service implements Runnable {
	private static final String MODULE = "3gwp.Service";

	/** Tells if current device is a Moto Xoom */
	private static boolean isXoomDevice = Build.MODEL.equals("Xoom");

	private Context context;

	AppSettings settings; // used in broadcast receiver

	private boolean servicesInitialized; // true if services have been initialized

	// Status colors
	private int colorUndetermined, colorOk, colorWarning, colorCritical;
	private NotificationManager notificationManager;

	private volatile boolean stopRequested;
	private volatile boolean refreshRequested;
	// Set when the service is created and never cleared.
	private boolean firstRun;
	private boolean alertShown; // true if foreground notification shown
	private long sleepInterval; // duration between updates
	private long lastUpdateTime; // time of last data broadcast
	Thread monitorThread; // thread that updates data
	private volatile boolean singleIterationRequested; // request to stop thread after 1 loop

	NetStatusHistory history;
	UsageMonitorFactory usageMonitor;
	private NetStatsSource netStatsSource; // source of network statistics
	NetUsageStore netUsageStore;
	private NetStateNotifier netStateNotifier;

	// Predictor-related objects
	private PredictorFactory predictorFactory;
	private PlanKind planType;
	private int planIndex;
	UsagePredictor predictor;

	private UsageStatus lastStatus; // last computed status, used to detect change
	ConnectionType connectionState;

	// Plan start and end dates
	private Calendar planStartDate, planEndDate;
	// Day, week, month end dates
	private Calendar dayEndDate, weekEndDate, monthEndDate;

	// Recommended usage for the current day
	private long dailyBudget;
	private int warnLevel;
	// Lock held by the monitor thread while it takes measures
	private static Object monitorLock = new Object();
	private String[] weekdayNames;
	// True if application settings changed, requiring measures to be reported to clients
	volatile boolean settingsChanged;
	private BroadcastReceiver actionReceiver; // Broadcast receiver object

	public static Object getMonitorLock() {
		return monitorLock;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Language possibly changed -> update language in locale
		AppUtils.setLanguage(context, settings.getLanguage());
	}

	/**
	 * Initializes the mandatory objects and services elements. Other elements will be initialized in
	 * {@link #handleStart(Intent)}.
	 *
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		if (Log.isLoggable(MODULE, Log.INFO))
			Log.i(MODULE, "Service creation...");

		// Initialize monitor flags
		context = getApplicationContext();
		servicesInitialized = false;
		alertShown = false;
		firstRun = true;

		settings = AppSettings.getInstance(context);
		// Set locale from settings
		AppUtils.setLanguage(context, settings.getLanguage());
		UsageMonitorStarter usageStarter = UsageMonitorStarter.create(context, settings);
		usageMonitor = UsageMonitorFactory.create(
				this,
				PlanUsageCounter.create(context, settings),
				usageStarter,
				DataUsageTracker.create(context, settings),
				SettingsFactory.create(context),
				AppUsageTracker.create(context, settings));
		planIndex = -1;
		// Initialize the usage predictor
		predictorFactory = new PredictorFactory(settings, usageStarter);
		planType = PlanKind.UNKNOWN;
		refreshPredictor();
		Log.i(MODULE, String.format("Using a %s to predict usage.", predictor.getName()));

		// Cache weekday names and color states
		weekdayNames = getResources().getStringArray(R.array.weekdays);

		Resources resources = getResources();
		colorUndetermined = resources.getColor(R.color.statusColorUndetermined);
		colorOk = resources.getColor(R.color.statusColorOk);
		colorWarning = resources.getColor(R.color.statusColorWarning);
		colorCritical = resources.getColor(R.color.statusColorCritical);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (Log.isLoggable(MODULE, Log.DEBUG))
			Log.d(MODULE, "onStart called");
		handleStart(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Log.isLoggable(MODULE, Log.DEBUG))
			Log.d(MODULE, String.format("onStartCommand(intent=%s, flags=%d, startId=%d)", intent, flags, startId));
		handleStart(intent);
		// Restart the service with a null intent if killed
		return START_STICKY;
	}

	/**
	 * Main service start handling method. Completes the service initialization on first call.
	 *
	 * @param intent
	 *           optional command intent
	 */
	private void handleStart(Intent intent) {
		if (Log.isLoggable(MODULE, Log.DEBUG))
			Log.d(MODULE, String.format("handleStart called (intent=%s)", intent));

		/** Intent, if non null, contains the startSettingsActivity parameter if activity must be started. */
		startSettingsRequested = (intent != null ? intent.getBooleanExtra("startSettingsActivity", false) : false);

		// Service initialization
		if (!servicesInitialized) {

			final boolean autoStartedFromBoot = (intent != null ? intent.getBooleanExtra("autoStartedFromBoot", false)
					: false);

			Log.i(MODULE, String.format("continueServiceInitialization(imsi=%s, autoStartedFromBoot=%s) called",
					SimUtils.getImsi(context), autoStartedFromBoot));

			// Initialize network status aggregation & storage
			history = NetStatusHistory.create(context, settings);
			settingsChanged = false;
			netStatsSource = new NetStatsSource(context, settings);
			netUsageStore = new NetUsageStore(context, settings);
			netStateNotifier = new NetStateNotifier(context);

			resetPeriods();
			loadWarnLevel();
			lastStatus = UsageStatus.UNDETERMINED;

			notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

			if (settings.isMonitorEnabled())
				history.load();

			actionReceiver = new NetMonitorReceiver(this);
			IntentFilter applicationIntentsFilter = new IntentFilter();
			// Application commands
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_DISABLE_NETWORK");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_ENABLE_NETWORK");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_MIDNIGHT_REACHED");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_REFRESH_NOW");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_MOBILE_PLAN_CTRS");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_MOBILE_DAY_CTRS");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_MOBILE_WEEK_CTRS");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_MOBILE_MONTH_CTRS");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_WIFI_PLAN_CTRS");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_WIFI_DAY_CTRS");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_WIFI_WEEK_CTRS");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_WIFI_MONTH_CTRS");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_ROAMING_PLAN_CTRS");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_ROAMING_DAY_CTRS");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_ROAMING_WEEK_CTRS");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SET_ROAMING_MONTH_CTRS");
			applicationIntentsFilter.addAction("net.cyronor.android.g3watchdogpro.ACTION_AUTO_BACKUP");
			// System broadcasts
			applicationIntentsFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			applicationIntentsFilter.addAction(Intent.ACTION_DATE_CHANGED);
			applicationIntentsFilter.addAction(Intent.ACTION_TIME_CHANGED);
			applicationIntentsFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			registerReceiver(actionReceiver, applicationIntentsFilter,
					"net.cyronor.android.g3watchdogpro.permission.INTERNAL_BROADCAST", null);

			// Initial refresh disabled: will be done in the main loop
			refreshRequested = false;

			// Alarm to handle midnight in case the system date change broadcast is missed
			scheduleMidnightAlarm();

			if (settings.isAutoCountingEnabled())
				UsageMonitorFactory.resetUsageCounters(context);

			// Set initial connectivity state as undetermined
			connectionState = ConnectionType.UNDETERMINED;
			// Check current connectivity state to initialize roaming/connection status
			checkConnectivity2(true, true);
			if (autoStartedFromBoot) // Autostart requested
				wakeMonitorThread();

			// Service full initialization completed
			servicesInitialized = true;

			// Start settings activity in 200ms (delay is needed to let the service initialize)
			if (startSettingsRequested)
				try {
					Thread.sleep(200);
				} catch (InterruptedException ignore) {
				}

			if (startSettingsRequested)
				openSettingsActivity();

			// Later service start[command]s handling:
		} else if (intent == null) {
			// Service restart after system kill: check connection and wake-up thread
			checkConnectivity2(true, true);
			wakeMonitorThread();
		} else if (startSettingsRequested) {
			openSettingsActivity();
		} else if (intent.getBooleanExtra("checkConnectivity", false)) {
			checkConnectivity2(true, true);
		}

		if (firstRun) {
			startMonitorThread(false);
		}
	}

	private void openSettingsActivity() {
		Intent i = new Intent(context, SettingsActivity.class);
		i.putExtra("initialSetup", true);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	@Override
	public void onDestroy() {
		if (Log.isLoggable(MODULE, Log.INFO))
			Log.i(MODULE, "onDestroy called");
		try {
			// Ensure usage is recorded when service is stopped
			history.record(NetEvent.SHUTDOWN, connectionState, connectionState);

			// Request the thread to stop, waiting at most 2 s for it to terminate.
			stopMonitor(2000);
		} catch (Exception e) {
			Log.e(MODULE, String.format("onDestroy: exception %s: %s",
					e.getClass().getSimpleName(), e.getMessage()));
		}
		try {
			// Unregister the network intent receiver
			unregisterReceiver(actionReceiver);
			netStateNotifier.release();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		try {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			Log.w(MODULE, String.format("onLowMemory called: available memory=%d", mi.availMem));
		} catch (Exception e) {
		}
		super.onLowMemory();
	}

	final NetUsageRecorder getCurrentNetRecord() {
		NetUsageRecorder recorder = netStatsSource.getRecorder();
		if (recorder == null) {
			settings.ensureDefaults();
		}
		return recorder;
	}

	/** Sets an alarm that goes off at next midnight. */
	final void scheduleMidnightAlarm() {

		// Set alarm time
		Calendar time = AppUtils.startOfToday();
		time.add(Calendar.DATE, 1);

		Intent midnightIntent = new Intent("net.cyronor.android.g3watchdogpro.ACTION_MIDNIGHT_REACHED");
		PendingIntent pendingMidnight = PendingIntent.getBroadcast(context, 0, midnightIntent, 0);
		AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmService.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingMidnight);

		if (Log.isLoggable(MODULE, Log.DEBUG)) {
			Log.d(MODULE, "Set Midnight alarm.");
		}
	}

	/** Wakes up monitor thread, and starts it if currently dead. */
	final void wakeMonitorThread() {
		refreshRequested = true;
		if ((monitorThread != null) && monitorThread.isAlive()) {
			monitorThread.interrupt();
		} else {
			startMonitorThread(true);
		}
	}

	/**
	 * Starts the thread which monitors Mobile/WIFI-related usage values. Does nothing if thread already started.
	 *
	 * @return True if thread was started by the call
	 */
	private synchronized boolean startMonitorThread(boolean isSingleIteration) {
		boolean alive = (monitorThread != null) && monitorThread.isAlive();
		if (!alive) {
			monitorThread = new Thread(this);
			monitorThread.setName("3GWP Net Monitor thread");
			// Single iteration only if requested and not on first run
			singleIterationRequested = isSingleIteration && !firstRun;
			stopRequested = false;
			monitorThread.start();
		}
		return !alive;
	}

	/**
	 * Tells monitoring thread to stop, and waits for it, waiting at most the specified time in ms. Thread is stopped by
	 * sending it an interrupt.
	 *
	 * @param maxDelayMs
	 *           max amount of milliseconds to wait for thread death
	 * @return True if a running thread was stopped
	 */
	private synchronized boolean stopMonitorThread(long maxDelayMs) {
		final Thread thread = monitorThread;
		boolean alive = (thread != null) && thread.isAlive();

		if (alive) {
			if (Log.isLoggable(MODULE, Log.DEBUG))
				Log.d(MODULE, "Request thread to STOP...");

			stopRequested = true;
			thread.interrupt();
			if (maxDelayMs > 0)
				try {
					thread.join(maxDelayMs);
				} catch (InterruptedException e) {
				}
			if (thread.isAlive()) {
				Log.w(MODULE, String.format("stopMonitorThread: monitor thread still alive after %d ms",
						maxDelayMs));
				return false;
			}
		}
		monitorThread = null;
		return alive;
	}

	/** Stops the thread which monitors Mobile/WIFI related values, if alive. */
	private synchronized boolean stopMonitor(long maxDelayMs) {
		return stopMonitorThread(maxDelayMs);
	}

	private boolean startSettingsRequested; // true to start settings activity once monitor initialized

	/**
	 * Main loop. Measures usage, and broadcasts it and updates the notification whenever data changed, a refresh was
	 * requested, or no update was made for 15 minutes. Then rolls over period counters if needed, and sleeps.
	 */
	@Override
	public void run() {
		try {
			if (Log.isLoggable(MODULE, Log.INFO))
				Log.i(MODULE, String.format("Monitor thread started, pid=%d, tid=%d",
						android.os.Process.myPid(), android.os.Process.myTid()));

			String reason;

			sleepInterval = SettingsActivity.toMillis(settings.getRefreshInterval());

			lastUpdateTime = 0;
			// Values taken on previous iteration, used to detect changes
			long lastRawBytes = -1, lastBilledBytes = -1, lastWifiBytes = -1, lastRawPackets = -1,
					lastBilledPackets = -1;
			for (;;) {
				long rawBytes, rawPackets, wifiBytes, billedBytes, billedPackets;
				boolean rolledOver;

				synchronized (monitorLock) {
					// Keep current timestamp to ensure that computations are in sync with the time of measurement
					long currentMillis = System.currentTimeMillis();

					if (firstRun)
						checkConnectivity2(false, false);

					Object[] info = history.record(NetEvent.REFRESH, connectionState, connectionState);
					UsageSnapshot rawUsage = (UsageSnapshot) info[0];
					WifiUsage wifi = (WifiUsage) info[1];
					rawBytes = rawUsage.receivedBytes + rawUsage.sentBytes;
					rawPackets = rawUsage.receivedPackets + rawUsage.sentPackets;
					final long countingStart = history.getCountingStart();
					wifiBytes = wifi.receivedBytes + wifi.sentBytes;
					BilledUsage billedUsage = history.getBilledUsage();
					billedBytes = billedUsage.receivedBytes + billedUsage.sentBytes;
					billedPackets = billedUsage.receivedPackets + billedUsage.sentPackets;
					if (Log.isLoggable(MODULE, Log.DEBUG)) {
						Log.d(MODULE,
								String.format("Mobile raw: %d (received=%d, sent=%d)", rawBytes,
										rawUsage.receivedBytes, rawUsage.sentBytes));
						Log.d(MODULE,
								String.format("Mobile billed: %d (received=%d, sent=%d)", billedBytes,
										billedUsage.receivedBytes, billedUsage.sentBytes));
						Log.d(MODULE, String.format("Wifi: %d (received=%d, sent=%d)", wifiBytes,
								wifi.receivedBytes, wifi.sentBytes));
					}

					long lastDataChangeTime = history.getLastChangeTime();

					// Check if values changed since last iteration
					// Also update broadcast if more than 15 minutes have passed
					final boolean changeDetected = rawBytes != lastRawBytes || billedBytes != lastBilledBytes
							|| wifiBytes != lastWifiBytes || rawPackets != lastRawPackets
							|| billedPackets != lastBilledPackets;
					if (changeDetected || (currentMillis - lastUpdateTime > 15 * 60 * 1000)
							|| refreshRequested || settingsChanged) {

						final boolean connected = NetStatusHistory.isConnected(connectionState);
						long planQuota = settings.getPlanQuota();
						PlanPeriodType periodType = settings.getPlanPeriodType();
						int periodValue = settings.getPlanPeriodValue();

						long plan_billedUsage = billedUsage.receivedBytes + billedUsage.sentBytes;
						// Compute the quota period duration in ms
						final long quotaDurationMs = planEndDate.getTimeInMillis() - planStartDate.getTimeInMillis();
						// Usage of the current day
						final long dayUsage = billedUsage.dayReceivedBytes + billedUsage.daySentBytes;

						long predictedUsage = predictor.predictDepletionTime(plan_billedUsage, dayUsage,
								planStartDate, planEndDate, countingStart);
						Calendar predictedDepletionDate = predictor.predictDepletionDate(
								plan_billedUsage, planQuota, quotaDurationMs, countingStart, dayUsage);

						// Compute the duration until the period end, and the duration since it was started
						final long nowMillis = System.currentTimeMillis();
						final long planStartMs = planStartDate.getTimeInMillis();
						final long planEndMs = planEndDate.getTimeInMillis();
						final long msSincePeriodStart = nowMillis - planStartMs;
						final String durationSincePeriodStart = AppUtils.formatDuration(context, msSincePeriodStart);
						final long msUntilPeriodEnd = planEndMs - nowMillis;
						final String durationUntilPeriodEnd = AppUtils.formatDuration(context, msUntilPeriodEnd);
						final double daysUntilPeriodEnd = msUntilPeriodEnd / (24 * 60 * 60 * 1000D);
						// Average usage per day since the period start
						final long usageRateExpectation = (long) (plan_billedUsage
								/ (msSincePeriodStart / (24 * 60 * 60 * 1000D)));
						// Recommended usage per day is the quota itself if period is one day.
						long recUsagePerDay = 0, deltaRecUsagePerDay = 0;
						if (plan_billedUsage < planQuota) {
							if ((periodType == PlanPeriodType.DAY) && (periodValue == 1)) {
								deltaRecUsagePerDay = planQuota - plan_billedUsage;
								recUsagePerDay = planQuota;
							} else {
								long perDay;
								if (daysUntilPeriodEnd <= 1) {
									perDay = dailyBudget;
								} else {
									perDay = (long) ((planQuota - plan_billedUsage) / daysUntilPeriodEnd);
								}
								recUsagePerDay = perDay;
								deltaRecUsagePerDay = perDay - usageRateExpectation;
							}
						}

						// Day usage predictions
						long dayStart = Math.max(AppUtils.startOfToday().getTimeInMillis(), countingStart);
						long dayUsageMaxPred = predictor.predictUsageUntil(dayUsage, dayStart);
						Calendar dayUsageMaxDate = predictor.predictDepletionDate(
								dayUsage, recUsagePerDay, 86400000L, dayStart, dayUsage);

						// Update current record
						NetUsageRecorder recorder = getCurrentNetRecord();
						if (recorder != null) {
							if (settingsChanged)
								recorder.setUsedBytes(plan_billedUsage);
							if (changeDetected)
								recorder.setDayUsage(dayUsage);
						}

						UsageStatusInfo planInfo = computeUsageStatus(plan_billedUsage,
								predictedUsage,
								predictedDepletionDate, planQuota, warnLevel);
						double planTimePercent = msSincePeriodStart * 100.0 / (planEndMs - planStartMs);
						UsageStatusInfo dayInfo = computeUsageStatus(dayUsage, dayUsageMaxPred,
								dayUsageMaxDate, recUsagePerDay, warnLevel);

						// Prepare detailed status text
						Spanned msg = null;
						String currentBilledString = AppUtils.formatBytes(plan_billedUsage);
						String quotaString = AppUtils.formatBytes(planQuota);
						String periodEndString = AppUtils.formatDate(planEndDate);
						double usedPercent = planInfo.used.percent;
						switch (periodType) {
							case DAY:
								if (periodValue == 1) {
									msg = AppUtils.formatDetailedStatus(this, R.string.detailedStatusDaily1,
											usedPercent, currentBilledString, quotaString);
								} else {
									msg = AppUtils.formatDetailedStatus(this, R.string.detailedStatusDaily2,
											durationSincePeriodStart, usedPercent, currentBilledString, quotaString,
											periodValue, periodEndString, durationUntilPeriodEnd);
								}
								break;
							case WEEK:
								String weekdayName = weekdayNames[planEndDate.get(Calendar.DAY_OF_WEEK) - 1];
								if (periodValue == 1) {
									msg = AppUtils.formatDetailedStatus(this,
											R.string.detailedStatusWeekly1,
											durationSincePeriodStart, usedPercent, currentBilledString, quotaString,
											weekdayName, durationUntilPeriodEnd);
								} else {
									msg = AppUtils.formatDetailedStatus(this,
											R.string.detailedStatusWeekly2,
											durationSincePeriodStart, usedPercent, currentBilledString, quotaString,
											periodValue, periodEndString, durationUntilPeriodEnd);
								}
								break;
							case MONTH:
								if (periodValue == 1) {
									msg = AppUtils.formatDetailedStatus(this, R.string.detailedStatusMonthly1,
											durationSincePeriodStart, usedPercent, currentBilledString, quotaString,
											periodEndString, durationUntilPeriodEnd);
								} else {
									msg = AppUtils.formatDetailedStatus(this, R.string.detailedStatusMonthly2,
											durationSincePeriodStart, usedPercent, currentBilledString, quotaString,
											periodValue, periodEndString, durationUntilPeriodEnd);
								}
								break;
							default:
								break;
						}

						// Build broadcast intent
						Intent broadcast = new Intent("net.cyronor.android.g3watchdogpro.ACTION_NET_DATA_CHANGED");
						broadcast.putExtra("lastDataChangeTime", lastDataChangeTime)
								.putExtra("planQuota", planQuota)
								.putExtra("planPeriodValue", settings.getPlanPeriodValue())
								.putExtra("planPeriodType", settings.getPlanPeriodType().ordinal())
								.putExtra("planStartDateMs", planStartDate.getTimeInMillis())
								.putExtra("planStartCountingDateMs", countingStart)
								.putExtra("planEndDateMs", planEndDate.getTimeInMillis())
								.putExtra("warnLevel", warnLevel)
								.putExtra("planTimePercent", planTimePercent)
								.putExtra("mobileRawUsage", rawUsage.toBundle())
								.putExtra("mobileBilledUsage", billedUsage.toBundle())
								.putExtra("wifiUsage", wifi.toBundle())
								.putExtra("planUsageStatusInfo", planInfo.toBundle())
								.putExtra("dayUsageStatusInfo", dayInfo.toBundle())
								.putExtra("planUsageDetailedStatus", msg)
								.putExtra("recUsagePerDay", recUsagePerDay)
								.putExtra("deltaRecUsagePerDay", deltaRecUsagePerDay)
								.putExtra("connected", connected);
						sendBroadcast(broadcast);
						if (Log.isLoggable(MODULE, Log.DEBUG))
							Log.d(MODULE, "Broadcast net.cyronor.android.g3watchdogpro.ACTION_NET_DATA_CHANGED");
						lastUpdateTime = nowMillis;

						// Select the usage to show in the notification bar, and its reference value
						NotifUsageType notifUsageType = settings.getNotifUsageType();
						UsageDisplay valueAndLabel;
						long referenceUsage;
						switch (notifUsageType) {
							case PLAN_USED:
								valueAndLabel = planInfo.used;
								referenceUsage = planQuota;
								break;
							case PLAN_LEFT:
								valueAndLabel = planInfo.left;
								referenceUsage = planQuota;
								break;
							case PLAN_PREDICTED:
								valueAndLabel = planInfo.predicted;
								referenceUsage = planQuota;
								break;
							case DAY_USED:
								valueAndLabel = dayInfo.used;
								referenceUsage = recUsagePerDay;
								break;
							case DAY_LEFT:
								valueAndLabel = dayInfo.left;
								referenceUsage = recUsagePerDay;
								break;
							case DAY_PREDICTED:
								valueAndLabel = dayInfo.predicted;
								referenceUsage = recUsagePerDay;
								break;
							default:
								referenceUsage = -1;
								valueAndLabel = null;
								break;
						}
						double highlightedPercent = valueAndLabel.percent;
						UsageStatus status = valueAndLabel.status;
						int gaugeResId = valueAndLabel.gauge;
						String statusText = null;
						if (status != UsageStatus.UNDETERMINED) {
							long highlightedUsage = valueAndLabel.value;
							switch (notifUsageType) {
								case PLAN_USED:
									statusText = getString(R.string.nmsUsageInfoUsed,
											AppUtils.formatBytes(highlightedUsage),
											AppUtils.formatBytes(referenceUsage),
											describePeriod(periodType, periodValue));
									break;
								case PLAN_LEFT:
									statusText = getString(R.string.nmsUsageInfoLeft,
											AppUtils.formatBytes(highlightedUsage),
											AppUtils.formatBytes(referenceUsage),
											describePeriod(periodType, periodValue));
									break;
								case PLAN_PREDICTED:
									statusText = getString(R.string.nmsUsageInfoPredicted,
											AppUtils.formatBytes(highlightedUsage),
											AppUtils.formatBytes(referenceUsage),
											describePeriod(periodType, periodValue));
									break;
								case DAY_USED:
									statusText = getString(R.string.nmsUsageInfoUsedToday,
											AppUtils.formatBytes(highlightedUsage),
											AppUtils.formatBytes(referenceUsage));
									break;
								case DAY_LEFT:
									statusText = getString(R.string.nmsUsageInfoLeftToday,
											AppUtils.formatBytes(highlightedUsage),
											AppUtils.formatBytes(referenceUsage));
									break;
								case DAY_PREDICTED:
									statusText = getString(R.string.nmsUsageInfoPredictedToday,
											AppUtils.formatBytes(highlightedUsage),
											AppUtils.formatBytes(referenceUsage));
									break;
								default:
									break;
							}
						}
						// Compute notification content text and ticker text
						String contentText = null, iconStatusBarText = null;
						switch (status) {
							case OK:
								contentText = getString(R.string.nmsOK, statusText);
								break;
							case WARNING:
								contentText = getString(R.string.nmsWarning, statusText);
								if (status != lastStatus)
									iconStatusBarText = contentText;
								break;
							case CRITICAL:
								contentText = getString(R.string.nmsCritical, statusText);
								if (status != lastStatus)
									iconStatusBarText = contentText;
								break;
							case UNDETERMINED:
								long offset = -valueAndLabel.value;
								contentText = getString(R.string.nmsUsageInfoNoPrediction,
										AppUtils.formatDuration(context, offset));
								break;
							default:
								break;
						}

						boolean statusChanged = status != lastStatus;
						if (statusChanged && Log.isLoggable(MODULE, Log.INFO))
							Log.i(MODULE,
									String.format("Notification bar usage status changed: %s -> %s ", lastStatus,
											status));

						// Backup last status value
						lastStatus = status;
						boolean notifEnabled = settings.isNotificationEnabled();
						boolean notifyStatusBar;
						// Determine if user wants to be notified or not, depending on its preferences
						switch (settings.getNotifyPolicy()) {
							case ALWAYS:
								notifyStatusBar = true;
								break;
							case NEVER:
								notifyStatusBar = false;
								break;
							case IF_3G_ON:
								notifyStatusBar = connected; // true if connected
								break;
							case OVER_WARNING:
								notifyStatusBar = status == UsageStatus.WARNING
										|| status == UsageStatus.CRITICAL;
								break;
							case OVER_QUOTA:
								notifyStatusBar = status == UsageStatus.CRITICAL;
								break;
							default:
								notifyStatusBar = false;
						}
						if (notifyStatusBar || notifEnabled) {
							Notification n = new Notification(gaugeResId, iconStatusBarText, nowMillis);
							if (statusChanged) {
								if ((status == UsageStatus.WARNING || status == UsageStatus.CRITICAL) &&
										settings.isVibrateEnabled()) {
									n.vibrate = new long[] { 0, 100, 100, 100, 100, 100, 100, 100, 100, 100 };
								}
							}
							// Notification cannot be cleared by the user
							n.flags |= Notification.FLAG_ONGOING_EVENT;
							String title = null, periodTypeName = PeriodType.PLAN.name();
							switch (notifUsageType) {
								case DAY_USED:
									periodTypeName = PeriodType.DAY.name();
								case PLAN_USED:
									title = getString(R.string.nmsContentTitleUsed, highlightedPercent);
									break;
								case DAY_LEFT:
									periodTypeName = PeriodType.DAY.name();
								case PLAN_LEFT:
									title = getString(R.string.nmsContentTitleLeft, highlightedPercent);
									break;
								case DAY_PREDICTED:
									periodTypeName = PeriodType.DAY.name();
								case PLAN_PREDICTED:
									title = (status == UsageStatus.UNDETERMINED) ?
											getString(R.string.nmsContentTitleNoPrediction) :
											getString(R.string.nmsContentTitlePredicted, highlightedPercent);
									break;
								default:
									break;
							}
							Intent statusIntent = new Intent(this, Main.class);
							statusIntent.putExtra("selectPeriodTypeName", (CharSequence) periodTypeName);
							PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, statusIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							n.setLatestEventInfo(this, title, contentText, pendingIntent);

							if (!notifyStatusBar) {
								// Hide notification icon
								n.when = Platform.getSdkVersion() >= 9 ?
										-Long.MAX_VALUE :
										Long.MAX_VALUE;
								n.icon = R.drawable.notif_icon_1_px;
							}
							if (notifEnabled && !alertShown) {
								Platform.setForegroundNotification(context, this, n);
								alertShown = true;
							} else {
								notificationManager.notify(1, n);
							}
						} else { // Notification disabled
							if (alertShown) {
								Platform.clearForegroundNotification(context, this);
								alertShown = false;
							} else {
								notificationManager.cancel(1);
							}
						}
					}

					settingsChanged = false;
					refreshRequested = false;

					// Roll over period counters if a period end was reached
					rolledOver = rollOverCountersIfNeeded();
				} // synchronized(monitorLock)

				// Values to compare with on next iteration
				lastRawBytes = rawBytes;
				lastBilledBytes = billedBytes;
				lastWifiBytes = wifiBytes;
				lastRawPackets = rawPackets;
				lastBilledPackets = billedPackets;

				// One-shot thread management
				if (singleIterationRequested) {
					singleIterationRequested = false;
					if (!firstRun) {
						reason = "threadSingleIteration true";
						break;
					}
				}

				if (stopRequested && !firstRun) {
					reason = "Stop requested";
					break;
				}

				// Periods rolled over: do another iteration right away
				if (rolledOver) {
					refreshRequested = true;
					continue;
				}

				try {
					if (Log.isLoggable(MODULE, Log.DEBUG))
						Log.d(MODULE, String.format("will SLEEP %d ms", sleepInterval));
					Thread.sleep(sleepInterval);
				} catch (InterruptedException e) {
					if (Log.isLoggable(MODULE, Log.DEBUG))
						Log.d(MODULE, "Monitor thread sleep interrupted");

					if (settingsChanged) {
						sleepInterval = SettingsActivity.toMillis(settings.getRefreshInterval());
					}
					if (stopRequested) {
						reason = "Stop requested";
						break;
					}
				}
			}
			// Monitor thread main loop end
			monitorThread = null;
			if (Log.isLoggable(MODULE, Log.INFO))
				Log.i(MODULE, String.format("Thread stopped, reason: %s", reason));
		} catch (Throwable e) {
			Log.e(MODULE, String.format("Monitor thread: exception %s: %s",
					e.getClass().getSimpleName(), e.getMessage()));
		}
	}

	/**
	 * Computes the used/left/predicted structs of {@link UsageStatusInfo}.
	 *
	 * @param used
	 *           usage
	 * @param predicted
	 *           predicted usage
	 * @param datePredicted
	 *           date reached if quota is depleted
	 * @param quota
	 *           plan quota
	 * @param warnLevel
	 *           warning threshold, as a percentage of the quota
	 * @return the {@link UsageStatusInfo} instance populated
	 */
	private UsageStatusInfo computeUsageStatus(
			long used, long predicted, Calendar datePredicted,
			long quota, long warnLevel) {
		long warnValue = Long.MIN_VALUE;
		UsageDisplay
				current = new UsageDisplay(),
				left = new UsageDisplay(),
				prediction = new UsageDisplay();
		// Compute status of OK, WARNING, CRITICAL
		current.value = used;
		if (quota <= 0) {
			current.percent = 100;
			current.status = UsageStatus.CRITICAL;
			current.color = colorCritical;
			current.gauge = R.drawable.red_gauge;
		} else {
			current.percent = (double) used / quota * 100;
			// Green below warn level, orange below quota, red otherwise.
			warnValue = (long) (quota * (double) warnLevel / 100);
			if (current.value < warnValue) {
				current.status = UsageStatus.OK;
				current.color = colorOk;
				current.gauge = R.drawable.green_gauge;
			} else if (current.value < quota) {
				current.status = UsageStatus.WARNING;
				current.color = colorWarning;
				current.gauge = R.drawable.orange_gauge;
			} else {
				current.status = UsageStatus.CRITICAL;
				current.color = colorCritical;
				current.gauge = R.drawable.red_gauge;
			}
		}
		current.label = statusText(current.status);
		// Set left label
		if (quota <= 0) {
			left.value = 0;
			left.percent = 0;
		} else {
			left.value = Math.max(0L, quota - used);
			left.percent = Math.max(0d, (double) left.value / quota * 100);
		}
		left.status = current.status;
		left.color = current.color;
		left.gauge = current.gauge;
		left.label = current.label;
		// Same for predicted usage
		prediction.value = predicted;
		if (quota <= 0) {
			prediction.percent = 100;
			prediction.status = UsageStatus.CRITICAL;
			prediction.color = colorCritical;
			prediction.gauge = R.drawable.red_gauge;
		} else {
			prediction.percent = predicted < 0 ? -1d : (double) predicted / quota * 100;
			if (prediction.value < 0) {
				prediction.status = UsageStatus.UNDETERMINED;
				prediction.color = colorUndetermined;
				prediction.gauge = R.drawable.black_gauge;
			} else if (prediction.value < warnValue) {
				prediction.status = UsageStatus.OK;
				prediction.color = colorOk;
				prediction.gauge = R.drawable.green_gauge;
			} else if (prediction.value < quota) {
				prediction.status = UsageStatus.WARNING;
				prediction.color = colorWarning;
				prediction.gauge = R.drawable.orange_gauge;
			} else {
				prediction.status = UsageStatus.CRITICAL;
				prediction.color = colorCritical;
				prediction.gauge = R.drawable.red_gauge;
			}
		}
		prediction.label = statusText(prediction.status);
		return new UsageStatusInfo(
				current, left, prediction,
				datePredicted != null ? datePredicted.getTimeInMillis() : -1);
	}

	private CharSequence describePeriod(PlanPeriodType type, int value) {
		CharSequence res = null;
		switch (type) {
			case DAY:
				if (value <= 1)
					return getString(R.string.nmsmidnight);
			case WEEK:
				if (value <= 1)
					return DateFormat.format("EEEE", planEndDate);
			case MONTH:
				// Return the period end date
				res = AppUtils.formatPeriodEnd(planEndDate);
				break;
			default:
				break;
		}
		return res;
	}

	/**
	 * Resets period counters if a period end date has been reached. This function also moves the plan period forward
	 * (and saves it) if necessary.
	 *
	 * @return True if any period rolled over
	 */
	private boolean rollOverCountersIfNeeded() {
		boolean enableThreadLoop = false;
		boolean newDayStarted = false;
		Calendar now = Calendar.getInstance();
		if (now.after(dayEndDate)) {
			newDayStarted = true;
			history.resetDayCounters();
			history.saveDayCounters();
			refreshDayPeriod();
			if (Log.isLoggable(MODULE, Log.INFO))
				Log.i(MODULE, "--> New Day counting started");
			enableThreadLoop = true;
		}
		if (now.after(weekEndDate)) {
			history.resetWeekCounters();
			history.saveWeekCounters();
			refreshWeekPeriod();
			if (Log.isLoggable(MODULE, Log.INFO))
				Log.i(MODULE, "--> New Week counting started");
			enableThreadLoop = true;
		}
		if (now.after(monthEndDate)) {
			history.resetMonthCounters();
			history.saveMonthCounters();
			refreshMonthPeriod();
			if (Log.isLoggable(MODULE, Log.INFO))
				Log.i(MODULE, "--> New Month counting started");
			enableThreadLoop = true;
		}
		if (now.after(planEndDate)) {
			settings.clearPeriodFlags();
			history.resetQuotaCounters();
			history.saveQuotaCounters();
			// Move the plan forward until it contains the current time
			do {
				planEndDate.add(Calendar.MINUTE, 15);
				planEndDate = AppUtils.alignToPeriod(planEndDate);
				settings.setPlanStartDate(planEndDate);
				refreshPlanPeriods();
			} while (now.after(planEndDate));
			if (Log.isLoggable(MODULE, Log.INFO))
				Log.i(MODULE,
						String.format("--> New Quota period started on %s", AppUtils.formatDate(planStartDate)));
			enableThreadLoop = true;
		}
		// Save history and update the predictor on rollovers
		if (enableThreadLoop) {
			history.saveAll();
			if (newDayStarted) {
				predictor.onDayStarted();
			}
		}
		return enableThreadLoop;
	}

	private String statusText(UsageStatus status) {
		StringBuilder buf = new StringBuilder();
		int resid;
		switch (status) {
			case OK:
				resid = R.string.statusOk;
				break;
			case WARNING:
				resid = R.string.statusWarning;
				break;
			case CRITICAL:
				resid = R.string.statusCritical;
				break;
			default:
				resid = R.string.statusUndetermined;
		}
		buf.append(getString(resid));
		return buf.toString();
	}

	/** Reloads warn level preference from settings. */
	final void loadWarnLevel() {
		warnLevel = settings.getWarnLevel();
	}

	/**
	 * Refreshes the predictor used to predict usage, if the plan kind or index changed in settings.
	 */
	final void refreshPredictor() {
		PlanKind newPlanType = settings.getPlanKind();
		int newPlanIndex = settings.getPlanIndex();
		if (newPlanType != planType || newPlanIndex != planIndex) {
			predictor = predictorFactory.create(newPlanType);
			planType = newPlanType;
			planIndex = newPlanIndex;
		}
	}

	/** Refresh all period bounds. Needed if period config changes. */
	public final void resetPeriods() {
		refreshPlanPeriods();
		refreshDayPeriod();
		refreshWeekPeriod();
		refreshMonthPeriod();
	}

	/**
	 * Refreshes the plan period limits from the plan start date, period type and period value in settings.
	 */
	private void refreshPlanPeriods() {
		// Set plan start and end dates, using current settings.
		Calendar startDate = settings.getPlanStartDate();
		Calendar endDate = (Calendar) startDate.clone();
		int value = settings.getPlanPeriodValue();
		switch (settings.getPlanPeriodType()) {
			case DAY:
				endDate.add(Calendar.DAY_OF_MONTH, value);
				break;
			case WEEK:
				endDate.add(Calendar.DAY_OF_MONTH, value * 7);
				break;
			case MONTH:
				endDate.add(Calendar.MONTH, value);
				// End day may differ from start day in short months
				int endDayOfMonth = endDate.get(Calendar.DAY_OF_MONTH);
				final int START_DAY = settings.getPlanStartDay();
				if (endDayOfMonth != START_DAY) {
					if (endDayOfMonth != 1) {
						endDate.add(Calendar.DAY_OF_MONTH, 1);
					} else {
						Calendar cachedDate = (Calendar) endDate.clone();
						int i;
						do {
							cachedDate.add(Calendar.DAY_OF_MONTH, -1);
							i = cachedDate.get(Calendar.DAY_OF_MONTH);
							if (i == START_DAY)
								endDate = cachedDate;
						} while (i > START_DAY);
					}
				}
				break;
			default:
				break;
		}
		// Period ends one millisecond before the next one starts
		endDate.add(Calendar.MILLISECOND, -1);
		planStartDate = startDate;
		planEndDate = endDate;
		if (Log.isLoggable(MODULE, Log.DEBUG))
			Log.d(MODULE, String.format("planStartDate=%s planEndDate=%s",
					AppUtils.formatDateTime(startDate), AppUtils.formatDateTime(endDate)));
	}

	private void refreshDayPeriod() {
		Calendar startDate = AppUtils.startOfToday();
		Calendar endDate = (Calendar) startDate.clone();
		endDate.add(Calendar.DAY_OF_MONTH, 1);

		// Subtract one millisecond to ensure that same-period compare test gives the same result
		endDate.add(Calendar.MILLISECOND, -1);
		dayEndDate = endDate;
		// Refresh daily budget: whole quota for a one-day plan, else the quota left spread over the days left.
		long quota = settings.getPlanQuota();
		final PlanPeriodType type = settings.getPlanPeriodType();
		int value = settings.getPlanPeriodValue();
		if (type == PlanPeriodType.DAY && value == 1) {
			dailyBudget = quota;
		} else {
			// At least one day left
			BilledUsage b = history.getBilledUsage();
			long totalUsage = b.receivedBytes + b.sentBytes;
			double daysLeft = Math.max(
					(planEndDate.getTimeInMillis() - System.currentTimeMillis()) / (24.0 * 60 * 60 * 1000),
					1.0);
			dailyBudget = (long) ((quota - totalUsage) / daysLeft);
		}
		long dayBudget = dailyBudget;

		if (Log.isLoggable(MODULE, Log.DEBUG))
			Log.d(MODULE, String.format("dayStartDate=%s dayEndDate=%s",
					AppUtils.formatDateTime(startDate), AppUtils.formatDateTime(endDate)));
	}

	private void refreshWeekPeriod() {
		Calendar startDate = AppUtils.startOfWeek();
		GregorianCalendar endDate = (GregorianCalendar) startDate.clone();
		endDate.add(Calendar.WEEK_OF_YEAR, 1);

		// Subtract one millisecond to ensure that same-period compare test gives the same result
		endDate.add(Calendar.MILLISECOND, -1);
		weekEndDate = endDate;
		if (Log.isLoggable(MODULE, Log.DEBUG))
			Log.d(MODULE, String.format("weekStartDate=%s weekEndDate=%s",
					AppUtils.formatDateTime(startDate), AppUtils.formatDateTime(endDate)));
	}

	private void refreshMonthPeriod() {
		// Set month start and end dates, i.e. the 1st day of current month and of next month
		Calendar startDate = AppUtils.startOfMonth();
		Calendar endDate = (Calendar) startDate.clone();
		endDate.add(Calendar.MONTH, 1);

		// Subtract one millisecond to ensure that same-period compare test gives the same result
		endDate.add(Calendar.MILLISECOND, -1);
		monthEndDate = endDate;
		if (Log.isLoggable(MODULE, Log.DEBUG))
			Log.d(MODULE, String.format("monthStartDate=%s monthEndDate=%s",
					AppUtils.formatDateTime(startDate), AppUtils.formatDateTime(endDate)));
	}

	/**
	 * Sends a mobile connection status broadcast.
	 */
	private void broadcastMobileState(boolean inService) {
		Intent intent =
				new Intent("net.cyronor.android.g3watchdogpro.ACTION_MOBILE_CX_STATUS_CHANGED");
		intent.putExtra("connected", inService);
		sendBroadcast(intent);
	}

	/**
	 * Checks the Mobile Network connection and roaming status, records connection changes and broadcasts them.
	 */
	public final synchronized void checkConnectivity2(boolean forceUpdate, boolean resetForMainThread) {
		// Network info must be refreshed explicitly on Moto Xoom
		if (isXoomDevice)
			history.refreshNetworkInfo();
		final ConnectionType newConnectionState = history.getConnectionType();
		final boolean wasRoaming = NetStatusHistory.isRoaming(connectionState);
		final boolean isRoaming = NetStatusHistory.isRoaming(newConnectionState);
		// Roaming status changed: broadcast it
		if (forceUpdate || isRoaming != wasRoaming) {
			Intent roamingStatus = new Intent("net.cyronor.android.g3watchdogpro.ACTION_ROAMING_STATUS_CHANGED");
			roamingStatus.putExtra("roamingNewStatus", isRoaming);
			sendBroadcast(roamingStatus);
		}
		final boolean wasConnected = NetStatusHistory.isConnected(connectionState);
		final boolean isConnected = NetStatusHistory.isConnected(newConnectionState);
		if (Log.isLoggable(MODULE, Log.DEBUG))
			Log.d(MODULE,
					String.format("checkConnectivity(%s): wasRoaming=%s, isRoaming=%s, " +
									"wasConnected=%s, isConnected=%s",
							forceUpdate, wasRoaming, isRoaming, wasConnected, isConnected));

		if (isConnected) {
			if (Log.isLoggable(MODULE, Log.INFO))
				Log.i(MODULE,
						String.format("Mobile Network connected - %sroaming",
								isRoaming ? "" : "not "));
			if (!wasConnected || forceUpdate) {

				history.record(NetEvent.CONNECTION, newConnectionState, connectionState);

				// Start/Wake the monitor thread if requested
				if (resetForMainThread) {
					refreshRequested = true;
					connectionState = newConnectionState;

					boolean started = startMonitorThread(false);
					if (!started) monitorThread.interrupt();
				}
				broadcastMobileState(isConnected);
			}
		} else {
			if (Log.isLoggable(MODULE, Log.INFO))
				Log.i(MODULE,
						String.format("Mobile Network not connected - %sroaming",
								isRoaming ? "" : "not "));
			if (wasConnected || forceUpdate) {

				// Record disconnection with the former connection state
				history.record(NetEvent.DISCONNECTION, newConnectionState, connectionState);

				if (resetForMainThread) {
					wakeMonitorThread();

					if (!firstRun) {
						stopMonitor(0); // No need to block waiting for thread to die
					} else {
						boolean started = startMonitorThread(false);
						if (!started) monitorThread.interrupt();
					}
				}
				// Remove notification if only shown while connected
				if (settings.getNotifyPolicy() == NotifyPolicy.IF_3G_ON)
					notificationManager.cancel(1);
				broadcastMobileState(isConnected);
			}
		}
		connectionState = newConnectionState;
	}
}
