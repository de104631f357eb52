/*
 * Shows mobile, roaming and Wifi data usage in four swipeable tabs, one per period (PLAN, DAY,
 * WEEK, MONTH), and hosts the options menu for counters, backup, restore, repair and diagnostics.
 * onCreate builds one UsageReportViewController per period and registers a receiver. It also binds
 * NetMonitorService, then asks it for data. Data arrives through that receiver or through a
 * RefreshTask, is passed to every controller by applyDataIntent, and is replayed when a
 * PeriodFragment attaches its view and calls refreshPeriodView. A missing reply is retried through
 * an alarm that escalates from a plain re-request to restarting the service. Section expansion and
 * sub-section toggle masks are shared by all tabs and saved to the settings store in onPause and
 * PeriodFragment.onPause.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.cyronor.android.g3watchdogpro.AppConfig;
import net.cyronor.android.g3watchdogpro.HuaweiCheckListener;
import net.cyronor.android.g3watchdogpro.HuaweiHelper;
import net.cyronor.android.g3watchdogpro.HuaweiPositiveListener;
import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.backup.DbBackupManager;
import net.cyronor.android.g3watchdogpro.compat.PlatformCompat;
import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.history.HistoriesActivity;
import net.cyronor.android.g3watchdogpro.net.NetInterfaces;
import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.net.NetworkStatsAdapter;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisablerManager;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisabler;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkState;
import net.cyronor.android.g3watchdogpro.net.disabling.G3WNetworkDisabler;
import net.cyronor.android.g3watchdogpro.rtt.SpeedGraph;
import net.cyronor.android.g3watchdogpro.rtt.SpeedSampleManager;
import net.cyronor.android.g3watchdogpro.rtt.SpeedSamples;
import net.cyronor.android.g3watchdogpro.billing.BillingRules;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.service.ServiceBinder;
import net.cyronor.android.g3watchdogpro.settings.SettingsActivity;
import net.cyronor.android.g3watchdogpro.settings.DisplayMode;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.settings.SortOrder;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.simcard.SimMigrationActivity;
import net.cyronor.android.g3watchdogpro.simcard.SimMigrator;
import net.cyronor.android.g3watchdogpro.usage.BilledUsageDaoDb;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.RawUsageDaoImpl;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageDaoDbImpl;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageDao;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;
import net.cyronor.android.g3watchdogpro.util.Analytics;
import net.cyronor.android.g3watchdogpro.util.AutoRefresher;
import net.cyronor.android.g3watchdogpro.util.AutoRefreshCallback;
import net.cyronor.android.g3watchdogpro.util.MenuHelper;
import net.cyronor.android.g3watchdogpro.util.TechParamsHelper;
import net.cyronor.android.g3watchdogpro.util.TabBuilder;
import net.cyronor.android.g3watchdogpro.util.TabPagerAdapter;
import net.cyronor.android.g3watchdogpro.util.ThemeManager;
import net.cyronor.android.g3watchdogpro.util.OperationResult;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Main activity showing usage reports, one tab per period.
 */
public class UsageReportsActivity extends SherlockFragmentActivity {
	/**
	 * Log tag for every message here; debug lines are built only when Log.isLoggable reports DEBUG
	 * enabled for this tag, so string formatting costs nothing otherwise.
	 */
	private static final String LCAT = "3gwp.reportsActivity";

	/**
	 * Tab selected when neither the saved instance state nor the launch intent carries a
	 * "selectPeriodTypeName" extra; it equals periodTypeNames[0], so onCreate skips the explicit
	 * selection for it.
	 */
	public static final String defaultPeriodTypeName = Period.PLAN.name();

	/** Refresh interval in milliseconds. */
	public static long refreshIntervalMillis = 30 * 1000;

	/**
	 * Tab order: index i is both the tag given to tab i's fragment and the name
	 * getSelectedPeriodTag returns for tab position i. It must stay aligned with reportPeriods,
	 * periodTitleResIds and periodIconResIds, which onCreate walks with the same index.
	 */
	private static final String periodTypeNames[] = { 
		Period.PLAN.name(), Period.DAY.name(), Period.WEEK.name(), Period.MONTH.name() };
	/**
	 * Tab titles, parallel to periodTypeNames; index 0 titles the PLAN tab.
	 */
	public static final int periodTitleResIds[] = {
		R.string.plan, R.string.day, R.string.week, R.string.month };
	/**
	 * Tab icons, parallel to periodTypeNames; a zero entry means no icon, and onCreate then passes
	 * a null drawable instead of calling getDrawable.
	 */
	private static final int periodIconResIds[] = {
		0, 0, 0, 0 };

	/** Identifiers of the collapsible report sections. */
	static final class SectionId {
		/**
		 * Section ids are switch keys in setSectionToggleListener, selecting which expanded flag
		 * to flip and which set...Section method to apply across the tabs.
		 */
		public static final int localHeaderId = 1;
		public static final int roamingHeaderId = 2;
		public static final int wifiHeaderId = 3;
		private static final int[] allIds = { 
			localHeaderId, roamingHeaderId, wifiHeaderId };
		
		/**
		 * Returns a copy, so a caller that changes the returned array cannot change allIds.
		 */
		public static int[] getIds() {
			return allIds.clone();
		}
	}

	/** Title of the "set counters" menu item for each period. */
	private static Map<Usage.Period,Integer> setCountersTitleByPeriod = new HashMap<Usage.Period,Integer>();
	static {
		// Every period maps to the same setUsage string. onPrepareOptionsMenu unboxes the value
		// looked up for the selected period, so a period missing from this map would throw a
		// NullPointerException there.
		setCountersTitleByPeriod.put(Usage.Period.PLAN, R.string.setUsage);
		setCountersTitleByPeriod.put(Usage.Period.DAY, R.string.setUsage);
		setCountersTitleByPeriod.put(Usage.Period.WEEK, R.string.setUsage);
		setCountersTitleByPeriod.put(Usage.Period.MONTH, R.string.setUsage);
	}

	/** Units displayed in set counters dialog. */
	private static final String volumeUnitNames[] = new String[] { "B", "KB", "MB", "GB" };
	/**
	 * Maps a unit name to its position, "B"→0, "KB"→1, "MB"→2, "GB"→3. The same position indexes
	 * volumeUnitMultipliers and is used as the spinner selection in the set counters dialog, so
	 * the unit resource array is expected in this order.
	 */
	private static final Map<String,Integer> volumeUnitIndex = new HashMap<String,Integer>();
	static {
		// Filled once at class load; duplicate names would keep only the last index.
		for (int i=0; i < volumeUnitNames.length; ++i)
			volumeUnitIndex.put(volumeUnitNames[i], i);
	}
	/**
	 * Unit currently chosen in the set counters dialog, written both by setRxValue/setTxValue and
	 * by the spinner listeners. Because setRxValue stores the index before calling setSelection,
	 * the listener's callback for that same position finds no change and keeps the multiplier.
	 */
	private int rxUnitIndex, txUnitIndex;
	/**
	 * Bytes per unit for the received value; the positive button multiplies the typed number by
	 * it. For example 2.5 with MB selected gives (long)(2.5 × 1048576) = 2621440 bytes. The
	 * sent-value multiplier below holds the same factor as a double.
	 */
	private long rxMultiplier;
	private double txMultiplier;
	
	/** Factors by which values in each unit are multiplied to obtain byte values. */
	private static final long volumeUnitMultipliers[] = { 1, 1024, 1024*1024, 1024*1024*1024 };

	/** True=talk to the service through its binder rather than through broadcasts. */
	static final boolean useServiceBinding = AutoRefresher.isEnabled();

	/** Helper running menu actions. */
	private MenuHelper menuHelper;
	
	
	/* ========================================================================
	 * UI state
	 * ======================================================================== */	

	/** Last mobile usage received from the service. */
	RawUsage rawUsage;

	/** Last Wifi usage received from the service. */
	private WifiUsage wifiUsage;

	/** All Usage periods tracked. */
	private UsageReportViewController reportPeriods[];

	/** Mapping Tab tag <-> controller. */
	private Map<String,UsageReportViewController> reportsByPeriodTag;

	/** True=Local section is expanded. */
	private boolean localSectionExpanded;

	/** True=Roaming section is expanded. */
	private boolean roamingSectionExpanded;

	/** True=Wifi section is expanded. */
	private boolean wifiSectionExpanded;
	
	/** Last intent received containing refresh data. */
	private Intent lastDataIntent = null;
	
	/** Section header backgrounds. */
	private Drawable expandedHeaderBackground, collapsedHeaderBackground;

	/** Speed graphs tips manager. */
	private SpeedSampleManager speedGraphTips;
	
	/** Number of clicks performed on speed graphs. */
	private int speedGraphClickCount;

	/** Number of long-clicks performed on speed graphs. */
	private int speedGraphLongPressCount;

	/** True once the start reminder has been handled. */
	private boolean hasReceivedData = false;

	/** Hides the permission alert once the usage stats permission is granted. */
	public NetworkStatsAdapter.ChoiceListener permissionCallback = new NetworkStatsAdapter.ChoiceListener() {
		// Invoked with the user's answer to the usage access dialog opened from the permission
		// alert.
		@Override
		public final void onChoice(int state) {
			// Only a positive answer hides the alert; any other result leaves it visible until
			// onResume re-checks the permission.
			if (state == NetworkStatsAdapter.DialogResult.POSITIVE) {
				((TextView) findViewById(R.id.permissionRequiredAlert)).setVisibility(View.GONE);
			}
		}
	};

	/* ========================================================================
	 * Service connection
	 * ======================================================================== */	
	
	/** Connection to {@link NetMonitorService}. */
	private ServiceConnection netMonitorConnection = new ServiceConnection() {
		// Called on the main thread once bindService connects.
		@Override
		public final void onServiceConnected(ComponentName name_, IBinder binder_) {
			// The binder is cast to the app's own ServiceBinder; its service field feeds the
			// static NetMonitorService queries used elsewhere.
			serviceBinder = (ServiceBinder) binder_;
			// The pause/resume item is shown only while isServiceBound is true, so the menu must
			// be rebuilt once the binder arrives.
			invalidateOptionsMenu();

			// Service now available: get first data refresh
			startDataRefresh();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name_) {
			// With the binder gone, isServiceBound turns false, and requestRefresh and
			// pauseCounting fall back to broadcasts.
			serviceBinder = null;
		}
	};

	/** Handle to Service. */
	ServiceBinder serviceBinder = null;

	/** True=bindService was accepted and must be undone on destroy. */
	private boolean serviceBindRequested = false;

	/** Task fetching data pending in the service. */
	AsyncTask<Void, Void, Boolean> refreshTask = null;

	/** Operational settings manager. */
	SettingsManager settings;


	/* ========================================================================
	 * Data refresh
	 * ======================================================================== */

	/** True=data refresh receiver is registered and must be unregistered on destroy. */
	private boolean receiverRegistered;

	/** Receives data refresh from service. */
	private BroadcastReceiver refreshReceiver;

	/** Number of times the service was requested to refresh data, but timed out. */ 
	private int timeoutCount;

	/** Alarm after which to retry refreshing data. */  
	private PendingIntent timeoutIntent = null;

	/** Progress dialog of the background tasks. */
	ProgressDialog progressDialog = null;

	/* ========================================================================
	 * File backup
	 * ======================================================================== */
	
	/** File to store backup to. */
	File backupFile;

	/** Does SD card file-level backup/restore. */
	DbBackupManager backupManager;


	/* ========================================================================
	 * Settings
	 * ======================================================================== */

	/** Periodic refresher feeding the speed graphs. */
	private AutoRefresher autoRefresher;
	
	/** Indicates that we are pausing to start another activity which keeps the auto-refresh running.  */
	private boolean autoRefreshing;
	
	/** Mobile data disabler (only used for menu update). */
	private G3WNetworkDisabler mobileDisabler;

	/** Usage by application tracker, null if not supported. */
	private AppUsageManager byAppUsage;

	/** Context. */
	private Context context;

	/**
	 * Tabs live in the action bar; getSelectedPeriodTag reads the selected tab's position from it.
	 */
	private ActionBar actionBar;
	/**
	 * Pager holding one PeriodFragment per tab; selectPeriod moves it to a tab index.
	 */
	private ViewPager viewPager;
	/**
	 * Keeps the action bar tabs and the pager pages in step; tabs are added in periodTypeNames
	 * order.
	 */
	private TabPagerAdapter tabController;

	// ------------------------------------------------------------------------
	// Activity callbacks
	// ------------------------------------------------------------------------
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The tag is null when no tab is selected; onCreate then falls back to
        // defaultPeriodTypeName.
        outState.putString("selectPeriodTypeName", getSelectedPeriodTag());
        super.onSaveInstanceState(outState);
    }
	
	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The sequence below fixes the dependencies later steps rely on: theme before styled
		// attributes, settings before the helpers that take them, byAppUsage before the
		// speed-graph tips, expanded states before any tab view is built, receiver before binding.
		super.onCreate(savedInstanceState);
		
		// Applied before the styled attributes are read, so the header backgrounds come from the
		// active theme.
		ThemeManager.applyTheme(this);		

		// Preload header backgrounds from style
		TypedArray a = getTheme().obtainStyledAttributes(R.styleable.UsageReport);
		// Attribute 0 is the expanded header background and 1 the collapsed one; setSectionHeader
		// picks between them. The TypedArray is recycled once both are read.
		expandedHeaderBackground = a.getDrawable(0);
		collapsedHeaderBackground = a.getDrawable(1);
		a.recycle();

		setContentView(R.layout.view_pager);
		viewPager = (ViewPager)findViewById(R.id.pager);
		// Alias used by dialogs and NetInterfaces calls that need a Context.
		context = this;
		
		settings = SettingsManager.getInstance(this);

		// Initialise "last view" with saved bundle, OR intent bundle if just launched
		Intent intent = getIntent();
		Bundle bundle = null;
		// Saved state wins over the launch intent's extras; both may carry "selectPeriodTypeName"
		// and "lastDataChangeTime", read further down.
		if (savedInstanceState != null)
			bundle = savedInstanceState;
		else 
			if (intent != null) {
				bundle = intent.getExtras();
			}
		
		String savedPeriodTypeName = bundle != null ? bundle.getString("selectPeriodTypeName") : null;
		if (savedPeriodTypeName == null)
			savedPeriodTypeName = defaultPeriodTypeName;

		// Hourglass shown until the first data broadcast dismisses it, or until onPause does.
		Util2.showHourglassFragment(this);

		menuHelper = MenuHelper.create(this);
		
		// The backup manager gets all five DAOs, mobile raw, billed, Wifi, settings and per-app
		// usage, so one file covers all of them.
		backupManager = DbBackupManager.getInstance(this, 
				RawUsageDaoImpl.getInstance(this, settings), 
				BilledUsageDaoDb.getInstance(this, settings), 
				WifiUsageDaoDbImpl.getInstance(this, settings), 
				SettingsDao.getInstance(this),
				AppUsageDao.getInstance(this, settings));
		
		// Built-in disabler, queried by onPrepareOptionsMenu and the enable/disable menu item.
		mobileDisabler = NetworkDisablerManager.getInstance(this, settings).getBuiltInDisabler();
		
		autoRefresher = AutoRefresher.getInstance(this);
		
		// Cleared here and in onRestart; set only when another activity or the per-app view is
		// started with auto-refresh kept running.
		autoRefreshing = false;

		Resources res = getResources();

		// A null byAppUsage turns off graph click, the app usage button, the click tip and the
		// per-app reset on long press.
		if (AppUsageManager.isSupported()) {
			byAppUsage = AppUsageManager.getInstance(this, settings);
		} else {
			byAppUsage = null;
		}
		
		// Loaded after byAppUsage is set, because loadSpeedGraphTips registers the click tip only
		// when byAppUsage is non-null.
		speedGraphTips = SpeedSampleManager.getInstance();
		loadSpeedGraphTips();

		// Flags must be in memory before any PeriodFragment view is created, since
		// refreshPeriodView applies them.
		loadSectionExpandedStates();
		
		// One set of RTT sample buffers shared by all four controllers, so every tab's speed graph
		// reads the same samples.
		SpeedSamples[] rttMonitors = NetworkMonitor2.getInstance(this).rttMonitors;

		// DAY, WEEK and MONTH controllers are built first and then placed after a PLAN controller.
		UsageReportViewController pCtlrs[] = {
				new UsageReportViewController(this, settings, Usage.Period.DAY, rttMonitors),
				new UsageReportViewController(this, settings, Usage.Period.WEEK, rttMonitors),
				new UsageReportViewController(this, settings, Usage.Period.MONTH, rttMonitors),
		};
		UsageReportViewController todayPCtlr = pCtlrs[0], weekPCtlr = pCtlrs[1], monthPCtlr = pCtlrs[2];
		// Final order PLAN, DAY, WEEK, MONTH, matching periodTypeNames index by index.
		reportPeriods = new UsageReportViewController[] {
			new UsageReportViewController(this, settings, Usage.Period.PLAN, rttMonitors),
			todayPCtlr, weekPCtlr, monthPCtlr
		};


		// --- Setup the ActionBar and the ViewPager for tabs --------------------

		actionBar = getSupportActionBar();
		TabBuilder tb = new TabBuilder(this);
		
		// Tabs added to this adapter become both action bar tabs and pager pages.
		tabController = new TabPagerAdapter(this, actionBar, viewPager);

		// A Hashtable, so lookups by tag from PeriodFragment and getSelectedPeriod see the same
		// controllers as reportPeriods.
		reportsByPeriodTag = new Hashtable<String,UsageReportViewController>();
		// Each iteration registers the controller under its tag and adds a tab whose
		// PeriodFragment receives that tag in its "tag" argument.
		for (int i = 0;  i < reportPeriods.length;  ++i) {
			String periodName = periodTypeNames[i];
			reportsByPeriodTag.put(periodName, reportPeriods[i]);
			
			String title = getString(periodTitleResIds[i]);
			int iconResId = periodIconResIds[i];
			// A zero icon id means the tab gets no icon.
			Drawable icon = iconResId != 0 ? res.getDrawable(iconResId) : null; 
			
			Bundle args = new Bundle();
			args.putString("tag", periodName);

			ActionBar.Tab t = tb.newTab(title, icon);
			tabController.addTab(t, PeriodFragment.class, args);
		}
		
		// The pager starts on tab 0 (PLAN), so only another tab needs selecting; an unknown name
		// matches no entry in selectPeriod and leaves PLAN shown.
		if (!savedPeriodTypeName.equals(periodTypeNames[0]))
			selectPeriod(savedPeriodTypeName);
		
		// One receiver handles data, timeouts, tab refresh requests, minute ticks and settings
		// changes; it is registered below and unregistered in onDestroy.
		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context_, Intent intent) {
				final String action = intent.getAction();
				// Intents without an action are ignored before any timer is touched.
				if (action == null) return;
				
				if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, String.format("Received intent(%s)", action));

				// Any received intent cancels the pending timeout
				if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "stopTimeoutTimer");
				// Any received intent, including a timeout, cancels the pending alarm, so at most
				// one timeout alarm is outstanding.
				if (timeoutIntent != null) {
					AlarmManager mgr = (AlarmManager) getSystemService (Context.ALARM_SERVICE);
					mgr.cancel(timeoutIntent);
					timeoutIntent = null;
				}

				// Escalation: startInitialRefresh sets the count to 0 with a 2 s alarm. First
				// timeout re-requests with a new 2 s alarm; second starts the service, re-requests
				// with a 3 s alarm; third stops and restarts it and re-requests without another
				// alarm, so later counts are never reached by alarm.
				if (action.equals("net.cyronor.android.g3watchdogpro.ACTION_WAITING_DATA_CHANGED_TIMEOUT")) {
					// The count rises once per timeout broadcast and is reset only by
					// startInitialRefresh.
					++timeoutCount;
					switch (timeoutCount) {
						case 1:	// try again
							if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "TIMEOUT #1 => request refresh again");
							requestRefresh();
							startTimeoutTimer(2);
							break;
						case 2:	// service may be dead; start it
							if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "TIMEOUT #2 => start Service + request refresh again");
							startService(new Intent(UsageReportsActivity.this, NetMonitorService.class));
							requestRefresh();
							startTimeoutTimer(3);
							break;
						case 3:	// last try: restart the service
							if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "TIMEOUT #3 => stop+start Service + refresh");
							stopService(new Intent(UsageReportsActivity.this, NetMonitorService.class));
							startService(new Intent(UsageReportsActivity.this, NetMonitorService.class));
							requestRefresh();
							break;
						default:
							break;
					}	
				} else if (action.equals("net.cyronor.android.g3watchdogpro.ACTION_NET_DATA_CHANGED")) {
					// Stores the usage arrays and passes the intent to every controller before the
					// window is shown.
					applyDataIntent(intent);

					// Undoes the setVisible(false) of startInitialRefresh; if showing the window
					// throws, the activity is finished instead of staying invisible.
					try { UsageReportsActivity.this.setVisible(true); }
					catch(Exception e) { 
						Log.e(LCAT, String.format("onCreate: setVisible(true) crashed: %s: %s", e.getClass().getSimpleName(), e));
						finish();
						return;
					}						

					// A failure to dismiss the hourglass is only logged, so the data stays
					// displayed.
					try { Util2.dismissHourglassFragment(); }
					catch(Exception e) { 
						Log.e(LCAT, String.format("onCreate: Util2.hideHoloHourglass(true) crashed: %s: %s", e.getClass().getSimpleName(), e));
					}

					// On first data received, remind the user if counting is paused or mobile data is disabled
					if (!hasReceivedData && !settings.isDisableReminderOnStart()) {
						// Each alert text stays null unless its condition holds; the toast is
						// shown only if at least one is set.
						CharSequence counterAlert = null, hub1Alert = null;
						// Paused counting can only be checked while the binder is alive.
						if (isServiceBound() && NetMonitorService.isCountingPaused(serviceBinder.service)) {
							counterAlert = getText(R.string.usageCountingPaused);
						}

						// The active disabler may differ from the built-in one used by the menu; a
						// null disabler adds no alert.
						NetworkDisabler policy = NetworkDisablerManager.getInstance(UsageReportsActivity.this, settings).getActiveDisabler();
						if (policy != null && policy.getState() == NetworkState.DISABLED) {
							hub1Alert = getText(R.string.bidNotifDisabledTitle);
						}
						
						// Message is "*" + reminder + "*" then one line per alert. With both
						// alerts the text has three lines and stays 4000 ms; with one it has two
						// lines and stays 3000 ms.
						if (counterAlert != null || hub1Alert != null) {
							StringBuilder builder = new StringBuilder();
							builder.append('*').append(getText(R.string.reminder)).append('*');
							boolean bothAlerts = counterAlert != null && hub1Alert != null;
							long timeoutMillis = bothAlerts ? 4000 : 3000;
							builder.append('\n');
							if (counterAlert != null)
								builder.append(counterAlert);
							if (hub1Alert != null) {
								if (bothAlerts) builder.append('\n');
								builder.append(hub1Alert);
							}
							
							Util2.showToastDialog(UsageReportsActivity.this, builder.toString(), timeoutMillis);
						}

						// Set only inside this block, so while the start reminder is disabled in
						// settings the flag stays false and the check repeats on each data intent.
						hasReceivedData = true;
					}
				} 
				else if (action.equals("net.cyronor.android.g3watchdogpro.ACTION_REFRESH_TABS")) {
					// Redraws each tab that currently has a view, using the last data intent.
					refreshAllPeriods();
				}
				
				else if (action.equals(Intent.ACTION_TIME_TICK)) {
					// ACTION_TIME_TICK arrives once per minute; each controller updates its time
					// zone display.
					for (UsageReportViewController periodView : reportPeriods)
						periodView.refreshTimeZones();
				
				} else if (action.equals("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED")) {
					// Re-reads the click and long-press counters and re-registers tips, since
					// settings may have changed them.
					loadSpeedGraphTips();
				}
			}
		};

		// Register observer to receive data intents
		receiverRegistered = false;
		// ACTION_TIME_TICK can only be received by a receiver registered in code, which is why
		// registration happens here rather than in the manifest.
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("net.cyronor.android.g3watchdogpro.ACTION_NET_DATA_CHANGED");
			filter.addAction("net.cyronor.android.g3watchdogpro.ACTION_WAITING_DATA_CHANGED_TIMEOUT");
			filter.addAction("net.cyronor.android.g3watchdogpro.ACTION_REFRESH_TABS");
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED");
			// receiverRegistered gates the unregister call in onDestroy.
			registerReceiver(refreshReceiver, filter);
			receiverRegistered = true;
		}

		// Bind asynchronously so that Activity runs immediately
		serviceBinder = null;
		// The flags do not include BIND_AUTO_CREATE, so this binding does not itself create the
		// service; onServiceConnected runs once the service exists.
		boolean serviceBinding = bindService(
				new Intent(this, NetMonitorService.class), 
				netMonitorConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
		// Only an accepted bind is undone in onDestroy.
		serviceBindRequested = serviceBinding;
				
		// Data received less than 10 seconds ago can be displayed as is
		boolean hasRx0 = false;
		if (bundle != null) {
			// Data younger than 10000 ms counts as current. For example a value saved 4000 ms ago
			// gives hasRx0 true and the extras are shown at once; a missing value reads as 0 and
			// gives false.
			long lastDataChangeTime = bundle.getLong("lastDataChangeTime"); 
			hasRx0 = lastDataChangeTime != 0 && System.currentTimeMillis() - lastDataChangeTime <= 10000;
		} 
		
		// If the bind was accepted, the first refresh waits for onServiceConnected; if it was
		// refused, broadcasts and the timeout path are used immediately.
		if (hasRx0) {
			applyDataIntent(intent);
		} else {
			if (!serviceBinding) {
				startInitialRefresh();
			}
		}

		// Huawei devices kill background apps unless they are declared as protected
		HuaweiHelper huaweiHelper = new HuaweiHelper(this);
		// Runs until the skip flag is stored: on devices without the vendor's protected-apps
		// screen it is stored at once, otherwise the dialog's checkbox listener handles it.
		if (! TechParamsHelper.getBoolean(huaweiHelper.context, "skipHuaweiProtectedAppsMessage", false)) {
			Intent intent2 = new Intent();
			intent2.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
			// The device counts as having that screen when at least one activity resolves the
			// explicit component.
			boolean isHuawei = huaweiHelper.context.getPackageManager().queryIntentActivities(intent2, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
			if (isHuawei) {
				LayoutInflater inflater = (LayoutInflater) huaweiHelper.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				ViewGroup root = (huaweiHelper.context instanceof Activity) ? (ViewGroup) ((Activity) huaweiHelper.context).findViewById(R.id.root) : null;
				View layout = inflater.inflate(R.layout.huawei_protected_apps_dialog, root);
	
				TextView huaweiProtectedAppsMsg = (TextView) layout.findViewById(R.id.huaweiProtectedAppsMsg);
				huaweiProtectedAppsMsg.setText(huaweiHelper.context.getString(R.string.huaweiProtectedAppsMsg, huaweiHelper.context.getString(R.string.appName)));
				
				CheckBox dontShowAgain = (CheckBox) layout.findViewById(R.id.cbDontShowAgain);
				// The checkbox listener records the user's choice through the helper.
				dontShowAgain.setOnCheckedChangeListener(new HuaweiCheckListener(huaweiHelper));
	
				new AlertDialog.Builder(huaweiHelper.context)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(R.string.huaweiProtectedAppsTitle)
		        .setView(layout)
		        .setPositiveButton(R.string.huaweiGoToProtectedApps, new HuaweiPositiveListener(huaweiHelper))
		        .setNegativeButton(android.R.string.cancel, null)
		        .show();
			} else {
	    		// Stored so the package query is not repeated on later launches.
	    		huaweiHelper.setSkipProtectedAppsMessage(true);
			}
		}
	}

	/**
	 * Rebuilds the speed graph tips from scratch from the stored click and long-press counts.
	 */
	public final void loadSpeedGraphTips() {
		speedGraphTips.sessions.clear();
		speedGraphTips.head = null;
		// Counters live under the -2L scope, the same keys setupUsageSection writes; a missing
		// value reads as 0.
		speedGraphClickCount = settings.settingsStore.get(-2L, "speedGraphClickCnt", 0);
		speedGraphLongPressCount = settings.settingsStore.get(-2L, "speedGraphLongPressCnt", 0);

		// Each tip stays registered until its gesture has been used three times; for example a
		// stored click count of 2 still shows the click tip, 3 does not. The click tip also needs
		// per-app usage support.
		if (byAppUsage != null && speedGraphClickCount < 3)
			speedGraphTips.register("ID_TIP_CLICK", getString(R.string.speedGraphTipClick));
		if (speedGraphLongPressCount < 3)
			speedGraphTips.register("ID_TIP_LONG_PRESS", getString(R.string.speedGraphTipLongPress));
	}

	/** Get first data (pending in the service or refreshed). */
	private void startDataRefresh() {
		// Without a live binder there is nothing to query; the broadcast path is started
		// elsewhere.
		if (!isServiceBound())
			return;
		
		// Pending data in the service is fetched through RefreshTask without hiding the UI;
		// otherwise the full hidden refresh with timeout runs.
		if (!NetMonitorService.isDataPending(serviceBinder.service)) {
			startInitialRefresh();
		} else {
			refreshTask = new RefreshTask();
			refreshTask.execute();
		}
	}
	
	/** Hides the UI until data arrives, and requests a refresh guarded by a timeout. */
	final void startInitialRefresh() {
		// The window stays hidden until a data broadcast makes it visible again; a failure to hide
		// is only logged.
		try { UsageReportsActivity.this.setVisible(false); }
		catch(Exception e) { 
			Log.e(LCAT, String.format("getFirstDataRefresh: setVisible(false) crashed: %s: %s", e.getClass().getSimpleName(), e));
		}

		// Resetting the count makes the next timeout take the first escalation step.
		timeoutCount = 0;
		startTimeoutTimer(2);
		requestRefresh();
	}

	/** Load section expanded states. */
	final void loadSectionExpandedStates() {
		// Flags are stored per SIM (settings.imsi); a missing value means collapsed.
		localSectionExpanded  = settings.settingsStore.get(settings.imsi, "reportLocalSectionExpanded", false);
		roamingSectionExpanded  = settings.settingsStore.get(settings.imsi, "reportRoamingSectionExpanded", false);
		wifiSectionExpanded  = settings.settingsStore.get(settings.imsi, "reportWifiSectionExpanded", false);
	}
	
	/** Save section expanded states. */
	final void saveSectionExpandedStates() {
		// Called inside onPause's transaction, so the three flags are committed together with the
		// selected tab.
		settings.settingsStore.put(settings.imsi, "reportLocalSectionExpanded",  localSectionExpanded);
		settings.settingsStore.put(settings.imsi, "reportRoamingSectionExpanded",  roamingSectionExpanded);
		settings.settingsStore.put(settings.imsi, "reportWifiSectionExpanded",  wifiSectionExpanded);
	}

	/** Refreshes the views of all 4 periods. */
	private void refreshAllPeriods() {
		// Covers the four controllers; refreshPeriodView skips those without a view.
		for (UsageReportViewController pCtlr : reportPeriods) {
			refreshPeriodView(pCtlr);
		}
	}

	/**
	 * Arms a one-shot wall-clock alarm that broadcasts the timeout action to the receiver
	 * registered in onCreate.
	 */
	private void startTimeoutTimer(int timeoutSeconds) {
		if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, String.format("startTimeoutTimer(%d)", timeoutSeconds));
		// Request code 0 and the same action yield the same PendingIntent each time, so the
		// receiver's cancel call matches whichever alarm is pending.
		timeoutIntent = 
			PendingIntent.getBroadcast(this, 0, 
				new Intent("net.cyronor.android.g3watchdogpro.ACTION_WAITING_DATA_CHANGED_TIMEOUT"), 0);
		AlarmManager mgr = (AlarmManager) getSystemService (Context.ALARM_SERVICE);
		// Seconds are turned into an absolute time, for example 2 → now + 2000 ms; RTC does not
		// wake the device.
		long wallclockTriggerTime = System.currentTimeMillis() + timeoutSeconds*1000;
		mgr.set(AlarmManager.RTC, wallclockTriggerTime, timeoutIntent);
	}
	
	@Override
	protected void onStart() {
		if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "onStart() called");

		// Every auto-refresh tick clears all RTT monitors.
		AutoRefreshCallback callback_ = new AutoRefreshCallback() {
			@Override public void onRefresh() {
				NetworkMonitor2.requireInstance().resetAllRttMonitors();
			}
		};
		autoRefresher.setCallback(callback_);

		// Decide about auto-refresh a bit later
		new Thread() {
			@Override
			public void run() {
				// An interrupt only shortens the wait; the decision is still made.
				try { sleep(1000); } catch (InterruptedException ex) {}
				// Runs on this worker thread and reads each controller's toggle flags, about one
				// second after start so the toggle buttons have been set by their 100 ms delayed
				// runnables.
				updateAutoRefresh();
			}
		}.start();
		
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "onRestart() called");
		super.onRestart();
		
		// Returning from another activity ends the keep-running mode set by startActivityAndPause.
		autoRefreshing = false;
		refreshAllPeriods();
		startDataRefresh();
	}

	@Override
	protected void onResume() {
		if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "onResume() called");

		// Remove all old speed samples
		SpeedSamples[] rttMonitors = NetworkMonitor2.getInstance(this).rttMonitors;
		// Every sample timestamped before the current time is dropped, so graphs restart empty on
		// each resume.
		for (SpeedSamples samples : rttMonitors)
			samples.pruneBefore(System.currentTimeMillis());
		
		super.onResume();

		// The alert exists only when this build enables it.
		if (AppConfig.permissionAlertEnabled) {
			TextView permissionRequiredAlert = (TextView)findViewById(R.id.permissionRequiredAlert);
			// Shown only when the usage stats permission is missing and the permission dialog has
			// not been dismissed.
			boolean shown = !NetworkStatsAdapter.hasUsageStatsPermission(context) && !NetworkStatsAdapter.isPermissionDialogDismissed(this); 
			if (shown)
				permissionRequiredAlert.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// Marshmallow and later get a repeatable prompt, older releases a reset one
						boolean marshmallow = NetworkStatsAdapter.isMarshmallowOrNewer();
						NetworkStatsAdapter.showUsageAccessDialog(UsageReportsActivity.this,
								marshmallow ? NetworkStatsAdapter.AndroidVersion.MARSHMALLOW : NetworkStatsAdapter.AndroidVersion.LOLLIPOP,
								marshmallow ? NetworkStatsAdapter.PromptMode.REPEATABLE : NetworkStatsAdapter.PromptMode.RESET,
								permissionCallback);
					}
				});
	        // Visibility is reset on every resume, so granting the permission elsewhere hides the
	        // alert here.
	        permissionRequiredAlert.setVisibility( shown ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onPause() {
		if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "onPause() called");
				
		super.onPause();
		
		// Tab tag and section flags are written in one transaction; on failure it is ended without
		// commit and a LoggedException is thrown.
		settings.settingsStore.beginTransaction();
		try {
			settings.settingsStore.put(settings.imsi, "reportCurrentTabTag", getSelectedPeriodTag());
			
			saveSectionExpandedStates();

			settings.settingsStore.commitTransaction();
		} catch(Exception e) {
			// Ends the transaction opened above; the commit above is not reached in this path.
			settings.settingsStore.endTransaction();
			throw new LoggedException(e, LCAT, "onPause: Failed to save UI state");
		}
		
		// Dismissed after saving, so no hourglass or toast outlives the visible activity.
		Util2.dismissHourglassFragment();
		Util2.dismissToastDialog();
	}

    @Override
    protected void onStop() {
		if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "onStop() called");
		// Cancelling also interrupts the background thread because of the true argument.
		if (refreshTask != null)
			refreshTask.cancel(true);
		// autoRefreshing is true only when showAppUsage or startActivityAndPause launched the next
		// screen.
		if (!autoRefreshing) // keep refreshing when passing to another activity
			autoRefresher.stop();
        super.onStop();
    }

	@Override 
	protected void onDestroy() {
		if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "onDestroy() called");
			
		// Teardown order: progress dialog, receiver, then service binding, each guarded by its own
		// flag.
		super.onDestroy();
		
		// Errors while dismissing are swallowed by dismissProgress.
		dismissProgress();

		// The flag prevents a second unregister, which would throw.
		if (receiverRegistered) {
			unregisterReceiver(refreshReceiver);
			receiverRegistered = false;
		}

		// The binder is cleared after unbinding, since onServiceDisconnected is not called for an
		// explicit unbind.
		if (serviceBindRequested) {
			serviceBindRequested = false;
			unbindService(netMonitorConnection);
			serviceBinder = null;
		}
	}
	
	/** Fills the view of a report period. */
	public final void refreshPeriodView(UsageReportViewController pPeriodCtlr) {
		// Rebuilds one tab's view from activity state and rewires its listeners; called when a
		// fragment creates its view and for each tab by refreshAllPeriods.
		Period period = pPeriodCtlr.period;
		
		ViewGroup rootView = pPeriodCtlr.rootView;
		// A tab whose fragment view does not exist is skipped; it is filled when onCreateView
		// runs.
		if (rootView == null) return;
		
		// Replays the last data into a tab created after the data arrived.
		if (lastDataIntent != null)
			pPeriodCtlr.updateFromIntent(lastDataIntent);

		final Resources res = getResources();
		// The usage type labels are indexed by NetworkType ordinal, so the resource array must
		// follow the enum order.
		String[] usageTypes = res.getStringArray(R.array.usageType);
		
		// Each section's header state is set first and its click listener after, so all tabs start
		// with the same expansion.
		setLocalSection(rootView, localSectionExpanded);
		setSectionToggleListener(rootView, SectionId.localHeaderId, R.id.llLocalHeader);
		setRoamingSection(rootView, roamingSectionExpanded);
		setSectionToggleListener(rootView, SectionId.roamingHeaderId, R.id.llRoamingHeader);
		setWifiSection(rootView, wifiSectionExpanded);
		setSectionToggleListener(rootView, SectionId.wifiHeaderId, R.id.llWifiHeader);

		LinearLayout localLayout = (LinearLayout)rootView.findViewById(R.id.llLocal);
		((TextView)localLayout.findViewById(R.id.localUsage)).setText(settings.isCountRoamingUsageAsLocal() ? 
				getString(R.string.mobileUsage) : usageTypes[Usage.NetworkType.LOCAL.ordinal()]);
		// Bit 0 graph, bit 1 text report, bit 2 table, bit 3 speed graph; setupGraphToggles
		// decodes it.
		int mask = settings.getReportLocalSubsectionsVisibility(period);
		
		setupGraphToggles(localLayout, period, Usage.NetworkType.LOCAL, mask);
		
		// Show the billing rules applied to local usage
		TableRow billingRulesRow = (TableRow) localLayout.findViewById(R.id.rowBillable);
		// Tapping the billable row shows the current billing rule descriptions in a dialog.
		billingRulesRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				View dialogLayout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).
						inflate(R.layout.show_billing_rules_dialog, (ViewGroup) findViewById(R.id.root));

				TextView ruleList = (TextView) dialogLayout.findViewById(R.id.ruleList);
				ruleList.setText(BillingRules.getInstance().getRulesDescription());
				
				new AlertDialog.Builder(UsageReportsActivity.this)
		        .setIcon(R.drawable.app_icon)
		        .setView(dialogLayout)
		        .setTitle(R.string.billingRulesApplied)
		        .setPositiveButton(R.string.ok, null)
		        .create().show();
			}
		});
		
		// Local, roaming and Wifi sections get the same three setup calls, each with its own
		// network type and mask.
		setupUsageSection(localLayout, period, Usage.NetworkType.LOCAL);
		setupAppUsageButton(localLayout, period, Usage.NetworkType.LOCAL);

		LinearLayout roamingLayout = (LinearLayout)rootView.findViewById(R.id.llRoaming);
		((TextView)roamingLayout.findViewById(R.id.roamingUsage)).setText(usageTypes[Usage.NetworkType.ROAMING.ordinal()]);
		mask = settings.getReportRoamingSubsectionsVisibility(period);
		
		setupGraphToggles(roamingLayout, period, Usage.NetworkType.ROAMING, mask);
		setupUsageSection(roamingLayout, period, Usage.NetworkType.ROAMING);
		setupAppUsageButton(roamingLayout, period, Usage.NetworkType.ROAMING);

		LinearLayout wifiLayout = (LinearLayout)rootView.findViewById(R.id.llWifi);
		// With an SSID filter the label becomes "%s [%s]", for example a filtered network "home"
		// shows as the Wifi label followed by " [home]".
		String wifiText = usageTypes[Usage.NetworkType.WIFI.ordinal()];
		if (settings.isWifiFilterOnSsid())
			wifiText = String.format("%s [%s]", wifiText, settings.getWifiFilteredSsid());
		((TextView)wifiLayout.findViewById(R.id.wifiUsage)).setText(wifiText);
		mask = settings.getReportWifiSubsectionsVisibility(period);
		
		setupGraphToggles(wifiLayout, period, Usage.NetworkType.WIFI, mask);
		setupUsageSection(wifiLayout, period, Usage.NetworkType.WIFI);
		setupAppUsageButton(wifiLayout, period, Usage.NetworkType.WIFI);
	}

	/**
	 * Tap opens per-app usage for this period and type; long press clears that type's speed
	 * samples and per-app counters.
	 */
	private void setupUsageSection(LinearLayout pLayout, final Period period_, final NetworkType usageType_) {
		final SpeedGraph speedGraph = (SpeedGraph) pLayout.findViewById(R.id.speedGraph);
		// The tap handler is only attached when per-app usage is supported.
		if (byAppUsage != null) {
			speedGraph.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					speedGraph.showOverlay("Wait...", 1000);
					// The counter grows on every tap but is persisted only up to 3; the third tap
					// removes the click tip.
					++speedGraphClickCount;
					if (speedGraphClickCount == 3)
						speedGraphTips.unregister("ID_TIP_CLICK");
					if (speedGraphClickCount <= 3)
						settings.settingsStore.put(-2L, "speedGraphClickCnt", speedGraphClickCount);
						
					// Always opens with delta-and-total display sorted by descending usage, unlike
					// the button, which uses stored preferences.
					showAppUsage(period_, 
							usageType_, DisplayMode.DELTA_AND_TOTAL, 
							SortOrder.BY_USAGE_DESC);
				}
			});
		}
		// Long press works regardless of per-app support; it returns true so no click follows.
		speedGraph.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				speedGraph.showOverlay("Reset!", 500);
				++speedGraphLongPressCount;
				if (speedGraphLongPressCount == 3)
					speedGraphTips.unregister("ID_TIP_LONG_PRESS");
				if (speedGraphLongPressCount <= 3)
					settings.settingsStore.put(-2L, "speedGraphLongPressCnt", speedGraphLongPressCount);
					
				// The same monitor object is cleared and handed back, so the graph redraws empty.
				SpeedSamples rttMonitor = NetworkMonitor2.requireInstance().getRttMonitor(usageType_);
				rttMonitor.clear();
				speedGraph.setSamples(rttMonitor);
				if (byAppUsage != null)
					byAppUsage.resetUsageForType(usageType_);
				return true;
			}
		});
	}

	/**
	 * The button is shown with a click handler only when per-app usage is supported, otherwise
	 * removed from layout.
	 */
	private void setupAppUsageButton(LinearLayout pLayout, 
			final Period period_, final NetworkType usageType_) {
		Button showAppUsageButton = (Button) pLayout.findViewById(R.id.bShowAppUsage);

		if (byAppUsage != null) {
			showAppUsageButton.setVisibility(View.VISIBLE);
			showAppUsageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view_) {
					view_.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					showAppUsage(period_, usageType_, 
							settings.getUsageByAppDisplayMode(), settings.getUsageByAppSortOrder());
				}
			});
		} else 
			showAppUsageButton.setVisibility(View.GONE);
	}
	
	/**
	 * Marking auto-refresh as kept means onStop leaves it running; the current running state is
	 * passed to the per-app screen.
	 */
	public final void showAppUsage(Period period_, NetworkType usageType_,
			DisplayMode displayMode_, SortOrder appSortOrder_) {
		autoRefreshing = true;
		AppUsageManager.startUsageByAppActivity(UsageReportsActivity.this, 
				period_, usageType_, 
				displayMode_, appSortOrder_, autoRefresher.isRunning());
	}
	
	private void setupGraphToggles(View pLayout, final Period period_, 
			final NetworkType usageType_, int pScheduledGraphVisibility) {
		// Listeners compare against this time to suppress haptic feedback caused by the delayed
		// setChecked calls below.
		final long startTime = System.currentTimeMillis();
		boolean graphEnabled = false, graphVisible = false;
		boolean textEnabled = false, textVisible = false;
		boolean tableVisible = false;
		boolean speedVisible = false;

		// Graphs and text reports are only available for local usage, and for roaming with a quota
		boolean graphTypeEnabled;
		// Graph and text toggles exist only for LOCAL, and for ROAMING when a roaming quota is
		// set; WIFI never gets them.
		switch (usageType_) {
			case LOCAL: 
				graphTypeEnabled = true;
				break;
			case ROAMING: 
				graphTypeEnabled = settings.hasRoamingQuota();
				break;
			default: 
				graphTypeEnabled = false;
		}
		
		// Setup graph toggle button
		final LinearLayout graphLayout = (LinearLayout)pLayout.findViewById(R.id.usageGraph);
		ToggleButton tbShowGraph = (ToggleButton) pLayout.findViewById(R.id.tbShowGraph);
		// Layouts without graph widgets skip this block, and graphEnabled stays false so the
		// delayed runnable leaves that toggle alone.
		if (graphLayout != null && tbShowGraph != null) {
			tbShowGraph.setVisibility(graphTypeEnabled ? View.VISIBLE : View.INVISIBLE);
			// Graphs are available only on the PLAN and DAY tabs.
			if (period_ == Period.PLAN || period_ == Period.DAY) {
				// Bit 0 of the mask; for example mask 5 (binary 101) shows the graph and the table
				// but not text or speed.
				graphVisible = graphTypeEnabled && 
					(pScheduledGraphVisibility & (1 << 0)) != 0;
				graphLayout.setVisibility(graphVisible ? View.VISIBLE : View.GONE);
				int graphStyle = settings.getReportGraphStyle(period_, usageType_);
				// Shows one of the two graph layouts according to the stored style.
				setGraphStyle(graphLayout, graphStyle);
				// The toggle only changes visibility; the new state is saved later from
				// getToggleFlags in PeriodFragment.onPause.
				tbShowGraph.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView_, boolean isChecked_) {
						// Changes within 1000 ms of setup come from the delayed initialisation,
						// not the user, and give no haptic feedback.
						if (System.currentTimeMillis() > startTime + 1000)
							buttonView_.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
						graphLayout.setVisibility(isChecked_ ? View.VISIBLE : 
							View.GONE);
					}
				});
				// Toggle graph style on long-press 
				graphLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view_) {
						// Long press swaps between styles ONE and TWO; any other stored value
						// becomes ONE.
						int graphStyle = settings.getReportGraphStyle(period_, usageType_);
						int newGraphStyle = 
							graphStyle == SettingsManager.ReportGraphStyle.ONE ? SettingsManager.ReportGraphStyle.TWO : SettingsManager.ReportGraphStyle.ONE;

						String graphStyleKey;
						// Each type has its own key prefix; a WIFI section reaching here throws a
						// LoggedException.
						switch (usageType_) {
							case LOCAL:
								graphStyleKey = "reportGraphStyle";
								break;
							case ROAMING:
								graphStyleKey = "reportRoamingGraphStyle";
								break;
							default:
								throw new LoggedException("3gwp.SettingsMgr",
										"setReportGraphStyle: unsupported usageType (%s)", usageType_);
						}
						// Key is the prefix followed by the period's string form, scoped by IMSI;
						// the stored value is the new style constant minus one.
						settings.settingsStore.put(settings.imsi, graphStyleKey + period_, newGraphStyle - 1);
						setGraphStyle(view_, newGraphStyle);
						// A refresh is requested right after the style is switched.
						requestRefresh();

						// The stored count stops at 2. For example a count of 1 stores 2, the
						// local copy becomes 2 and the tip is hidden; from then on the tip stays
						// hidden.
						int count = settings.getReportGraphClickCnt();
						if (count < 2) 
							settings.settingsStore.put(settings.imsi, "reportGraphClickCnt", settings.getReportGraphClickCnt() + 1);						
						++count;
						if (count >= 2)
							setGraphTipVisibility(view_, false);
						return true;
					}
				});
				
				// The long-press tip shows until the graph has been long-pressed twice.
				setGraphTipVisibility(pLayout, settings.getReportGraphClickCnt() < 2);
				graphEnabled = true;
			} else {
				// Other periods hide both the toggle and the graph.
				tbShowGraph.setVisibility(View.GONE);
				graphLayout.setVisibility(View.GONE);
			}
		}

		// Setup text report toggle button
		final LinearLayout textReportLayout = (LinearLayout)pLayout.findViewById(R.id.llTextReport);
		ToggleButton tbShowTextReport = (ToggleButton) pLayout.findViewById(R.id.tbShowText);
		// Same pattern as the graph toggle, but for every period.
		if (textReportLayout != null && tbShowTextReport != null) {
			tbShowTextReport.setVisibility(graphTypeEnabled ? View.VISIBLE : View.INVISIBLE);
			// Bit 1 of the mask, and only where graph types are enabled.
			textVisible = graphTypeEnabled &&
				(pScheduledGraphVisibility & (1 << 1)) != 0;
			textEnabled = true;
			textReportLayout.setVisibility(textVisible ? View.VISIBLE : View.GONE);
			tbShowTextReport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView_, boolean isChecked_) {
					if (System.currentTimeMillis() > startTime + 1000)
						buttonView_.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					textReportLayout.setVisibility(isChecked_ ? View.VISIBLE : View.GONE);
				}
			});
		}

		// Setup table toggle button
		final TableLayout tlStatsTable = (TableLayout)pLayout.findViewById(R.id.tlStatsTable);
		ToggleButton tbShowTableReport = (ToggleButton) pLayout.findViewById(R.id.tbShowTable);
		// Bit 2. The table and speed widgets are used without null checks, so every section layout
		// passed here must contain them.
		tableVisible = (pScheduledGraphVisibility & (1 << 2)) != 0;
		tlStatsTable.setVisibility(tableVisible ? View.VISIBLE : View.GONE);
		tbShowTableReport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView_, boolean isChecked_) {
				if (System.currentTimeMillis() > startTime + 1000)
					buttonView_.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				tlStatsTable.setVisibility(isChecked_ ? View.VISIBLE : View.GONE);
			}
		});
				
		// Setup speed graph toggle button
		final LinearLayout speedReportLayout = (LinearLayout)pLayout.findViewById(R.id.llSpeedReport);
		ToggleButton tbShowSpeedReport = (ToggleButton) pLayout.findViewById(R.id.tbShowSpeed);
		// Bit 3; any visible speed graph keeps auto-refresh on, see updateAutoRefresh.
		speedVisible = (pScheduledGraphVisibility & (1 << 3)) != 0;
		speedReportLayout.setVisibility(speedVisible ? View.VISIBLE : View.GONE); 
		tbShowSpeedReport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView_, boolean isChecked_) {
				if (System.currentTimeMillis() > startTime + 1000)
					buttonView_.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				speedReportLayout.setVisibility(isChecked_ ? View.VISIBLE : View.GONE);
				// Turning one speed graph on starts auto-refresh directly; turning one off
				// re-checks all tabs, since another may still need it.
				if (isChecked_) {
					autoRefresher.start();
				} else
					updateAutoRefresh();
			}
		});
		
		// Apply the toggle states once the layout is settled
		final boolean showGraph = graphVisible, showTextReport = textVisible, showTable = tableVisible, showSpeed = speedVisible;
		// Copies into finals so the delayed runnable can read them.
		final boolean graphEnabled_ = graphEnabled, textEnabled_ = textEnabled;
		final ToggleButton tbShowGraph_ = tbShowGraph, tbShowTextReport_ = tbShowTextReport;
		final ToggleButton tbShowTableReport_ = tbShowTableReport;
		final ToggleButton tbShowSpeedReport_ = tbShowSpeedReport;
		Handler uiHandler = new Handler();
		// After 100 ms the toggles take the mask state and become enabled; those setChecked calls
		// fire the listeners above, which is why those listeners ignore their first second.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Graph and text toggles are only touched when their block above ran.
				if (graphEnabled_) {
					tbShowGraph_.setChecked(showGraph);
					tbShowGraph_.setEnabled(true);
				}
				if (textEnabled_) {
					tbShowTextReport_.setChecked(showTextReport);
					tbShowTextReport_.setEnabled(true);
				}
				tbShowTableReport_.setChecked(showTable);
				tbShowTableReport_.setEnabled(true);
				tbShowSpeedReport_.setChecked(showSpeed);
				tbShowSpeedReport_.setEnabled(true);
			}
		}, 100);
	}
	
	/** Starts auto-refresh if ANY speed graph is shown, stops it otherwise. */
	private void updateAutoRefresh() {
		// Scans every controller and network type and starts auto-refresh at the first mask with
		// bit 3 set; with none it stops.
		int autoRefreshCount = 0;
		
		for (UsageReportViewController pCntlr : reportPeriods) {
			for (NetworkType type : NetworkType.values()) {
				int flags = pCntlr.getToggleFlags(type);
				// -1 means the controller has no toggle state for this type, so it is ignored.
				if (flags == -1) 
					continue;

				if ((flags & (1 << 3)) == 0)
					continue;
				
				++autoRefreshCount;
				if ((autoRefreshCount) <= 0)
					continue;
				
				if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "DECIDED to START auto-refresh");
				// The first match decides; returning skips the stop call.
				autoRefresher.start();
				return;
			}
		}
		
		if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "DECIDED to STOP auto-refresh");
		// Reached only when no tab shows a speed graph.
		autoRefresher.stop();
	}
	
	/**
	 * The tip text view must exist inside the given graph view.
	 */
	private static void setGraphTipVisibility(View pGraphView, boolean pVisible) {
		TextView graphClickTip = (TextView)pGraphView.findViewById(R.id.graphClickTip);
		graphClickTip.setVisibility(pVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Style ONE shows the pro graph, TWO the table graph; any other value hides both.
	 */
	private static void setGraphStyle(View pGraphView, int pStyle) {
		ProUsageGraph proUsageGraph = (ProUsageGraph) pGraphView.findViewById(R.id.proGraph);
		final TableLayout freeUsageGraph = (TableLayout) pGraphView.findViewById(R.id.freeUsageGraph);
		proUsageGraph.setVisibility(pStyle == SettingsManager.ReportGraphStyle.ONE ? View.VISIBLE : View.GONE);
		freeUsageGraph.setVisibility(pStyle == SettingsManager.ReportGraphStyle.TWO ? View.VISIBLE : View.GONE);
	}

	/**
	 * Applies the expanded state to one tab's local section, including its toggle button row, and
	 * stores it as the shared flag.
	 */
	private void setLocalSection(ViewGroup pLayout, boolean pExpanded) {
		setSectionHeader(pLayout, R.id.llLocalHeader, R.id.llLocalContent, pExpanded);
		LinearLayout localToggleButtons = (LinearLayout)pLayout.findViewById(R.id.llLocalToggleButtons);
		localToggleButtons.setVisibility(pExpanded ? View.VISIBLE : View.GONE);
		
		// Keeps the shared flag in step with what was applied, so the next header click flips from
		// the right state.
		if (pExpanded != localSectionExpanded)
			localSectionExpanded = pExpanded;
	}
	
	private void setRoamingSection(ViewGroup pLayout, boolean pExpanded) {
		setSectionHeader(pLayout, R.id.llRoamingHeader, R.id.llRoamingContent, pExpanded);
		LinearLayout roamingToggleButtons = (LinearLayout)pLayout.findViewById(R.id.llRoamingToggleButtons);
		roamingToggleButtons.setVisibility(pExpanded ? View.VISIBLE : View.GONE);
		
		if (pExpanded != roamingSectionExpanded)
			roamingSectionExpanded = pExpanded;
	}
	
	private void setWifiSection(ViewGroup pLayout, boolean pExpanded) {
		setSectionHeader(pLayout, R.id.llWifiHeader, R.id.llWifiContent, pExpanded);
		LinearLayout wifiToggleButtons = (LinearLayout)pLayout.findViewById(R.id.llWifiToggleButtons);
		wifiToggleButtons.setVisibility(pExpanded ? View.VISIBLE : View.GONE);
		if (pExpanded != wifiSectionExpanded)
			wifiSectionExpanded = pExpanded;
	}

	/**
	 * Swaps background, height and content visibility of one header/content pair.
	 */
	private void setSectionHeader(ViewGroup pLayout, int pHeaderId, int pContentId, boolean pExpanded) {
		View headEnum = pLayout.findViewById(pHeaderId);
		headEnum.setBackgroundDrawable(pExpanded ? expandedHeaderBackground : collapsedHeaderBackground);
		// Adjust head height
		ViewGroup.LayoutParams layoutParams = headEnum.getLayoutParams();
		// Height is 50 dp expanded or 40 dp collapsed, scaled by display density; at density 2.0
		// that is 100 or 80 pixels.
		layoutParams.height = (int) ((pExpanded ? 50 : 40) * 
				Util2.getDisplayDensity(this)); 
		headEnum.setLayoutParams(layoutParams);
		pLayout.findViewById(pContentId).setVisibility(pExpanded ? View.VISIBLE : View.GONE);
	}

	/**
	 * A header click flips its section in every tab at once, so all tabs keep the same layout.
	 */
	private void setSectionToggleListener(final ViewGroup pLayout, final int pSectionId, final int pHeaderId) {
		LinearLayout headEnum = (LinearLayout)pLayout.findViewById(pHeaderId);
		headEnum.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View pView_) {
				pView_.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				boolean targetExpandedState;
				// The target is computed once from the shared flag before the loop, because the
				// first setXxxSection call changes that flag.
				switch(pSectionId) {
					case SectionId.localHeaderId: targetExpandedState = !localSectionExpanded; break;
					case SectionId.roamingHeaderId: targetExpandedState = !roamingSectionExpanded; break;
					case SectionId.wifiHeaderId: targetExpandedState = !wifiSectionExpanded; break;
					default: targetExpandedState = false;
				}
				// Apply the same state to the section in all tabs
				for (UsageReportViewController pCntrl : reportPeriods) {
					// Tabs whose view is not created are skipped; they pick up the flag in
					// refreshPeriodView.
					ViewGroup layout = pCntrl.rootView;
					if (layout == null) continue;

					switch (pSectionId) {
						case SectionId.localHeaderId: 
							setLocalSection(layout, targetExpandedState); 
							break;
						case SectionId.roamingHeaderId: 
							setRoamingSection(layout, targetExpandedState); 
							break;
						case SectionId.wifiHeaderId: 
							setWifiSection(layout, targetExpandedState); 
							break;
						default:
							break;
					}
				}	
			}
		});
	}

	/**
	 * Brings usage data received from the service into the UI.
	 * @param rxIntent_ Intent containing refreshed usage informations.
	 */
	private void applyDataIntent(Intent rxIntent_) {
		// Extras are optional; without them only the controllers are updated.
		Bundle intentExtras = rxIntent_.getExtras();
		if (intentExtras != null) {
			// The set counters item is enabled only once usage exists, so the menu is rebuilt on
			// the first data.
			boolean needsMenuInvalidation = rawUsage == null;
			// Both usages are rebuilt from long arrays under fixed extra keys.
			rawUsage = new RawUsage(intentExtras.getLongArray("mobileRawUsage"));
			wifiUsage = new WifiUsage(intentExtras.getLongArray("wifiUsage"));
			if (needsMenuInvalidation) {
				invalidateOptionsMenu();
			}
		}	

		// Each controller reads what it needs from the same intent.
		for (UsageReportViewController pCntrl : reportPeriods)
			pCntrl.updateFromIntent(rxIntent_);

		// Kept so refreshPeriodView can replay it into tabs created later.
		lastDataIntent = rxIntent_;
	}
	
	// ------------------------------------------------------------------------
	// Option menu
	// ========================================================================
	
    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
    	// Items are inflated once; visibility and titles are set in onPrepareOptionsMenu.
    	MenuInflater mi = new MenuInflater(this);
        mi.inflate(R.menu.usage_report_menu, pMenu);
        return super.onCreateOptionsMenu(pMenu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    	// False whenever the binder is missing or dead, so refresh is then offered instead of
    	// resume.
    	boolean isPaused = isServiceBound() && NetMonitorService.isCountingPaused(serviceBinder.service);
        MenuItem refreshMenu = menu.findItem(R.id.refresh);
        MenuItem resumeCountingMenu = menu.findItem(R.id.resumeCounting);

		// Exactly one of refresh and resume counting is visible.
		if (isPaused) {
			refreshMenu.setVisible(false);
			resumeCountingMenu.setVisible(true);
		} else {
			refreshMenu.setVisible(true);
			resumeCountingMenu.setVisible(false);
		}
		
		MenuItem setCtrsMenu = menu.findItem(R.id.setCounters);
		Period selectedPeriod = getSelectedPeriod();
		// Title lookup follows the selected tab, falling back to PLAN.
		setCtrsMenu.setTitle(setCountersTitleByPeriod.get(selectedPeriod).intValue());

		MenuItem enableDisableMobileMenu = menu.findItem(R.id.enableDisableMobile);
		// Without a built-in disabler the item stays shown but disabled.
		if (mobileDisabler.isAvailable()) {
			boolean disabled = mobileDisabler.getState() == NetworkState.DISABLED;
			enableDisableMobileMenu.setTitle(disabled ? R.string.enableMobile : R.string.disableMobile);
			enableDisableMobileMenu.setIcon(disabled ? R.drawable.mobile_disabled : R.drawable.mobile_enabled);
		} else 
			enableDisableMobileMenu.setEnabled(false);
		
		MenuItem pauseResumeCountingMenu = menu.findItem(R.id.pauseResumeCounting);
		// Pause/resume needs the binder to read the paused state, so it is hidden and disabled
		// without one.
		boolean enable = isServiceBound();
		if (enable) {
			pauseResumeCountingMenu.setTitle(isPaused ? getResumeCountingLabel() : getText(R.string.pauseUsageCounting));
			pauseResumeCountingMenu.setIcon(isPaused ? R.drawable.holo_9_av_play: R.drawable.holo_9_av_pause);
		} 
		pauseResumeCountingMenu.setEnabled(enable);
		pauseResumeCountingMenu.setVisible(enable);

		MenuItem forceRestartMenu = menu.findItem(R.id.forceRestart);
		// Always hidden here.
		forceRestartMenu.setVisible(false);

		MenuItem setCountersMenu = menu.findItem(R.id.setCounters);
		// Counter values come from the last data, so the item waits for both usages.
		setCountersMenu.setEnabled(rawUsage != null && wifiUsage != null);

		// The counting log comes from NetworkMonitor2, so the item is shown only once that monitor
		// exists.
		menu.findItem(R.id.feedbackWithCountingLog).setVisible(NetworkMonitor2.isCreated());
		
		return true;
	}

	/** True if service is bound to this activity. */
	private boolean isServiceBound() {
		// Checks both the reference and that the binder's process is alive.
		return serviceBinder != null && serviceBinder.isBinderAlive();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem_) {
		// Each case returns true once handled; unknown ids go to the superclass.
		switch (menuItem_.getItemId()) {
		case R.id.refresh:
			if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "Refresh Now requested");
			// Sends the request and shows a 500 ms toast; the answer arrives through the receiver.
			requestRefresh();
			Util2.showToastDialog(this, R.string.refreshing, 500);
			return true;
		case R.id.resumeCounting: 
		case R.id.pauseResumeCounting:
			assert isServiceBound(); 
			// Both menu ids share this branch: running counting asks for confirmation before
			// pausing, paused counting resumes at once.
			if (!NetMonitorService.isCountingPaused(serviceBinder.service)) {
				String title = getString(R.string.pauseUsageCounting);
				new AlertDialog.Builder(this)
		        .setIcon(R.drawable.app_icon)
		        .setTitle(title)
		        .setMessage(getString(R.string.pauseUsageCountingDesc, getResumeCountingLabel()))
		        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface pDialog_, int pWhich_) {
						Util2.showCancelledToast(UsageReportsActivity.this, 800);
					}})
		        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        	@Override
		        	public void onClick(DialogInterface pDialog_, int pWhich_) {
		        		pauseCounting();
		        		Util2.showToastDialog(UsageReportsActivity.this, R.string.usageCountingPaused, 2000);
		        		invalidateOptionsMenu();
		        	}})
		        .create().show();
				
			} else {
				// Binding is used only when the binder exists and useServiceBinding is on;
				// otherwise a broadcast asks the service to resume.
				if (serviceBinder != null && useServiceBinding) {
					NetMonitorService.resumeCounting(serviceBinder.service);
				} else 
					sendBroadcast(new Intent("net.cyronor.android.g3watchdogpro.ACTION_RESUME_USAGE_COUNTING"));
				// Re-evaluates auto-refresh from the current toggle masks.
				updateAutoRefresh();
				Util2.showToastDialog(UsageReportsActivity.this, 
					R.string.usageCountingResumed, 2000);
				invalidateOptionsMenu();
			}
			return true;
		case R.id.history: {
			// Passes the current tab so the history screen opens on the same period, keeping
			// auto-refresh running meanwhile.
			String initialTabTag = getSelectedPeriodTag();
			Intent intent = new Intent(this, HistoriesActivity.class);
			intent.putExtra("initialTabTag", initialTabTag);
			startActivityAndPause(intent);
			return true;
		}
	
		case R.id.settings: 
			// Starting the settings screen goes through menuHelper.runWithCallback.
			menuHelper.runWithCallback(this, new MenuHelper.MenuCallback() {
				@Override
				public void onSelected() {
					startActivityAndPause(new Intent(UsageReportsActivity.this, SettingsActivity.class));
				}
			});
			return true;

		case R.id.backup: {
			// The file is created on the main thread; on failure its message is logged and shown
			// and no dialog opens.
			backupFile = null;
			try {
				backupFile = backupManager.createBackupFile();
			} catch (Exception e) {
				String errorMessage = e.getMessage();
				Log.e(LCAT, "doBackup: " + errorMessage);
				Util2.showAlertDialog(this, errorMessage);
				return true;
			}
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			ViewGroup root = (ViewGroup) findViewById(R.id.root);
			View layout = inflater.inflate(R.layout.backup_dialog, root);
	
			TextView backupMessage = (TextView) layout.findViewById(R.id.backupAlertMsg);
			backupMessage.setText(Util2.formatHtml(this, R.string.backupAlertMsg));
			
			new AlertDialog.Builder(this)
	        .setIcon(R.drawable.app_icon)
	        .setView(layout)
	        .setTitle(R.string.backupAlertTitle)
	        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface pDialog_, int pWhich_) {
					Util2.showCancelledToast(UsageReportsActivity.this, 800);
				}})
	        .setPositiveButton(R.string.lBackup, new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface pDialog_, int pWhich_) {
					// Writing happens in AsyncBackupTask, which reads backupFile as captured when
					// this button is pressed.
					new AsyncBackupTask().execute(backupFile);
				}})
	        .create().show();
						
			return true;
		}
			
		case R.id.restore: 
			menuHelper.runWithCallback(this, new MenuHelper.MenuCallback() {
				@Override
				public void onSelected() {
					// Listing happens only after menuHelper invokes the callback.
					final File[] backupFiles = backupManager.listBackupFiles();
					
					// A null list means nothing to restore and shows an alert instead.
					if (backupFiles == null) {
						String alertMsg = getString(R.string.nothingToRestoreFromSdCard);
						if (Log.isLoggable(LCAT, Log.INFO)) Log.i(LCAT, "doRestore: " + alertMsg);
						Util2.showAlertDialog(UsageReportsActivity.this, alertMsg); 
						return;
					}

					// Each label is the time parsed from its file, and its position matches the
					// file array, so the chosen index selects the file directly.
					String[] backupFileDateTimes = new String[backupFiles.length];
					for (int i = 0; i < backupFiles.length; ++i) {
						Calendar backupTime = DbBackupManager.parseBackupTime(backupFiles[i]);
						backupFileDateTimes[i] = Util2.formatDateTimeLongTime(backupTime);
					}
					
					new AlertDialog.Builder(UsageReportsActivity.this)
		            .setTitle(R.string.restoreSelectFileTitle)
		            .setIcon(R.drawable.app_icon)
		            .setItems(backupFileDateTimes, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialogInterface_, final int pSelectedItemIndex) {
		                	// Restoring needs a second confirmation.
		                	confirmRestore(backupFiles[pSelectedItemIndex]);
		                }
		            }) 
		            .setNegativeButton(R.string.cancel, null)
		            .create()
		            .show();
				}
			}); return true;
				            
		case R.id.setCounters:
			menuHelper.runWithCallback(this, new MenuHelper.MenuCallback() {
				@Override
				public void onSelected() {
					if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "Set Counters menu option chosen");
					
					// The period of the selected tab picks the title, the current counters and the
					// three broadcast actions; all cases read rawUsage and wifiUsage, which the
					// enabled state of this item requires to be set.
					Period period = getSelectedPeriod();
					switch(period) {
					case DAY:
						if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "Set Today's Counter menu option chosen");
						assert rawUsage != null;
						// The three pairs are mobile, Wifi and roaming rx/tx, followed by the
						// mobile, Wifi and roaming actions in that order.
						showSetCountersDialog(R.string.setTodayCtrTitle, 
							rawUsage.rxDay, rawUsage.txDay, 
							wifiUsage.rxDay, wifiUsage.txDay,
							rawUsage.rxRoamingDay, rawUsage.txRoamingDay,
							"net.cyronor.android.g3watchdogpro.ACTION_SET_MOBILE_DAY_CTRS", 
							"net.cyronor.android.g3watchdogpro.ACTION_SET_WIFI_DAY_CTRS", 
							"net.cyronor.android.g3watchdogpro.ACTION_SET_ROAMING_DAY_CTRS");
						break;
					case WEEK:
						if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "Set week's Counter menu option chosen");
						assert rawUsage != null;
						showSetCountersDialog(R.string.setWeekCtrTitle,
							rawUsage.rxWeek, rawUsage.txWeek, 
							wifiUsage.rxWeek, wifiUsage.txWeek, 
							rawUsage.rxRoamingWeek, rawUsage.txRoamingWeek,
							"net.cyronor.android.g3watchdogpro.ACTION_SET_MOBILE_WEEK_CTRS", 
							"net.cyronor.android.g3watchdogpro.ACTION_SET_WIFI_WEEK_CTRS",
							"net.cyronor.android.g3watchdogpro.ACTION_SET_ROAMING_WEEK_CTRS");
						break;
					case MONTH:
						if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "Set month's Counter menu option chosen");
						assert rawUsage != null;
						showSetCountersDialog(R.string.setMonthCtrTitle,
							rawUsage.rxMonth, rawUsage.txMonth, 
							wifiUsage.rxMonth, wifiUsage.txMonth, 
							rawUsage.rxRoamingMonth, rawUsage.txRoamingMonth,
							"net.cyronor.android.g3watchdogpro.ACTION_SET_MOBILE_MONTH_CTRS", 
							"net.cyronor.android.g3watchdogpro.ACTION_SET_WIFI_MONTH_CTRS",
							"net.cyronor.android.g3watchdogpro.ACTION_SET_ROAMING_MONTH_CTRS");
						break;
					case PLAN:
						if (Log.isLoggable(LCAT, Log.DEBUG)) Log.d(LCAT, "Set Plan menu option chosen");
						assert rawUsage != null;
						showSetCountersDialog(R.string.setQuotaCtrTitle,
							rawUsage.rxPlan, rawUsage.txPlan, 
							wifiUsage.rxPlan, wifiUsage.txPlan, 
							rawUsage.rxRoamingPlan, rawUsage.txRoamingPlan,
							"net.cyronor.android.g3watchdogpro.ACTION_SET_MOBILE_PLAN_CTRS", 
							"net.cyronor.android.g3watchdogpro.ACTION_SET_WIFI_PLAN_CTRS",
							"net.cyronor.android.g3watchdogpro.ACTION_SET_ROAMING_PLAN_CTRS");
						break;
					default:
						break;
					}		
				}
			});
			return true;

		case R.id.enableDisableMobile:
			assert mobileDisabler.isAvailable();
			// Disabled becomes enabled and enabled becomes disabled; any other state does nothing.
			switch (mobileDisabler.getState()) {
				case DISABLED:
					mobileDisabler.notifyEnabled(getString(R.string.mobileManuallyEnabled), false);
					break;
				case ENABLED:
					mobileDisabler.setNetworkRule(getString(R.string.mobileManuallyDisabled), false, false);
					break;
				default:
					break;
			}
			return true;
			
		case R.id.migrateSim:
			menuHelper.runWithCallback(this, new MenuHelper.MenuCallback() {
				@Override
				public void onSelected() { 
					// Without a migration plan a warning is shown; otherwise the plan goes to the
					// migration screen as the "migrationInfo" extra.
					SimMigrator.SimMigrationPlan simMigrationPlan = SimMigrator.findMigrationPlan(UsageReportsActivity.this);
					if (simMigrationPlan == null)
						Util2.showWarningDialog(UsageReportsActivity.this, R.string.dbSimMigrateCantDo);
					else {
						Intent intent = new Intent(UsageReportsActivity.this, SimMigrationActivity.class);
						intent.putExtra("migrationInfo", simMigrationPlan);
						// Auto-refresh is not kept for this screen.
						startActivityAndResume(intent);
					}}
				});
			return true;

		case R.id.repairdDb:
			menuHelper.runWithCallback(this, new MenuHelper.MenuCallback() {
				@Override
				public void onSelected() { 
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					ViewGroup root = (ViewGroup) findViewById(R.id.root);
					View layout = inflater.inflate(R.layout.repair_dialog, root);
			
					TextView repairMessage = (TextView) layout.findViewById(R.id.repairAlertMsg);
					repairMessage.setText(Util2.formatHtml(UsageReportsActivity.this, R.string.repairAlertMsg));
					
					new AlertDialog.Builder(UsageReportsActivity.this)
			        .setIcon(R.drawable.app_icon)
			        .setView(layout)
			        .setTitle(R.string.repairAlertTitle)
			        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface pDialog_, int pWhich_) {
							Util2.showCancelledToast(UsageReportsActivity.this, 800);
						}})
			        .setPositiveButton(R.string.lRepair, new DialogInterface.OnClickListener() {
			        	@Override
			        	public void onClick(DialogInterface pDialog_, int pWhich_) {
							// Repair runs in AsyncRepairTask behind a progress dialog.
							new AsyncRepairTask().execute();
						}})
			        .create().show();
				}
				});
			return true;

		case R.id.feedback:
			// Plain feedback; the next case adds the counting log.
			sendFeedback(false);
			return true;
		case R.id.feedbackWithCountingLog:
			sendFeedback(true);
			return true;

		case R.id.closeAllSpeedGraphs:
			// Clears the speed bit everywhere and redraws.
			closeAllSpeedGraphs();
			return true;
			
		case R.id.share: {
			// Plain text share through the system chooser; failures to start it are ignored.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareSubject));
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareText));
			try {
				// Tracked before the chooser starts, so it is counted even if starting fails.
				Analytics.track(this, "Share");
				startActivityAndResume(Intent.createChooser(sendIntent, getString(R.string.shareTitle)));
		    } catch(Exception e) { }
			return true;
		}
		case R.id.faq:
			showFaq();
			return true;
		case R.id.help:
			// Opens the help page in a viewer; failures to start one are ignored.
			try {
				startActivityAndResume(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/help")));
		    } catch(Exception e) { }
			return true;
			
		case R.id.forceMobileInterfaceDiscovery:
			// The warning is included on this first showing.
			showMobileInterfaceDialog(true);
			return true;
			
		case R.id.about: {
			LayoutInflater layoutInflater = getLayoutInflater();
			View layout = layoutInflater.inflate(R.layout.about, (ViewGroup) findViewById(R.id.root));

			// Fills the about dialog with version, licensee, device, SIM, interfaces and stats
			// availability.
			TextView tvVersion = (TextView) layout.findViewById(R.id.version);
			tvVersion.setText(Util2.getAppVersion(this));

			TextView tvLicensee = (TextView) layout.findViewById(R.id.licensee);
			ViewGroup vgLicensee = (ViewGroup) layout.findViewById(R.id.llLicensee);
			String licensee = Util2.getAppInfo().licensee;
			// The licensee row appears only for a non-empty licensee.
			if (licensee.length() > 0) {
				tvLicensee.setText(licensee);
				vgLicensee.setVisibility(View.VISIBLE);
			} else
				vgLicensee.setVisibility(View.GONE);				
			
			TextView tvPhone = (TextView) layout.findViewById(R.id.phone);
			// A null Build.MODEL shows "*Unknown*".
			tvPhone.setText(String.format("%s (Android %s)", Build.MODEL == null ? "*Unknown*" : Build.MODEL, Build.VERSION.RELEASE));

			TextView tvSimCardImsi = (TextView) layout.findViewById(R.id.simCardImsi);
			// Shows both the IMSI read from the SIM and the one the app uses, each through
			// imsiDescription.
			long currentImsi = SimCardHelper2.readImsi(this);
			long markedImsi = SimCardHelper2.getImsi(this);
			tvSimCardImsi.setText(String.format("%s (read), %s (used)", SimCardHelper2.imsiDescription(currentImsi), SimCardHelper2.imsiDescription(markedImsi)));
			((TextView)layout.findViewById(R.id.mobileInterface)).setText(NetInterfaces.getMobileInterface(this));
			((TextView)layout.findViewById(R.id.wifiInterface)).setText(NetInterfaces.getWifiInterface(this));
			((TextView)layout.findViewById(R.id.wimaxInterface)).setText(NetInterfaces.getWimaxInterface(this));
			TextView tetheredInterfaces = (TextView)layout.findViewById(R.id.tetheredInterfaces);
			String[] tetheredIfNames = NetInterfaces.getTetheredInterfaces(this);
			// A null tethered list shows "(unknown)".
			tetheredInterfaces.setText(tetheredIfNames != null ? Util2.arrayToString(tetheredIfNames) : "(unknown)");
			TextView vpnInterfaceView = (TextView)layout.findViewById(R.id.vpnInterface);
			String vpnName = NetInterfaces.getVpnInterface(this);
			vpnInterfaceView.setText(vpnName == null ? "" : vpnName);
			LinearLayout llCandidateInterfaces = (LinearLayout)layout.findViewById(R.id.llCandidateInterfaces);
			// Candidate interfaces are listed when some interface could not be found
			boolean cantCountDevice = 
				!NetworkMonitor2.trafficStatsAvailable() && NetInterfaces.getMobileStatsSource(this) == null ||
				NetInterfaces.getWifiStatsSource(this) == null ||
				NetInterfaces.getWimaxStatsSource(this)  == null;
			// && binds tighter than ||, so this is (no traffic stats and no mobile source) or no
			// Wifi source or no WiMAX source; any of the three shows the candidate list.
			if (cantCountDevice) {
				llCandidateInterfaces.setVisibility(View.VISIBLE);
				// The list is joined with Util2.arrayToString.
				List<String> candidateInterfaces = NetInterfaces.listCandidateInterfaces(true);
				((TextView)layout.findViewById(R.id.candidateInterfaces)).setText(Util2.arrayToString(candidateInterfaces.toArray()));
			} else
				llCandidateInterfaces.setVisibility(View.GONE);

			TextView ubaStatsMethod = (TextView)layout.findViewById(R.id.ubaStatsMethod);
			ubaStatsMethod.setText(getUbaStatsMethod());
			
			TextView apiAvailability = (TextView)layout.findViewById(R.id.apiAvailability);
			apiAvailability.setText(getApiAvailability());
			
			TextView termsOfService = (TextView)layout.findViewById(R.id.termsOfService);
			termsOfService.setText("http://app.example/terms-of-service");
			
			// Links in the static texts become clickable; only the description and author also
			// link email addresses.
			Linkify.addLinks((TextView)layout.findViewById(R.id.aboutDesc1), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			Linkify.addLinks((TextView)layout.findViewById(R.id.author), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			Linkify.addLinks((TextView)layout.findViewById(R.id.credits), Linkify.WEB_URLS);
			Linkify.addLinks((TextView)layout.findViewById(R.id.versionHistory), Linkify.WEB_URLS);
			Linkify.addLinks(termsOfService, Linkify.WEB_URLS);
			
			new AlertDialog.Builder(this)
			.setView(layout)
	        .setIcon(R.drawable.app_icon)
	        .setTitle(R.string.aboutTitle) 
	        .setPositiveButton(R.string.ok, null)
			.setNeutralButton(R.string.bFeedback, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface_, int which_) {
					sendFeedback(false);
				}
			}).create().show();
			// Tracked after the dialog is shown.
			Analytics.track(this, "View", "About", null);
			return true;
		}
			
		case R.id.forceRestart: 
			// Stored under the -2L scope; the item is always hidden in onPrepareOptionsMenu.
			settings.settingsStore.put(-2L, "forceRestart", true);
			return true;
			
		default: 
			// Ids not handled here go to the base activity.
			return super.onOptionsItemSelected(menuItem_);
		}
	}

	/**
	 * Drops a trailing "...", so for example "Resume counting..." becomes "Resume counting" for
	 * use inside other text and menu titles.
	 */
	private String getResumeCountingLabel() {
		String label = getString(R.string.resumeUsageCounting);
		if (label.endsWith("...")) 
			label = label.substring(0, label.length() - 3); // remove "..."
		return label;
	}

	/** Asks the service to pause usage counting. */
	private void pauseCounting() {
		// Same choice as requestRefresh: binder when available and enabled, broadcast otherwise.
		if (serviceBinder != null && useServiceBinding) {
			NetMonitorService.pauseCounting(serviceBinder.service);
		} else
			sendBroadcast(new Intent("net.cyronor.android.g3watchdogpro.ACTION_PAUSE_USAGE_COUNTING"));
	}

	/** Asks for confirmation before restoring the given backup file. */
	private void confirmRestore(final File file) {
		// The date parsed from the file name is both shown and passed to the restore task.
		final Calendar backupDate = DbBackupManager.parseBackupTime(file);
		String backupDateText = Util2.formatDateTimeLongTime(backupDate);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		ViewGroup root = (ViewGroup) findViewById(R.id.root);
		View layout = inflater.inflate(R.layout.restore_dialog, root);

		TextView restoreMessage = (TextView) layout.findViewById(R.id.restoreAlertMsg);
		restoreMessage.setText(Util2.formatHtml(this, R.string.restoreAlertMsg, backupDateText));
		TextView restoreWarning = (TextView) layout.findViewById(R.id.restoreAlertWarning);
		// The warning is shown when the backup is not after the install date, both compared in the
		// backup's time zone.
		restoreWarning.setVisibility(backupDate.after(Util2.getCalendarAt(settings.getInstallDate(), backupDate.getTimeZone())) ? View.GONE : View.VISIBLE);

		new AlertDialog.Builder(this)
        .setIcon(R.drawable.app_icon)
        .setView(layout)
        .setTitle(R.string.restoreAlertTitle)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface pDialog_, int pWhich_) {
				Util2.showCancelledToast(UsageReportsActivity.this, 800);
			}})
        .setPositiveButton(R.string.lRestore, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface pDialog_, int pWhich_) {
				// File and date are captured for the task.
				new AsyncRestoreTask(file, backupDate).execute();
			}})
        .create().show();
	}
	
	/**
	 * Clears bit 3 (speed graph) of the local, roaming and Wifi masks for every period, including
	 * periods without tabs.
	 */
	private void closeAllSpeedGraphs() {
		for (Period p : Period.values()) {
			int visibility = settings.getReportLocalSubsectionsVisibility(p);
			// For example 13 (binary 1101) becomes 5 (binary 0101): graph and table stay, the
			// speed graph goes.
			visibility &= ~(1 << 3);
			settings.setReportLocalSubsectionsVisibility(p, visibility);
			
			visibility = settings.getReportRoamingSubsectionsVisibility(p);
			visibility &= ~(1 << 3);
			settings.setReportRoamingSubsectionsVisibility(p, visibility);
			
			visibility = settings.getReportWifiSubsectionsVisibility(p);
			visibility &= ~(1 << 3);
			settings.setReportWifiSubsectionsVisibility(p, visibility);	
		}
		// Tabs redraw with the new masks.
		refreshAllPeriods();
		
		Handler handler = new Handler();
		// After 2000 ms auto-refresh is asked to schedule a refresh.
		handler.postDelayed(new Runnable() { @Override public void run() { autoRefresher.scheduleRefresh(); } }, 2000);
	}

	/**
	 * One FAQ entry; expanded is flipped by the list click handler and read by getView.
	 */
	private static final class FaqItem {
		public String title;
		public String content;
		public boolean expanded;
		public FaqItem(String pTitle, String pContent) {
			title = pTitle;
			content = pContent;
			expanded = false;
		}
	}
	
    /**
     * Adapter over a fixed array of FAQ items; position doubles as id.
     */
    private final class FaqAdapter extends BaseAdapter {
		private Context context;
		private FaqItem[] items;

		public FaqAdapter(Context context_, FaqItem[] items_) {
			context = context_;
			items = items_;
		}
		
		@Override public int getCount() {
			return items.length;
		}

		@Override public Object getItem(int pPosition) {
			return items[pPosition];
		}

		/**
		 * Ids equal positions, so they are stable only while the array is unchanged.
		 */
		@Override public long getItemId(int pPosition) {
			return pPosition;
		}

		@Override
		public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
			FaqItem item = items[pPosition];
			LinearLayout faqItem = null;
		    // Recycled rows are reused as is, so title, content and visibility must all be reset
		    // below.
		    if (pConvertView != null) {
		        // Use convertView if it is available.
		        faqItem = (LinearLayout) pConvertView;
		    } else {
		    	faqItem = (LinearLayout) View.inflate(context, R.layout.faq_item, null);
		    }
		    TextView title = (TextView) faqItem.findViewById(R.id.faqTitle);
		    title.setText(item.title);
		    TextView content = (TextView) faqItem.findViewById(R.id.faqContent);
		    // Content is parsed as HTML.
		    content.setText(Html.fromHtml(item.content));
		    // Visibility follows the item, so a recycled row does not keep another item's
		    // expansion.
		    content.setVisibility(item.expanded ? View.VISIBLE : View.GONE);
			return faqItem;
		}
    }
	
	
	/**
	 * Each entry splits into a title and an HTML body. For example "Why?\nBecause" gives title
	 * "Why?" and body "Because"; with no newline the literal "&lt;br />" marker is the separator.
	 */
	private void showFaq() {
		String[] faqList = getResources().getStringArray(R.array.faqs);
		FaqItem[] items = new FaqItem[faqList.length];
		for (int i = 0; i < faqList.length; ++i) {
			// The title is the first line of each entry
			String faqText = faqList[i];
			// The newline takes priority; the marker is only searched when no newline exists, and
			// separatorLength skips whichever was found.
			int titleEndPos = faqText.indexOf('\n');
			int separatorLength = 1;
			if (titleEndPos == -1) {
				titleEndPos = faqText.indexOf("&lt;br />");
				separatorLength = "&lt;br />".length();
			}
			String title;
			if (titleEndPos != -1) {
				title = faqText.substring(0, titleEndPos);
				faqText = faqText.substring(titleEndPos + separatorLength);
			} else {
				// Without a separator the whole text stays as body and the title is a placeholder.
				title = "(no title)";
			}
			items[i] = new FaqItem(title, faqText);
		}	
		
	    LayoutInflater inflater = getLayoutInflater();
	    // The list is inflated from the faq_list layout and set as the dialog's view.
	    ListView lv = (ListView) inflater.inflate(R.layout.faq_list, (ViewGroup) findViewById(R.id.lvFaq));

		FaqAdapter faqAdapter = new FaqAdapter(this, items);
		lv.setAdapter(faqAdapter);
		final ListView list = lv;

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Flipping the item keeps its state for row reuse; the clicked row is updated
				// directly.
				FaqItem item = (FaqItem) list.getItemAtPosition(position);
				item.expanded = !item.expanded;
				TextView content = (TextView) view.findViewById(R.id.faqContent);
				content.setVisibility(item.expanded ? View.VISIBLE : View.GONE);
			}
		});
	    
	    new AlertDialog.Builder(this)
	    .setView(lv)
        .setIcon(R.drawable.app_icon)
        .setTitle(R.string.faqTitle)
        .setPositiveButton(R.string.ok, null)
		.setNeutralButton(R.string.bFeedback, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface_, int which_) {
				sendFeedback(false);
			}
		}).create().show();
	}
	
	/**
	 * Builds an ACTION_SEND mail body with device, interface, plan and usage details, plus the
	 * counting log when asked.
	 */
	private void sendFeedback(boolean includeLogs) {
		// requireInstance is used because the body reads current usage from the monitor.
		NetworkMonitor2 networkMonitor = NetworkMonitor2.requireInstance();

		android.content.Intent gmailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
		gmailIntent.setType("text/html");
		gmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { 
			getString(R.string.feedbackTo)
		});
		gmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
			getString(R.string.feedbackSubject));
		String version = Util2.getAppVersion(this);
		String phone = String.format("%s (Android %s)", 
				Build.MODEL != null ? Build.MODEL : "*Unknown*", 
				Build.VERSION.RELEASE);
		// Mobile interface, a global-UBA note when enabled, the Wifi interface, then the per-app
		// stats method and API availability.
		String network = String.format("%s%s, Wifi: %s\n %s %s\n %s %s", 
				NetInterfaces.getMobileInterface(this), settings.isUseUbaAsGlobalUsage() ? " - global UBA" : "", NetInterfaces.getWifiInterface(this),
				getText(R.string.lUbaStatsMethod), getUbaStatsMethod(), "Api 6.0+: ", getApiAvailability());
		StringBuffer body = new StringBuffer();
		body.append(getString(R.string.feedbackText, version, phone, network));
		String licensee = Util2.getAppInfo().licensee;
		if (licensee.length() > 0)
			body.append(String.format("\n%s %s", getString(R.string.lLicensee), licensee));
		body.append(String.format("\n\n Candidate interfaces: %s\n", Util2.arrayToString(NetInterfaces.listCandidateInterfaces(true).toArray())));
		// Two SIM numbers: the one the app uses, then the one read.
		body.append(String.format("\n Increase service priority: %s\n\n SIM card #%d (#%d, read):", 
				settings.isForegroundService(), SimCardHelper2.getImsi(this), SimCardHelper2.readImsi(this)));
		// Period types are 1-based, hence the minus one when indexing the names.
		String[] periodNames = getResources().getStringArray(R.array.periods);
		body.append(String.format("\n  +Local Plan: quota %s per %d %s last started on %s (carryover: %s, recharge: %s)", 
				   Util2.formatFileSizeCompact(settings.getQuota()), 
				   settings.getQuotaPeriodValue(), periodNames[settings.getQuotaPeriodType() - 1], 
				   Util2.formatDateTimeLongTime(settings.getQuotaStartCalendar()), 
				   Util2.formatFileSizeCompact(settings.getQuotaCarryover()), 
				   Util2.formatFileSizeCompact(settings.getPrepaidQuota())));
		
		// Three roaming variants: its own quota, counted as local, or no quota.
		if (settings.hasRoamingQuota())
			body.append(String.format("\n  +Roaming Plan: quota %s per %d %s last started on %s (carryover: %s, recharge: %s)", 
					   Util2.formatFileSizeCompact(settings.getRoamingQuota()), 
					   settings.getRoamingPlanPeriodValue(), periodNames[settings.getRoamingPlanPeriodType() - 1], 
					   Util2.formatDateTimeLongTime(settings.getRoamingStartCalendar()), 
					   Util2.formatFileSizeCompact(settings.getRoamingQuotaCarryover()), 
					   Util2.formatFileSizeCompact(settings.getRoamingPrepaidQuota())));
		else if (settings.isCountRoamingUsageAsLocal())
			body.append("\n  +Roaming Plan: count roaming usage as local");
		else
			body.append("\n  +Roaming plan: no quota");

		// Each figure is rx plus tx for one period, taken from the monitor rather than from this
		// activity's last data.
		RawUsage mobileUsage = networkMonitor.currentMobileUsage;
		body.append(String.format("\n  +Mobile Usage: Plan: %s, Day: %s, Week: %s, Month: %s", 
			Util2.formatFileSize(mobileUsage.rxPlan + mobileUsage.txPlan), 
			Util2.formatFileSize(mobileUsage.rxDay + mobileUsage.txDay), 
			Util2.formatFileSize(mobileUsage.rxWeek + mobileUsage.txWeek), 
			Util2.formatFileSize(mobileUsage.rxMonth + mobileUsage.txMonth)));
		body.append(String.format("\n  +Roaming Usage: Plan: %s, Day: %s, Week: %s, Month: %s", 
			Util2.formatFileSize(mobileUsage.rxRoamingPlan + mobileUsage.txRoamingPlan), 
			Util2.formatFileSize(mobileUsage.rxRoamingDay + mobileUsage.txRoamingDay), 
			Util2.formatFileSize(mobileUsage.rxRoamingWeek + mobileUsage.txRoamingWeek), 
			Util2.formatFileSize(mobileUsage.rxRoamingMonth + mobileUsage.txRoamingMonth)));
		WifiUsage wifiUsage = networkMonitor.currentWifiUsage;
		body.append(String.format("\n  +Wifi Usage: Plan: %s, Day: %s, Week: %s, Month: %s", 
			Util2.formatFileSize(wifiUsage.rxPlan + wifiUsage.txPlan), 
			Util2.formatFileSize(wifiUsage.rxDay + wifiUsage.txDay), 
			Util2.formatFileSize(wifiUsage.rxWeek + wifiUsage.txWeek), 
			Util2.formatFileSize(wifiUsage.rxMonth + wifiUsage.txMonth)));

		// A null log reads "(not available)".
		if (includeLogs) {
			body.append("\n\n------------ Mobile traffic log -----------\n\n");
			body.append(getText(R.string.feedbackWithLogsDesc)+"\n\n");
			String counderLog = NetworkMonitor2.describeLog();
			body.append(counderLog == null ? "(not available)" : counderLog);
		}
		
		gmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());

		try {
			// A failure to start the chooser is ignored, and the track call below still runs.
			startActivityAndResume(Intent.createChooser(gmailIntent, "Send feedback via..."));
	    } catch(Exception e) { }
	    Analytics.track(this, "Feedback with "+(includeLogs ? "Logs" : "No Logs"));
	}
	
	/**
	 * Shows the warning only when asked, adds the check hint when no mobile-data fix is needed,
	 * and on OK either enables mobile data or re-shows itself without the warning.
	 */
	private void showMobileInterfaceDialog(boolean pCheckFirst) {
		StringBuilder msgBuilder = new StringBuilder();
		if (pCheckFirst) 
			msgBuilder.append(getText(R.string.fmidWarn));
		
		// Evaluated once for the text; the OK handler checks again.
		final boolean checkCxMobile2 = !needsMobileInterfaceFix();
		if (checkCxMobile2) {
			if (msgBuilder.length() > 0)
				msgBuilder.append("\n\n");
			msgBuilder.append(getText(R.string.fmidCheckMobileCx));
		}
		
		String msg = msgBuilder.toString();
		new AlertDialog.Builder(context)
		.setIcon(R.drawable.app_icon)
		.setTitle(R.string.fmidTitle)
		.setMessage(msg)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog_, int which_) {
		  	// If a fix is still not needed, the dialog is shown again with pCheckFirst false.
		  	if (needsMobileInterfaceFix())
		  		PlatformCompat.setMobileDataEnabled(context, true);
		  	else
		  		showMobileInterfaceDialog(false);
		  }})
		.setNegativeButton(R.string.cancel,	new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int which) {
		  	Util2.showCancelledToast(UsageReportsActivity.this, 800);
		  }})
		.create().show();
	}
	
	/** True if a mobile connection is up and no VPN is active. */
	private boolean needsMobileInterfaceFix() {
		// True with a mobile connection and no VPN.
		return NetInterfaces.hasMobileConnection(context) && !NetInterfaces.isVpnActive(context);
	}
	
	/**
	 * Returns the per-app stats method label: "use Api 6.0+" with stats access, otherwise the
	 * source name or "None", and "(Not supported)" without per-app support.
	 */
	private String getUbaStatsMethod() {
		String method = null;
		if (AppUsageManager.isSupported()) {
			if (NetworkMonitor2.hasNetStatsAccess(context))
				method = "use Api 6.0+";
			else {
				AppUsageManager byApp = AppUsageManager.getInstance(this, settings);
				method = byApp.getStatsSourceName();
				// When abbreviated, a source named for example "Xyz" gives "None [X]"; without a
				// source it is just "None".
				if (AppConfig.abbreviateMethod)
					method = method != null ? "None" + String.format(" [%c]", method.charAt(0)) : "None";
				else
					method = method != null ? method : "None";
			}
		} else
			method = "(Not supported)";
		
		return method;
	}
	
	/**
	 * Reports, on Marshmallow and later, whether the usage stats permission is granted and which
	 * network types the stored availability flags mark as available.
	 */
	private String getApiAvailability() {
		String effectiveMethod;
		if (NetworkStatsAdapter.isMarshmallowOrNewer()) {
			if (!NetworkStatsAdapter.hasUsageStatsPermission(context)) {
				effectiveMethod = "Permission not granted";
			} else {
				boolean availableMobile = TechParamsHelper.getBoolean(context, 
					NetworkStatsAdapter.buildAvailabilityKey(context, ConnectivityManager.TYPE_MOBILE), false);
				boolean availableWifi = TechParamsHelper.getBoolean(context, 
					NetworkStatsAdapter.buildAvailabilityKey(context, ConnectivityManager.TYPE_WIFI), false);
				boolean availableWimax = TechParamsHelper.getBoolean(context, 
					NetworkStatsAdapter.buildAvailabilityKey(context, ConnectivityManager.TYPE_WIMAX), false);
				if (!availableMobile && !availableWifi && !availableWimax)
					effectiveMethod = "Not available";
				else {
					List<String> available = new ArrayList<String>();
					if (availableMobile) available.add("Mobile");
					if (availableWifi) available.add("Wifi");
					if (availableWimax) available.add("Wimax");
					// For example mobile and Wifi available give "(Mobile, Wifi, ", trimmed of the
					// last two characters and closed: "Available (Mobile, Wifi)".
					String effectiveMethodProvisional = "(";
					for (String method : available)
						effectiveMethodProvisional += method + ", ";
					effectiveMethodProvisional = effectiveMethodProvisional.substring(0, effectiveMethodProvisional.length() - 2);
					effectiveMethodProvisional += ")";
					effectiveMethod = "Available " + effectiveMethodProvisional;
				}
			}
		} else {
			effectiveMethod = "Not supported";
		}				
		return effectiveMethod;
	}

	/** Requests a data refresh from the service. */
	private void requestRefresh() {
		// setCountingMode(false) on the binder asks the service to refresh; without binding the
		// refresh broadcast does the same.
		if (serviceBinder != null && useServiceBinding) {
			serviceBinder.setCountingMode(false); // the service refreshes now
		} else
			sendBroadcast(new Intent("net.cyronor.android.g3watchdogpro.ACTION_REFRESH_NOW"));
	}
		
	/**
	 * Dialog for setting or resetting one period's counters; the radio buttons choose mobile,
	 * roaming or Wifi and the matching broadcast action.
	 */
	private void showSetCountersDialog(int pTitleId, 
			final long aMobileRx, final long aMobileTx, final long aWifiRx, final long aWifiTx, 
			final long aRoamingRx, final long aRoamingTx, 
			final String mobileBroadcastAction, final String wifiBroadcastAction, final String roamingBroadcastAction) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.set_counters, (ViewGroup) findViewById(R.id.root));
				
		// Both spinners share one unit adapter.
		ArrayAdapter<CharSequence> unitAdapter = 
			ArrayAdapter.createFromResource(this, R.array.volumeUnits, android.R.layout.simple_spinner_item);
		unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final EditText rxValue = (EditText) layout.findViewById(R.id.rxDataValue);
		final Spinner rxUnitSpinner = (Spinner) layout.findViewById(R.id.rxUnitSpinner);
		rxUnitSpinner.setAdapter(unitAdapter);

		final EditText txValue = (EditText) layout.findViewById(R.id.txDataValue);
		final Spinner txUnitSpinner = (Spinner) layout.findViewById(R.id.txUnitSpinner);
		txUnitSpinner.setAdapter(unitAdapter);

		RadioGroup rgUsageType = (RadioGroup) layout.findViewById(R.id.rgUsageType);
		final RadioButton rbMobile = (RadioButton) layout.findViewById(R.id.rbMobile);
		final RadioButton rbRoaming = (RadioButton) layout.findViewById(R.id.rbRoaming);
		final RadioButton rbWifi = (RadioButton) layout.findViewById(R.id.rbWifi);
		// Mobile is checked first, matching the initial mobile values set below.
		rbMobile.setChecked(true);
		rbMobile.setTextAppearance(this, R.style.sudSelectedUsageType);
		rbRoaming.setTextAppearance(this, R.style.sudUnselectedUsageType);
		rbWifi.setTextAppearance(this, R.style.sudUnselectedUsageType);
		// Roaming is hidden when roaming counts as local.
		rbRoaming.setVisibility(settings.isCountRoamingUsageAsLocal() ? View.GONE : View.VISIBLE);
		
		final View mobileDesc = layout.findViewById(R.id.mobileDesc);
		// Clicking the already checked mobile button toggles its description and its
		// expand/collapse icon.
		rbMobile.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				boolean showMobileDesc = mobileDesc.getVisibility() == View.GONE;
				mobileDesc.setVisibility(showMobileDesc ? View.VISIBLE : View.GONE);
				rbMobile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 
					showMobileDesc ? R.drawable.collapse_small_paddedleft : R.drawable.expand_small_paddedleft, 0);
			}
		});
		// Switching type reloads both values and units from that type's counters and restyles the
		// buttons; only mobile shows its description.
		rgUsageType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override public void onCheckedChanged(RadioGroup group, int checkedId) {
				group.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				long rx, tx;
				
				boolean showMobileDesc = false;
				int showMobileDrawableId = R.drawable.expand_small_paddedleft, mobileStyle, roamingStyle, wifiStyle;
				if (rbMobile.isChecked()) {
					rx = aMobileRx; tx = aMobileTx;
					mobileStyle = R.style.sudSelectedUsageType; roamingStyle = R.style.sudUnselectedUsageType; wifiStyle = R.style.sudUnselectedUsageType;
					showMobileDrawableId = R.drawable.collapse_small_paddedleft;
					showMobileDesc = true;
				} else if (rbRoaming.isChecked()) {
					rx = aRoamingRx; tx = aRoamingTx;
					mobileStyle = R.style.sudUnselectedUsageType; roamingStyle = R.style.sudSelectedUsageType; wifiStyle = R.style.sudUnselectedUsageType;
				} else {
					rx = aWifiRx; tx = aWifiTx;
					mobileStyle = R.style.sudUnselectedUsageType; roamingStyle = R.style.sudUnselectedUsageType; wifiStyle = R.style.sudSelectedUsageType;
				}
				
				rbMobile.setTextAppearance(UsageReportsActivity.this, mobileStyle);
				rbRoaming.setTextAppearance(UsageReportsActivity.this, roamingStyle);
				rbWifi.setTextAppearance(UsageReportsActivity.this, wifiStyle);
						
				// These calls also reset the unit indexes and multipliers used by the Set button.
				setRxValue(rxValue, rxUnitSpinner, rx);
				setTxValue(txValue, txUnitSpinner, tx);
				mobileDesc.setVisibility(showMobileDesc ? View.VISIBLE : View.GONE);
				rbMobile.setCompoundDrawablesWithIntrinsicBounds(0, 0, showMobileDrawableId, 0);
			}
		});
		
		// Value and unit are set before the listener is attached.
		setRxValue(rxValue, rxUnitSpinner, aMobileRx);
		rxUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapters_, View view_, int itemPos_, long itemId_) {
				// The multiplier is recomputed only when the selected id differs from the stored
				// index.
				if (itemId_ != rxUnitIndex) {
					rxUnitIndex = (int)itemId_;
					rxMultiplier = volumeUnitMultiplier(rxUnitIndex);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	
		setTxValue(txValue, txUnitSpinner, aMobileTx);
		txUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapters_, View view_, int itemPos_, long itemId_) {
				if (itemId_ != txUnitIndex) {
					txUnitIndex = (int)itemId_;
					txMultiplier = volumeUnitMultiplier(txUnitIndex);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView_) {
			}
		});
		
		// The title id also tells trackCounterChange which period was edited.
		final int counterGroupTitle = pTitleId;
		
		new AlertDialog.Builder(this)
		.setView(layout)
        .setIcon(R.drawable.app_icon)
        .setTitle(counterGroupTitle)
        .setPositiveButton(R.string.bSet, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface pDialog_, int pWhich_) {
				// Empty fields count as 0, and a lone "." or "," is treated as empty.
				long rx = 0, tx = 0;
				String rxValueString = rxValue.getText().toString().trim();
				if (rxValueString.equals(".") || rxValueString.equals(","))
					rxValueString = "";
				String txValueString = txValue.getText().toString().trim();
				if (txValueString.equals(".") || txValueString.equals(","))
					txValueString = "";

				String msg = null;
				if (rxValueString.length() > 0) {
					try { 
						// A comma is read as a decimal point; for example "1,5" in MB gives
						// (long)(1.5 × 1048576) = 1572864 bytes.
						rx = (long)(Double.valueOf(rxValueString.replace(',', '.')) * rxMultiplier);
					} catch (NumberFormatException e) { 
						msg = getString(R.string.invalidRxData, rxValueString);
					}
				}
				// The sent value is parsed only when the received value was valid, so at most one
				// error is reported.
				if (msg == null && txValueString.length() > 0) {
					try { 
						tx = (long)(txMultiplier * Double.valueOf(txValueString.replace(',', '.')));
					} catch (NumberFormatException e) { 
						msg = getString(R.string.invalidTxData, txValueString);
					}
				}
				
				// Invalid input shows a 5 s toast and sends nothing.
				if (msg != null) {
					Util2.showToastDialog(UsageReportsActivity.this, msg, 5000);
				} else {
					String action = null;
					// The checked radio picks the action and the analytics category.
					if (rbMobile.isChecked()) {
						action = mobileBroadcastAction; 
						trackCounterChange(counterGroupTitle, NetworkType.LOCAL, true);
					} else if (rbRoaming.isChecked()) {
						action = roamingBroadcastAction; 
						trackCounterChange(counterGroupTitle, NetworkType.ROAMING, true);
					} else {
						action = wifiBroadcastAction;
						trackCounterChange(counterGroupTitle, NetworkType.WIFI, true);
					}
					
					// Sending and waiting for the reply run in SetUsageTask.
					new SetUsageTask(action, rx, tx, R.string.countersSet).execute();
				}
    		}})
        .setNeutralButton(R.string.bReset, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface pDialog_, int pWhich_) {
       			// Reset sends the chosen type's action with both values 0.
       			String action = null;
				if (rbMobile.isChecked()) {
					action = mobileBroadcastAction; 
					trackCounterChange(counterGroupTitle, NetworkType.LOCAL, false);
				} else if (rbRoaming.isChecked()) {
					action = roamingBroadcastAction; 
					trackCounterChange(counterGroupTitle, NetworkType.ROAMING, false);
				} else {
					action = wifiBroadcastAction;
					trackCounterChange(counterGroupTitle, NetworkType.WIFI, false);
				}
    		
				// Uses the reset message instead of the set one.
				new SetUsageTask(action, 0, 0, R.string.countersReset).execute();
        	}})
        .setNegativeButton(R.string.cancel, null)
        .create().show();
	}

	/**
	 * Splits the formatted size, expected as a number and a unit separated by one space, into the
	 * text field value and spinner unit, and updates the rx index and multiplier.
	 */
	private String setRxValue(EditText rxValue, Spinner rxUnit, long aRxCounter) {
		String[] rxCounterParts = Util2.formatFileSize(aRxCounter).split(" ");
		assert rxCounterParts.length == 2;
		String rxCounterString = rxCounterParts[0];
		String rxUnitName = rxCounterParts[1];
		// A zero counter always uses MB, whatever unit the formatter returns.
		rxUnitIndex = indexOfVolumeUnit(aRxCounter == 0 ? "MB" : rxUnitName);
		assert rxUnitIndex != -1;
		// The assert states the unit must be known; an index of -1 would make this array access
		// throw.
		rxMultiplier = volumeUnitMultipliers[rxUnitIndex];
		rxValue.setText(rxCounterString);
		// Selecting after storing the index keeps the spinner callback from recomputing the
		// multiplier.
		rxUnit.setSelection(rxUnitIndex);
		return rxCounterString;
	}
	
	private String setTxValue(EditText txValue, Spinner txUnit, long aTxCounter) {
		String[] txCounterParts = Util2.formatFileSize(aTxCounter).split(" ");
		assert txCounterParts.length == 2;
		String txCounterString = txCounterParts[0];
		String txUnitName = txCounterParts[1];
		txUnitIndex = indexOfVolumeUnit(aTxCounter == 0 ? "MB" : txUnitName);
		assert txUnitIndex != -1;
		txMultiplier = volumeUnitMultipliers[txUnitIndex];
		txValue.setText(txCounterString);
		txUnit.setSelection(txUnitIndex);
		return txCounterString;
	}
	
	/**
	 * Returns -1 for names outside B, KB, MB, GB.
	 */
	public static int indexOfVolumeUnit(String pVolumeUnit) {
		Integer unitIndex = volumeUnitIndex.get(pVolumeUnit);
    	// -1 if unknown
	    return unitIndex != null ? unitIndex.intValue() : -1; 
	}

	/**
	 * No range check; indexes outside 0 to 3 throw ArrayIndexOutOfBoundsException.
	 */
	public static long volumeUnitMultiplier(int pUnitIndex) {
		return volumeUnitMultipliers[pUnitIndex];
	}

	// ------------------------------------------------------------------------
	// Helper
	// ========================================================================
	
	private Period getSelectedPeriod() {
		// Falls back to PLAN when no tab is selected or the tag has no controller.
		String periodTag = getSelectedPeriodTag();
		UsageReportViewController viewController = periodTag != null ? reportsByPeriodTag.get(periodTag) : null;
		return viewController != null ? viewController.period : Period.PLAN;
	}
	
	private String getSelectedPeriodTag() {
		ActionBar.Tab selectedTab = actionBar.getSelectedTab();
		// The tab position indexes periodTypeNames directly, which relies on the tabs being added
		// in that order.
		int periodIdx = selectedTab != null ? selectedTab.getPosition() : -1;
		return periodIdx != -1 ? periodTypeNames[periodIdx] : null;
	}

	private void selectPeriod(String periodTypeName) {
		// Unknown names match nothing and leave the pager unchanged.
		for (int i = 0;  i < periodTypeNames.length;  ++i)
			if (periodTypeNames[i].equals(periodTypeName)) {
				viewPager.setCurrentItem(i);
				break;
			}
	}

	/**
	 * Safe to call when no dialog was shown; dismissal errors are swallowed.
	 */
	final void dismissProgress() {
		if (progressDialog != null) {
			try { progressDialog.dismiss(); }
			catch(Exception e) { }
		}
	}

	/** Starts another activity during which auto-refresh keeps running. */
	private void startActivityAndPause(Intent intent_) {
		// Marks that onStop should keep auto-refresh and tells the next screen whether it is
		// running.
		autoRefreshing = true;
		intent_.putExtra("isAutoRefreshing", autoRefresher.isRunning());
		startActivity(intent_);
	}
		
	private void startActivityAndResume(Intent intent_) {
		// onStop will then stop auto-refresh as usual.
		autoRefreshing = false;
		startActivity(intent_);
	}

	// --- Async steps ----------------------------------------------------------------------

    private class AsyncBackupTask extends AsyncTask<File, Void, OperationResult> {
		/**
		 * Writes the backup behind an indeterminate progress dialog and then shows the result
		 * message.
		 */
		@Override protected void onPreExecute() {
			progressDialog = 
				ProgressDialog.show(
					UsageReportsActivity.this, UsageReportsActivity.this.getText(R.string.spinWait), 
					UsageReportsActivity.this.getText(R.string.waitFileWritten), true); 
		}
		@Override protected OperationResult doInBackground(File... params) {
			// Only the first file is written.
			return backupManager.writeBackup(params[0]);
		}
		@Override protected void onPostExecute(OperationResult result) {
			dismissProgress();
			Util2.showAlertDialog(UsageReportsActivity.this, result.message);
		}
    }
    
    /**
     * Reports a set or reset to Analytics with a category from the title id and "MOBILE",
     * "ROAMING" or "WIFI" from the type.
     */
    public final void trackCounterChange(int counterGroupTitle, NetworkType usageType, boolean set) {
		String cat;
		switch (counterGroupTitle) {
			case R.string.setMonthCtrTitle: cat = "Set Month Counter"; break;
			case R.string.setQuotaCtrTitle: cat = "Set Plan Counter"; break;
			case R.string.setTodayCtrTitle: cat = "Set Today Counter"; break;
			case R.string.setWeekCtrTitle: cat = "Set Week Counter"; break;
			// An unknown title id gives a null category.
			default: cat = null;
		}
		String category = null;
		switch(usageType) {
			// LOCAL is reported as "MOBILE"; the other types use their enum names.
			case LOCAL: category = "MOBILE"; break;
			case ROAMING: category = NetworkType.ROAMING.name(); break;
			case WIFI: category = NetworkType.WIFI.name(); break;
		}
		
		Analytics.track(this, cat, category, set ? "Set" : "Reset");
    }
    
    /**
     * Sends a counter action to the service and waits for its completion broadcast off the main
     * thread.
     */
    private class SetUsageTask extends AsyncTask<Void, Void, Void> {
    	String action;
    	long rx, tx;
    	int doneMsg;
    	/**
    	 * Starts true; only a reply carrying "ok" false changes it, and then the failure toast is
    	 * shown.
    	 */
    	boolean ok = true;
        public SetUsageTask(String action_, long rx_, long tx_, int doneMsg_) {
        	action = action_;
        	rx = rx_;
        	tx = tx_;
        	doneMsg = doneMsg_;
		}
    	
		@Override protected void onPreExecute() {
			progressDialog = 
				ProgressDialog.show(
					UsageReportsActivity.this, UsageReportsActivity.this.getText(R.string.spinWait), 
					UsageReportsActivity.this.getText(R.string.pleaseWait), true); 
		}
		@Override protected Void doInBackground(Void... params) {
			// The service sets the counters and answers with ACTION_SET_CTRS_COMPLETED
			final ConditionVariable completed = new ConditionVariable(false);
			// The reply is received with an action-only filter and opens the condition variable.
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override public void onReceive(Context context_, Intent intent_) {
					ok = intent_.getBooleanExtra("ok", true);
					completed.open();
				}
			};
			// Registered before sending, so a reply that comes quickly is not missed.
			registerReceiver(receiver, new IntentFilter("net.cyronor.android.g3watchdogpro.ACTION_SET_CTRS_COMPLETED"));
			// Values go in bytes as "rxValue" and "txValue".
			sendBroadcast(new Intent(action).putExtra("rxValue", rx).putExtra("txValue", tx));
			// Waits at most refreshIntervalMillis, 30000 ms by default, then continues whether or
			// not a reply came.
			completed.block(refreshIntervalMillis);
			// Unregistered in all paths, since doInBackground has no early return.
			unregisterReceiver(receiver);
			return null;
		}

		/**
		 * The progress dialog is dismissed before the result toast.
		 */
		@Override protected void onPostExecute(Void unused_) {
			dismissProgress();
			if (ok)
				Util2.showToastDialog(UsageReportsActivity.this, doneMsg, 2000);
			else
				Util2.showToastDialog(UsageReportsActivity.this, "Unable to assign usage counters", 2000);
		}
    }
    
    /**
     * Restores one backup file behind a progress dialog, then redraws the tabs and the menu.
     */
    private class AsyncRestoreTask extends AsyncTask<Void, Void, OperationResult> {
    	private final File file;
    	private final Calendar backupDate;

    	AsyncRestoreTask(File file_, Calendar backupDate_) {
    		file = file_;
    		backupDate = backupDate_;
    	}

		@Override protected void onPreExecute() {
			progressDialog = ProgressDialog.show(UsageReportsActivity.this, UsageReportsActivity.this.getText(R.string.spinWait), 
				UsageReportsActivity.this.getText(R.string.waitDbRestored), true); 
		}
		@Override protected OperationResult doInBackground(Void... params) {
			// Under the service lock the engine reloads the restored data before the service
			// handles the settings broadcast that the restore sends
			synchronized (NetMonitorService.getMonitorLock()) {
				// Holding the service's monitor lock keeps the restore and the reload in one
				// block.
				OperationResult result = backupManager.restoreFromFile(file, backupDate);
				// The service reloads its state from the restored database
				if (result.success) {
					// Runs only after a successful restore, so a failed restore leaves the monitor
					// state untouched.
					NetworkMonitor2.requireInstance().reloadState();
					sendBroadcast(new Intent("net.cyronor.android.g3watchdogpro.ACTION_DATABASE_RESTORED"));
				}
				return result;
			}
		}
		/**
		 * Tabs and menu are refreshed whatever the result, then the result message is shown.
		 */
		@Override protected void onPostExecute(OperationResult result) {
			dismissProgress();
			refreshAllPeriods();
			invalidateOptionsMenu();
			Util2.showAlertDialog(UsageReportsActivity.this, result.message); 
		}
    }
    
    /**
     * Runs the history fixer in the background and shows a fixed completion message.
     */
    private class AsyncRepairTask extends AsyncTask<Void, Void, Void> {
		@Override protected void onPreExecute() {
			progressDialog = ProgressDialog.show(UsageReportsActivity.this, UsageReportsActivity.this.getText(R.string.spinWait), 
				UsageReportsActivity.this.getText(R.string.waitDbRepaired), true); 
		}
		@Override protected Void doInBackground(Void... params) {
			// Billing rules are created from the activity's last rawUsage, which is null until
			// data has arrived.
			DbHistoryFixer.getInstance(RawUsageDaoImpl.getInstance(UsageReportsActivity.this, settings),
					BillingRules.create(UsageReportsActivity.this, settings, rawUsage),
					WifiUsageDaoDbImpl.getInstance(UsageReportsActivity.this, settings))
				.fix(UsageReportsActivity.this, backupManager, null, 0);
			return null;
		}
		@Override protected void onPostExecute(Void notUsed_) {
			dismissProgress();
			Util2.showAlertDialog(UsageReportsActivity.this, getString(R.string.dbRepaired)); 
		}
    }

	/** Asks the service for its pending data off the UI thread. */
	private class RefreshTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Runs requestRefresh on a background thread; the data itself arrives through the
		 * receiver.
		 */
		@Override protected Boolean doInBackground(Void... params) {
			requestRefresh();
			return Boolean.TRUE;
		}
    }

	// ------------------------------------------------------------------------
	// Tab fragments
	// ========================================================================


	public static class PeriodFragment extends Fragment {
		/**
		 * One tab's fragment: finds its controller by the tag in its arguments, builds the view in
		 * onCreateView, saves the sub-section masks in onPause and detaches the view in
		 * onDestroyView.
		 */
		private String periodTag_;
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The "tag" argument is set in onCreate of the activity; a fragment without arguments
			// would throw here.
			periodTag_ = getArguments().getString("tag"); 
			super.onCreate(savedInstanceState);
		}

		/** Saves the sub-sections visibility of the period. */
		@Override
		public void onPause() {
			// Each type's toggle mask is saved for the period in one transaction; types reporting
			// -1 keep their stored value.
			UsageReportsActivity context = (UsageReportsActivity) getActivity();
			UsageReportViewController pCctlr = context.reportsByPeriodTag.get(periodTag_);
			Period period = pCctlr.getPeriod();
			
			context.settings.settingsStore.beginTransaction();
			try {
				int flags;
				// Flags come from the controller's current toggle buttons, so user changes survive
				// restarts.
				flags = pCctlr.getToggleFlags(NetworkType.LOCAL);
				if (flags != -1)
					context.settings.setReportLocalSubsectionsVisibility(period, flags);
				
				flags = pCctlr.getToggleFlags(NetworkType.ROAMING);
				if (flags != -1)
					context.settings.setReportRoamingSubsectionsVisibility(period, flags);
				
				flags = pCctlr.getToggleFlags(NetworkType.WIFI);
				if (flags != -1)
					context.settings.setReportWifiSubsectionsVisibility(period, flags);
				
				// On failure the transaction is ended without commit and a LoggedException is
				// thrown, as in the activity's onPause.
				context.settings.settingsStore.commitTransaction();
			} catch(Exception e) {
				context.settings.settingsStore.endTransaction();
				throw new LoggedException(e, LCAT, "saveSubsectionsVisibilityForPeriodCtlr: Failed to save UI state");
			}
			
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, 
				ViewGroup container, Bundle savedInstanceState) {
			// Attaches the new view to the controller before refreshing, since refreshPeriodView
			// skips controllers without a root view.
			UsageReportsActivity context = (UsageReportsActivity) getActivity();
			UsageReportViewController pCtlr = context.reportsByPeriodTag.get(periodTag_);
			
			View fragmentView = inflater.inflate(R.layout.report_period_fragment, container, false);
			// This link is what lets section clicks and refreshes reach this tab.
			pCtlr.rootView = (ViewGroup) fragmentView;
			
			// Fills the view at once from the last data intent and the shared flags.
			context.refreshPeriodView(pCtlr);
			return fragmentView;
		}

		@Override
		public void onDestroyView() {
			// Clearing the link makes refreshes and section toggles skip this tab until its view
			// is created again.
			UsageReportsActivity context = (UsageReportsActivity) getActivity();
			UsageReportViewController pCtlr = context.reportsByPeriodTag.get(periodTag_);
			pCtlr.rootView = null;
			
			super.onDestroyView();
		}
		
	}
	
}
