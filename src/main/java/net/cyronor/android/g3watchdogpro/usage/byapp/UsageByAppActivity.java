package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.compat.PlatformCompat;
import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.settings.DisplayMode;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.settings.SortOrder;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;
import net.cyronor.android.g3watchdogpro.util.AppUtils;
import net.cyronor.android.g3watchdogpro.util.AutoRefresher;
import net.cyronor.android.g3watchdogpro.util.PatchedSpinner;
import net.cyronor.android.g3watchdogpro.util.TabBuilder;
import net.cyronor.android.g3watchdogpro.util.TabPagerAdapter;
import net.cyronor.android.g3watchdogpro.util.ThemeManager;

/**
 * A tabbed activity for displaying, per period, the mobile data usage per application.
 */
public class UsageByAppActivity extends SherlockFragmentActivity {

	/**
	 * Log.isLoggable rejects tags longer than 23 characters on older platforms, so this tag must
	 * stay within that length.
	 */
	private static final String TAG = "3gwp.UsageByAppActivty";

	// Bundle keys
	private static final String IS_AUTOREFRESH = "isAutoRefreshing";
	private static final String USAGE_TYPE = "usageType";
	private static final String DISPLAY_MODE = "displayMode";
	private static final String PERIOD_TYPE = "periodType";
	private static final String ORDER_BY = "orderBy";

	// Argument bundle's tag
	public static final String TAB_TAG_NAME = "tag";

	// Order of tabs
	static final String[] tabTags = { Period.PLAN.name(), Period.DAY.name(), Period.WEEK.name(),
			Period.MONTH.name() };
	private static final int[] tabTitleIds = {R.string.plan, R.string.day, R.string.week, R.string.month };
	private static final int[] tabIconIds = {0, 0, 0, 0 };

	// Initialization parameters
	private static final Period defaultPeriod = Period.PLAN; // default period
	private static final NetworkType defaultUsageType = NetworkType.LOCAL;

	/**
	 * Computed once when the class loads.
	 */
	private static final boolean debugBuild = PlatformCompat.canKillBackgroundProcesses();

	/**
	 * Shared by all instances. It is filled only after a successful lookup, so a failed lookup is
	 * retried next time.
	 */
	private static Drawable gsfIconCache = null;

	// Client states
	private ActionBar actionBar;
	private ViewPager pager;
	private TabPagerAdapter tabHelper;
	private NetworkMonitor2 usageTracker;
	private BroadcastReceiver dataChangeReceiver; // receives the usage data change notifications
	AppUsageManager usageLoader;
	ExcludedAppsManager appUsageHelper;
	BackgroundAppMonitor backgroundDataHelper;
	private AutoRefresher autoRefresher;
	private boolean autoRefreshing; // true if background auto-refreshing active
	private boolean refreshPending;

	// Value for the current view / period
	NetworkType usageType;
	SortOrder sortOrder;
	boolean hideZeroUsage;
	DisplayMode displayMode;

	static Map pageViews;

	// Color table, loaded at startup.
	int colorTotal;
	int colorTransmitted;
	int colorChange;
	int colorReceived;
	int colorDelta;

	// Misc toys
	SettingsManager settings;
	AlertDialog dialog;

	private AdapterView.OnItemClickListener itemClickListener = new AppItemClickListener(this);

	static DisplayMode[] displayModes = { DisplayMode.TOTAL, DisplayMode.RECEIVED_AND_SENT, DisplayMode.DELTA_AND_TOTAL,
		DisplayMode.CHANGE_CTR_AND_TOTAL };

	/*
	 * ============================= =========== ACCESSORS ============ =============================
	 */
	static Drawable getAppIcon(UsageByAppActivity activity, AppUsage appUsage) {
		return activity.loadAppIcon(appUsage);
	}

	/**
	 * Sets up the page view registered for the given tab tag: usage type spinner, header and list.
	 */
	static void setupPeriodView(UsageByAppActivity activity, String tagName) {
		// Nothing is set up if no view has been registered for this tag yet.
		ViewGroup group = (ViewGroup) pageViews.get(tagName);
		if (group != null) {
			Period period = Period.valueOf(tagName);
			PatchedSpinner spinner = (PatchedSpinner) group.findViewById(R.id.spUsageType);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.usageType,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setTraceId(String.format("%s_usageType spinner", period));
			spinner.setOnItemSelectedListener(new UsageTypeSelectedListener(activity));
			// The spinner position is the NetworkType ordinal, so R.array.usageType must list the
			// types in enum order.
			spinner.setSelectedItem(activity.usageType.ordinal());
			// false keeps the current sort order while the page is first being set up.
			activity.applyDisplayMode(period, activity.displayMode, false);
			if (activity.settings.isUsageByAppFirstUse()) {
				// The flag is cleared before the task starts, so the first-use task runs at most
				// once.
				activity.settings.clearUsageByAppFirstUse();
				activity.runOnUiThread(new FirstUseTask(activity));
			}
			((RelativeLayout) group.findViewById(R.id.rlHeader)).setOnClickListener(new PeriodCycleListener(activity));
			activity.updateGroup(period, activity.sortOrder, activity.hideZeroUsage);
		}
	}

	static void changeSortOrder(UsageByAppActivity activity, SortOrder newSortOrder) {
		activity.setSortOrder(newSortOrder);
	}

	static void refreshGroup(UsageByAppActivity activity, Period period, SortOrder selectedSortOrder,
			boolean hideAppsWithZeroData) {
		activity.updateGroup(period, selectedSortOrder, hideAppsWithZeroData);
	}

	static void refreshList(UsageByAppActivity activity, Period period, RawUsage rawUsage, WifiUsage wifiUsage) {
		activity.populateList(period, rawUsage, wifiUsage);
	}

	/**
	 * Checks whether the uid is not one of the special tethering or media server items.
	 */
	static boolean isPackageUid(int uid) {
		boolean isPackage;
		// -100, the unidentified usage item, is not listed here, so it counts as a package.
		switch (uid) {
		case -110: // Wifi tethering
		case -105: // USB tethering
		case 1013: // Media server
			isPackage = false;
			break;

		default:
			isPackage = true;
			break;
		}
		return isPackage;
	}

	/**
	 * Checks whether the application can be launched: not a special item and a launch intent exists.
	 */
	static boolean canLaunch(UsageByAppActivity activity, int uid, String packageName) {
		boolean launchable = false;
		switch (uid) {
		case -110: // Wifi tethering
		case -105: // USB tethering
		case 1013: // Media server
			break;

		default:
			// Launchable only when the package manager provides a launch intent.
			if (activity.getLaunchIntent(packageName) != null) {
				launchable = true;
			}
			break;
		}
		return launchable;
	}

	static void changeDisplayMode(UsageByAppActivity activity, Period period, DisplayMode newDisplayMode) {
		activity.applyDisplayMode(period, newDisplayMode, true);
	}

	static boolean isUidSelectable(int uid) {
		return isSelectableUid(uid);
	}

	/**
	 * Opens the system details screen of the given application.
	 */
	static void showAppDetails(UsageByAppActivity activity, String packageName) {
		Intent intent;
		// API 9 added the application details settings action. Older platforms need the settings
		// app's InstalledAppDetails activity with the "pkg" extra.
		if (PlatformCompat.getSdkVersion() >= 9) {
			Uri uri = Uri.parse(String.format("package:%s", packageName));
			intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
		} else {
			intent = new Intent();
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails").putExtra("pkg",
					packageName);
		}
		try {
			activity.startActivity(intent);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Displays a dialog describing the unidentified usage item.
	 */
	static void showUfoDescription(UsageByAppActivity activity) {
		View layout = activity.getLayoutInflater().inflate(R.layout.ufo_desc_dialog,
				(ViewGroup) activity.findViewById(R.id.root));
		((TextView) layout.findViewById(R.id.ubaUfoDesc)).setText(AppUtils.formatHtml(activity, R.string.ubaUfoDesc));
		((TextView) layout.findViewById(R.id.ubaUfoDesc2)).setText(AppUtils.formatHtml(activity, R.string.ubaUfoDesc2));
		new AlertDialog.Builder(activity).setIcon(R.drawable.info).setView(layout).setTitle(R.string.appName)
				.setPositiveButton(R.string.ok, null).create().show();
	}

	static void refreshQuietly(UsageByAppActivity activity) {
		activity.refreshNow(false);
	}

	/*
	 * ============================= =========== ACTIVITY LIFECYCLE ============ =============================
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Enums are saved by ordinal and restored with values()[ordinal], so reordering SortOrder,
		// DisplayMode, NetworkType or Period shifts every saved value. The same keys are also read
		// from launch intent extras.
		outState.putInt(PERIOD_TYPE, getSelectedPeriod().ordinal());
		outState.putInt(USAGE_TYPE, usageType.ordinal());
		outState.putInt(DISPLAY_MODE, displayMode.ordinal());
		outState.putInt(ORDER_BY, sortOrder.ordinal());
		outState.putBoolean(IS_AUTOREFRESH, autoRefreshing);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onCreate called");
		}

		ThemeManager.applyTheme(this);
		setContentView(R.layout.view_pager);

		pager = (ViewPager) findViewById(R.id.pager);

		// === Handle initialization from bundle ===
		Intent intent = getIntent();
		// Saved state wins over the launching intent's extras. Both are read with the same keys,
		// so a caller can preselect a period, usage type, display mode, sort order or
		// auto-refresh.
		Bundle extras = savedInstanceState == null ? (intent != null ? intent.getExtras() : null) : savedInstanceState;

		settings = SettingsManager.getInstance(this);
		sortOrder = settings.getUsageByAppSortOrder();
		displayMode = settings.getUsageByAppDisplayMode();
		refreshPending = false;

		Period selectedPeriod;
		if (extras != null) {
			// Restore saved state from bundle
			selectedPeriod = Period.values()[extras.getInt(PERIOD_TYPE, defaultPeriod.ordinal())];
			if (extras.containsKey(ORDER_BY)) {
				sortOrder = SortOrder.values()[extras.getInt(ORDER_BY)];
			}
			if (extras.containsKey(DISPLAY_MODE)) {
				displayMode = DisplayMode.values()[extras.getInt(DISPLAY_MODE)];
			}
			usageType = NetworkType.values()[extras.getInt(USAGE_TYPE, defaultUsageType.ordinal())];
			autoRefreshing = extras.getBoolean(IS_AUTOREFRESH, false);
		} else {
			// No args. Fallback to default states
			selectedPeriod = defaultPeriod;
			usageType = defaultUsageType;
			autoRefreshing = false;
		}

		// Load color table.
		TypedArray colorList = getTheme().obtainStyledAttributes(R.styleable.UsageByApp);
		// The indices follow the order of the R.styleable.UsageByApp array, not the order of
		// the fields: received is 6 and change is 8. A missing attribute yields 0.
		colorTotal = colorList.getColor(4, 0);
		colorTransmitted = colorList.getColor(5, 0);
		colorReceived = colorList.getColor(6, 0);
		colorDelta = colorList.getColor(7, 0);
		colorChange = colorList.getColor(8, 0);
		// The TypedArray must be recycled once the colors are copied out. It must not be used
		// afterwards.
		colorList.recycle();

		hideZeroUsage = settings.isUsageByAppHideZeroUsage();
		usageTracker = NetworkMonitor2.getInstance(this);
		usageLoader = AppUsageManager.getInstance(this, settings);
		appUsageHelper = LocalExcludedApps.getInstance(this, usageLoader);
		backgroundDataHelper = BackgroundAppMonitor.getInstance(this, usageLoader);
		autoRefresher = AutoRefresher.getInstance(this);
		dialog = null;

		// ==== Tabs initialization ====
		actionBar = getSupportActionBar();

		// Helper used for creating the tabs
		TabBuilder actionBarHelper = TabBuilder.create(this,
		R.string.ubaShowUsageByApp);

		tabHelper = new TabPagerAdapter(this, actionBar, pager);
		// The map is static and replaced on every onCreate. Entries are keyed by tab tag. Until a
		// page registers its view, lookups return null and the view-updating methods do nothing.
		pageViews = new Hashtable();

		// Constructs and register the tabs
		Resources resources = getResources();
		for (int i = 0; i < tabTags.length; i++) {
			String tagName = tabTags[i];
			String title = getString(tabTitleIds[i]);
			// A zero id means the tab has no icon.
			Drawable icon = tabIconIds[i] != 0 ? resources.getDrawable(tabIconIds[i]) : null;
			Bundle periodParms = new Bundle();
			periodParms.putString(TAB_TAG_NAME, tagName);

			ActionBar.Tab tab = actionBarHelper.newTab(title, icon);
			tabHelper.addTab(tab, PeriodFragment.class, periodParms);
		}

		// Restores selected page from previous instance
		String selectedTagName = selectedPeriod.name();
		// The pager starts on item 0, which is the plan tab, so only other periods need an
		// explicit selection.
		if (!selectedTagName.equals(tabTags[0]))
			selectTab(selectedTagName);

		// Register the usage data change receiver
		dataChangeReceiver = new NetDataReceiver(this);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(dataChangeReceiver, new IntentFilter("net.cyronor.android.g3watchdogpro.ACTION_NET_DATA_CHANGED"));
	}

	@Override
	protected void onStart() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onStart() called");
		}
		// Auto-refresh runs only while the activity is visible. On stop, a refresh is scheduled
		// instead.
		if (autoRefreshing) {
			autoRefresher.start();
		}

		super.onStart();
	}

	@Override
	protected void onStop() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onStop() called");
		}
		if (autoRefreshing) {
			autoRefresher.scheduleRefresh();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onDestroy() called");
		}

		super.onDestroy();
		dismissDialog();
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so this
		// must match the registration in onCreate.
		unregisterReceiver(dataChangeReceiver);
	}

	/*
	 * ============================= =========== UTILITIES ============ =============================
	 */
	private static ViewGroup getPeriodGroup(Period period) {
		return (ViewGroup) pageViews.get(period.name());
	}

	final Period getSelectedPeriod() {
		Period[] periods = Period.values();
		ActionBar.Tab selTab = actionBar.getSelectedTab();
		// The tab position is used directly as an index into Period.values(), so the order of
		// tabTags must stay the same as the declaration order of Period.
		return periods[selTab != null ? selTab.getPosition() : -1];
	}

	// selectedTabName: same as tab tags
	private void selectTab(String selectedTabName) {
		for (int i = 0; i < tabTags.length; i++) {
			if (tabTags[i].equals(selectedTabName)) {
				pager.setCurrentItem(i);
				break;
			}
		}
	}

	/**
	 * Applies the display mode to the period's view, optionally switching to the sort order recommended for that mode.
	 * The view is then populated using current usage records.
	 */
	private void applyDisplayMode(Period period, DisplayMode newDisplayMode, boolean applyRecommendedSortOrder) {

		updateHeaderLabels(period, newDisplayMode);

		if (applyRecommendedSortOrder) {
			SortOrder sortOrder = this.sortOrder;
			switch (newDisplayMode) {
			case TOTAL:
			case RECEIVED_AND_SENT:
				// The plain modes keep a usage or name order and only leave the delta and
				// change-counter orders, which have no matching column there.
				if (this.sortOrder == SortOrder.BY_CHANGE_CTR_DESC
						|| this.sortOrder == SortOrder.BY_DELTA_USAGE_DESC) {
					sortOrder = SortOrder.BY_USAGE_DESC;
				}
				break;

			case DELTA_AND_TOTAL:
				sortOrder = SortOrder.BY_DELTA_USAGE_DESC;
				break;

			case CHANGE_CTR_AND_TOTAL:
				sortOrder = SortOrder.BY_CHANGE_CTR_DESC;
				break;

			default:
				break;
			}
			// setSortOrder persists the order and shows a toast, so it runs only on an actual
			// change.
			if (sortOrder != this.sortOrder) {
				setSortOrder(sortOrder);
			}
		}
		populateList(period, usageTracker.currentMobileUsage, usageTracker.currentWifiUsage);
	}

	/**
	 * Updates header labels depending on the given display mode
	 */
	final void updateHeaderLabels(Period period, DisplayMode displayMode) {
		ViewGroup group = getPeriodGroup(period);

		if (group != null) {
			TextView tvSince = (TextView) group.findViewById(R.id.hdrSince);
			boolean showSince = false;
			// -1 marks "no label". Only label2 may remain -1, which gives a blank first column;
			// every handled mode sets label1.
			int label1Resource = -1;
			int label2Resource = -1;

			switch (displayMode) {
			case TOTAL:
				label1Resource = R.string.total;
				break;

			case RECEIVED_AND_SENT:
				label1Resource = R.string.transmitted;
				label2Resource = R.string.received;
				break;

			case DELTA_AND_TOTAL:
			case CHANGE_CTR_AND_TOTAL:
				String sinceString = "";
				int sinceResourceId;

				if (displayMode == DisplayMode.CHANGE_CTR_AND_TOTAL) {
					sinceResourceId = R.string.since;
					sinceString = AppUtils.formatFullDate(usageLoader.getStartCalendar(usageType));
				} else {
					sinceResourceId = R.string.sinceLastRefresh;
					long duration = usageTracker.lastUpdateInterval;
					// With no recorded update duration, the "since last refresh" text is formatted
					// with an empty string.
					if (duration > 0) {
						sinceString = AppUtils.humanizeDurationMsShort(this, duration);
					}
				}

				tvSince.setText(getString(sinceResourceId, sinceString));
				showSince = true;
				label1Resource = R.string.total;
				label2Resource = R.string.change;

				break;

			default:
				// Any display mode added later must be handled above, or building the header
				// throws.
				throw new AppException(TAG, String.format("Unhandled usage by app display mode (%s)", displayMode));
			}

			// just update labels
			TextView labelCol1 = (TextView) group.findViewById(R.id.hdrLabel1);
			TextView labelCol2 = (TextView) group.findViewById(R.id.hdrLabel2);
			// The column roles are swapped: column 2 gets the primary label and column 1 the
			// secondary one. For RECEIVED_AND_SENT, column 1 reads "received" and column 2
			// "transmitted". For TOTAL, column 1 is blank.
			labelCol1.setText(label2Resource != -1 ? getText(label2Resource) : "");
			labelCol2.setText(getText(label1Resource));
			tvSince.setVisibility(showSince ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Handles sort order change.
	 * 
	 * @param newSortOrder The new sort order to set.
	 */
	private void setSortOrder(SortOrder newSortOrder) {
		if (newSortOrder != sortOrder) {
			SettingsManager settings = this.settings;
			sortOrder = newSortOrder;
			settings.setUsageByAppSortOrder(newSortOrder);

			int orderNameId;
			switch (newSortOrder) {
			case BY_USAGE_DESC:
				orderNameId = R.string.ubaSortByUsage;
				break;

			case BY_DELTA_USAGE_DESC:
				orderNameId = R.string.ubaSortByDelta;
				break;

			case BY_CHANGE_CTR_DESC:
				orderNameId = R.string.ubaSortByChange;
				break;

			case BY_NAME_ASC:
				orderNameId = R.string.ubaSortByName;
				break;

			default:
				orderNameId = 0;
				break;
			}
			assert orderNameId != 0;
			String message = getString(R.string.ubaSortChanged, getString(orderNameId));
			// The toast lasts 50 ms per character, with at least 1000 ms. For example, a
			// 30-character message shows for 1500 ms.
			AppUtils.showHoloToast(this, message, Math.max(20, message.length()) * 50);
		}
	}

	/**
	 * Toggle the filter on zero usage and display effect (confirm message).
	 */
	private void toggleZeroUsage() {
		hideZeroUsage = !hideZeroUsage;
		settings.setUsageByAppHideZeroUsage(hideZeroUsage);
		refreshAllGroups();
		// Invalidating the menu re-runs onPrepareOptionsMenu, which swaps the zero-usage item's
		// icon and title.
		invalidateOptionsMenu();
		AppUtils
				.showHoloToast(this, hideZeroUsage ? R.string.ubaZeroUsageAppNotListed
						: R.string.ubaZeroUsageAppListed, 2000);
	}

	private void refreshAllGroups() {
		for (Period period : Period.values()) {
			updateGroup(period, sortOrder, hideZeroUsage);
		}
	}

	/**
	 * Force the refresh of the specified tab according to that period.
	 * 
	 * @param period The period of the tab to refresh.
	 * @param selectedSortOrder The sort order to apply.
	 * @param hideAppsWithZeroData True to hide applications without usage.
	 */
	private void updateGroup(Period period, SortOrder selectedSortOrder, boolean hideAppsWithZeroData) {
		// These values replace the activity's current sort and filter state but are not written to
		// settings here.
		sortOrder = selectedSortOrder;
		hideZeroUsage = hideAppsWithZeroData;
		populateList(period, usageTracker.currentMobileUsage, usageTracker.currentWifiUsage);
	}

	/**
	 * Refresh the list of the specified period.
	 * 
	 * @param period The period of the list to refresh.
	 */
	private void populateList(Period period, RawUsage rawUsage, WifiUsage wifiUsage) {
		ViewGroup findFragmentViewById = getPeriodGroup(period);
		if (findFragmentViewById != null) {
			ListView lv = (ListView) findFragmentViewById.findViewById(R.id.lvAppUsage);

			// The list is kept as is when scrolled, unless a refresh was explicitly requested.
			if (lv.getFirstVisiblePosition() > 0 && !refreshPending) {
				// Keep the current list
			} else {
				refreshPending = false;

				List<AppUsage> list = usageLoader.getAppUsages(period, usageType, hideZeroUsage);
				// The result holds received bytes at index 0 and transmitted bytes at index 1.
				long[] collectUsage = usageLoader.collectUsage(period, this.usageType, list, rawUsage, wifiUsage);

				// Update the total text view with byte count
				long received = collectUsage[0];
				long transmitted = collectUsage[1];
				long total = received + transmitted;

				// Sorting happens after the totals are collected; the totals do not depend on the
				// order.
				list = usageLoader.sortAppUsages(list, sortOrder, period, usageType);

				TextView tvTotals = (TextView) findFragmentViewById.findViewById(R.id.tvTotals);

				tvTotals.setText(AppUtils.formatHtml(this, R.string.ubaTotals, //
						AppUtils.humanizeSizeShort(received), // received
						AppUtils.humanizeSizeShort(transmitted), // transmitted
						AppUtils.humanizeSizeShort(total))); // total

				// Configure the list adapter
				lv.setAdapter(new AppUsageAdapter(this, this, list, period, usageType, total));
				lv.setOnItemClickListener(itemClickListener);

				// Associate the click callback to the warning icon.
				ImageView warningIcon = (ImageView) findFragmentViewById.findViewById(R.id.warningIcon);
				warningIcon.setOnClickListener(new RefreshClickListener(this));
			}
		}
	}

	/** Utility method for reducing redundant code */
	final void dismissDialog() {
		// The reference is cleared even when the dialog was already hidden.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	private Drawable loadAppIcon(AppUsage appUsage) {
		Drawable icon = null;

		// 0 means the uid is not a special item, and the package icon is looked up instead.
		int iconResourceId = 0;
		switch (appUsage.uid) {
		case 1013: // Media server
			iconResourceId = R.drawable.mediaserver_icon;
			break;
		case -100: // Unidentified usage
			iconResourceId = R.drawable.ufo_icon;
			break;
		case -105: // USB tethering
			iconResourceId = R.drawable.usb_tethering_icon;
			break;
		case -110: // Wifi tethering
			iconResourceId = R.drawable.wifi_tethering_icon;
			break;
		}

		if (iconResourceId == 0) {
			try {
				if (appUsage.packageName.equals("com.google.android.gsf")) {
					if (gsfIconCache == null) {
						gsfIconCache = getPackageManager().getApplicationIcon(appUsage.packageName);
					}
					icon = gsfIconCache;
				} else {
					icon = getPackageManager().getApplicationIcon(appUsage.packageName);
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(TAG, String.format("Can't get icon for application '%s': %s", appUsage.packageName,
						e.getMessage()));
			}
		} else {
			// Load special application pseudo icon
			icon = getResources().getDrawable(iconResourceId);
		}
		return icon;
	}

	/**
	 * Broadcast an explicit REFRESH_NOW intent.
	 * 
	 * @param displayToast If true, displays a toast after the broadcast.
	 */
	private void refreshNow(boolean displayToast) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Refresh Now requested");
		}

		// Request an immediate refresh of the data
		Intent intent = new Intent("net.cyronor.android.g3watchdogpro.ACTION_REFRESH_NOW");
		// The refreshed data comes back through the ACTION_NET_DATA_CHANGED receiver registered in
		// onCreate.
		sendBroadcast(intent);

		if (displayToast) {
			AppUtils.showHoloToast(this, R.string.refreshing, 500);
		}
	}

	/*
	 * ============================= =========== OPTIONS MENU CALLBACKS ============ =============================
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new MenuInflater(this).inflate(R.menu.usage_by_app_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Update show/hide zero usage entry
		MenuItem item = menu.findItem(R.id.excludeZeroUsage);
		// The icon and title show the action the item will take, which is the opposite of the
		// current state.
		item.setIcon(hideZeroUsage ? R.drawable.show_zero_usage : R.drawable.hide_zero_usage);
		item.setTitle(hideZeroUsage ? R.string.ubaShowAppsWithNoUsage : R.string.ubaHideAppsWithNoUsage);

		// Enable the reset custom change counter entry
		menu.findItem(R.id.resetCustomChangeCounters).setVisible(displayMode == DisplayMode.CHANGE_CTR_AND_TOTAL);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		case R.id.disclaimer:
			showDisclaimer();
			return true;

		case R.id.refresh:
			// Set before broadcasting, so the list rebuilt after the refreshed data arrives is
			// redone even when scrolled.
			refreshPending = true;
			refreshNow(true);
			return true;

		case R.id.sort:
			// Displays the sort order chooser dialog.
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.uba_sort_dialog, (ViewGroup) findViewById(R.id.root));

			RadioGroup rgSortOrder = (RadioGroup) layout.findViewById(R.id.rgSortOrder);

			RadioButton rbSortByUsage = (RadioButton) layout.findViewById(R.id.rbSortByUsage);
			RadioButton rbSortByDelta = (RadioButton) layout.findViewById(R.id.rbSortByDelta);
			RadioButton rbSortByChange = (RadioButton) layout.findViewById(R.id.rbSortByChange);
			RadioButton rbSortByName = (RadioButton) layout.findViewById(R.id.rbSortByName);

			switch (sortOrder) {

			case BY_USAGE_DESC:
				rbSortByUsage.setChecked(true);
				break;

			case BY_DELTA_USAGE_DESC:
				rbSortByDelta.setChecked(true);
				break;

			case BY_CHANGE_CTR_DESC:
				rbSortByChange.setChecked(true);
				break;

			case BY_NAME_ASC:
				rbSortByName.setChecked(true);
				break;

			default:
				break;
			}

			AlertDialog dialog = new AlertDialog.Builder(this) //
					.setView(layout) //
					.setIcon(R.drawable.app_icon) //
					.setTitle(getText(R.string.ubaSortDialogTitle)) //
					.create();
			dialog.show();

			// The listener is attached only after the current order has been checked, so the
			// initial setChecked above does not fire a sort change.
			rgSortOrder.setOnCheckedChangeListener(new SortOrderChangeListener(this, rbSortByUsage, rbSortByDelta,
					rbSortByChange, dialog));
			return true;

		case R.id.excludeZeroUsage:
			toggleZeroUsage();
			return true;

		case R.id.restrictBgDataToWifiAllApps:
			// Display warning before proceeding
			AppUtils.infoDialog(this, String.format("%s\n\n%s", getString(R.string.ubaRestrictAllAppsToWifiWarn),
					getString(R.string.ubaRestrictToWifiWarn2)));

			// Only selectable uids are collected, so when debugBuild is false this list is empty
			// and nothing is restricted.
			List<String> packageToAdd = getBackgroundRestrictedApps();
			backgroundDataHelper.addApps(packageToAdd);	// restrict all listed packages to wifi
			refreshAllGroups();
			return true;

		case R.id.allowBgDataOnMobileAllApps:
			// Reset the list to no restriction
			backgroundDataHelper.clearApps();
			refreshAllGroups();
			return true;

		case R.id.resetCounters:
			new AlertDialog.Builder(this) //
					.setIcon(R.drawable.app_icon) //
					.setMessage(R.string.resetUsageByAppPrompt).setNegativeButton(R.string.cancel, null) //
					.setPositiveButton(R.string.ok, new ResetCountersDialogListener(this)) //
					.create().show();
			return true;

		case R.id.resetCustomChangeCounters:
			new AlertDialog.Builder(this) //
					.setIcon(R.drawable.app_icon) //
					.setMessage(R.string.resetDeltaUsageByAppPrompt) //
					.setNegativeButton(R.string.cancel, null)//
					.setPositiveButton(R.string.ok, new ResetAllCountersDialogListener(this)) //
					.create().show();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** Display a dialog with disclaimer information. */
	final void showDisclaimer() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.usage_by_app_disclaimer_dialog, (ViewGroup) findViewById(R.id.root));
		new AlertDialog.Builder(this).setIcon(R.drawable.attention).setView(layout).setTitle(
				R.string.ubaDisclaimerTitle).setPositiveButton(R.string.ok, null).create().show();
	}

	/**
	 * Collects the package names of all selectable applications having usage records.
	 * 
	 * @return The list of package names.
	 */
	private List getBackgroundRestrictedApps() {
		List list = new ArrayList();
		for (AppUsage au : (List<AppUsage>) usageLoader.getAppsWithUsage()) {
			if (isSelectableUid(au.uid)) {
				list.add(au.packageName);
			}
		}
		return list;
	}

	/**
	 * Checks whether the uid refers to a selectable application, i.e. not a special system item such as media server.
	 * 
	 * @param uid The application's uid.
	 * @return True if the flag is set and the uid belongs to a regular (non-system) application.
	 */
	private static boolean isSelectableUid(int uid) {
		boolean isSelectablePackage = false;

		switch (uid) {
		case -105: // USB tethering
		case -110: // Wifi tethering
		case 1013: // Media server
			break;

		default:
			// Android application uids start at 10000, so system uids and the negative pseudo-uids
			// such as -100 are never selectable. When debugBuild is false, no uid is selectable at
			// all.
			isSelectablePackage = debugBuild && uid >= 10000;
		}
		return isSelectablePackage;
	}

	/**
	 * Tries to launch the application associated to the package name given in arguments.
	 * 
	 * @param packageName The package's name.
	 * @return True if application can be launched, else false.
	 */
	final boolean launchApp(String packageName) {
		boolean ok = false;
		Intent intent = getLaunchIntent(packageName);
		if (intent != null) {
			try {
				// A start failure is swallowed and reported as false.
				startActivity(intent);
				ok = true;
			} catch (Exception ignored) {
			}
		}
		return ok;
	}

	/**
	 * Gets the launch intent for this package.
	 * 
	 * @param packageName The application's package name.
	 * @return An intent that can be used for launching the application.
	 */
	private Intent getLaunchIntent(String packageName) {
		Intent intent;
		try {
			// Returns null for packages without a launcher activity. Lookup exceptions are also
			// mapped to null.
			intent = getPackageManager().getLaunchIntentForPackage(packageName);
		} catch (Exception e) {
			intent = null;
		}
		return intent;
	}
}
