/*
 * Shows usage history in four swipeable action-bar tabs (plan, day, week, month), each backed by
 * one HistoryView kept in periods and found by tag in periodsByTag. onCreate restores per-period
 * display modes and the starting tab, builds the histories and views, then registers a
 * PeriodFragment per tab. Each fragment looks up its HistoryView by tag, attaches its inflated
 * layout and calls setupHistoryView, which wires the spinners and sort headers and renders.
 * Network type and counting mode are shared by all periods through settings, while the display
 * mode belongs to each period and is switched from the options menu.
 */
package net.cyronor.android.g3watchdogpro.history;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Hashtable;
import java.util.Map;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.util.AutoRefresher;
import net.cyronor.android.g3watchdogpro.util.PatchedSpinner;
import net.cyronor.android.g3watchdogpro.util.TabBuilder;
import net.cyronor.android.g3watchdogpro.util.TabPagerAdapter;
import net.cyronor.android.g3watchdogpro.util.ThemeManager;
import net.cyronor.android.g3watchdogpro.util.Util2;

public class HistoriesActivity extends SherlockFragmentActivity {
    private static final String TAG = "3gwp.HistoriesActivity";

    private static final String initialTabTagKey = "initialTabTag";
    private static final String displayModeKey = "displayMode";
    private static final String autoRefreshingKey = "isAutoRefreshing";
    /**
     * Index-aligned with tabTitles, tabIcons and the periods array built in onCreate; a tab's
     * position in the pager is its index here, which getCurrentTabTag relies on.
     */
    private static final String[] tabTags = {
        Usage.Period.PLAN.name(),
        Usage.Period.DAY.name(),
        Usage.Period.WEEK.name(),
        Usage.Period.MONTH.name() };
	private static final int[] tabTitles = {
	    R.string.plan,
        R.string.day,
	    R.string.week,
	    R.string.month };
	/**
	 * An entry of 0 means the tab gets no icon; every entry is 0, so all tabs are text only.
	 */
	private static final int[] tabIcons = {
	    0,
	    0,
	    0,
	    0 };

	public static final int defaultMode = HistoryView.DisplayMode.NUMERIC;

	private HistoryView[] periods;
	private Map<String, HistoryView> periodsByTag;
	private SettingsManager settings;
	private ActionBar actionBar;
	private ViewPager pager;
	private TabPagerAdapter tabHelper;
	/**
	 * Set when the view-type menu item is chosen, then read and cleared in onPrepareOptionsMenu,
	 * which does the actual switch.
	 */
	private boolean viewTypeToggled;
	private AutoRefresher autoRefresher;
	/**
	 * Comes from saved state or launch extras and decides whether onStart and onStop start and
	 * stop the shared AutoRefresher.
	 */
	private boolean autoRefreshing;

	// Activity overrides

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save active tab tag if it was found.
		outState.putString(initialTabTagKey, getCurrentTabTag());

		// Save per period display mode
		for (int i = 0; i < periods.length; i++) {
			HistoryView period = periods[i];
			Usage.Period rawPeriod = period.getPeriod();
			String key = displayModeKey(rawPeriod);
			// The stored value is an index into HistoryView.DisplayMode.values(), one less than
			// the state; loadDisplayMode turns it back through that array.
			int mode = period.state - 1; // FIXME hack!
			outState.putInt(key, mode);
		}

		// Save auto-refresh state
		outState.putBoolean(autoRefreshingKey, autoRefreshing);

		super.onSaveInstanceState(outState);
	}

	private static String displayModeKey(Usage.Period period) {
		// Builds one key per period, e.g. "displayModeWEEK", so the four modes are stored side by
		// side in one Bundle.
		return displayModeKey + period.name();
	}

	private static int loadDisplayMode(Bundle savedInstanceState, Usage.Period period) {
		String key = displayModeKey(period);
		// With no stored value the index defaults to defaultMode - 1, which is mapped back through
		// values() like a saved value.
		int i = savedInstanceState.getInt(key, defaultMode - 1); // FIXME hack!
		return HistoryView.DisplayMode.values()[i];
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeManager.applyTheme(this);

		periodsByTag = new Hashtable<String, HistoryView>();
        setContentView(R.layout.view_pager);
        pager = (ViewPager)findViewById(R.id.pager);

		// Without saved state, fall back to the launching intent's extras
		Intent intent = getIntent();
		// Because the same keys are read from the extras, a launching intent can preselect the
		// tab, the display modes and auto-refresh.
		if (savedInstanceState == null) {
			if (intent != null) {
				savedInstanceState = intent.getExtras();
			} else {
				savedInstanceState = null;
			}
		}

		String initialTabTag;
		int asPlanMode;
		int asDayMode;
		int asWeekMode;
		int asMonthMode;
		if (savedInstanceState != null) {
			initialTabTag = savedInstanceState.getString(initialTabTagKey);
			asPlanMode = loadDisplayMode(savedInstanceState, Usage.Period.PLAN);
			asDayMode = loadDisplayMode(savedInstanceState, Usage.Period.DAY);
			asWeekMode = loadDisplayMode(savedInstanceState, Usage.Period.WEEK);
			asMonthMode = loadDisplayMode(savedInstanceState, Usage.Period.MONTH);
			autoRefreshing = savedInstanceState.getBoolean(autoRefreshingKey, false);
		} else {
	        autoRefreshing = false;
	        asPlanMode = asDayMode = asWeekMode = asMonthMode = defaultMode;
	        initialTabTag = null;
		}

		// Get settings manager and static resources
		settings = SettingsManager.getInstance(this);
		// With no tag from state or extras, the per-IMSI tab written in onPause is used,
		// defaulting to the plan period.
		if (initialTabTag == null) {
			initialTabTag = settings.settingsStore.get(settings.imsi, "historyCurrentTabTag",
					SettingsManager.planPeriodName);
		}
		Resources res = this.getResources();
		autoRefresher = AutoRefresher.getInstance(this);

        // Create histories
		PlanHistory planHistory = new PlanHistory(this, settings);
		final DayHistory dayHistory = new DayHistory(this);
		final WeeklyHistory weeklyHistory = new WeeklyHistory(this);
		final MonthHistory monthHistory = new MonthHistory(this);
		// Order must match tabTags: the loop below pairs periods[i] with tabTags[i], and tags are
		// how fragments find their view.
		periods = new HistoryView[] {
		    new HistoryView(this, settings, planHistory, Usage.Period.PLAN, R.string.quotaHistoryIntro, asPlanMode, 24),
		    new HistoryView(this, settings, dayHistory, Usage.Period.DAY, R.string.dayHistoryIntro, asDayMode, 31),
		    new HistoryView(this, settings, weeklyHistory, Usage.Period.WEEK, R.string.weekHistoryIntro, asWeekMode, 54),
		    new HistoryView(this, settings, monthHistory, Usage.Period.MONTH, R.string.monthHistoryIntro, asMonthMode, 12) };

        // Create tabs
		actionBar = this.getSupportActionBar();
		TabBuilder tabBuilder = TabBuilder.create(this, R.string.usageHistory);
		tabHelper = new TabPagerAdapter(this, actionBar, pager);
        // periodsByTag is filled here, before the pager can create fragments, because
        // PeriodFragment.onCreateView looks up its view through it.
        for (int i = 0; i < periods.length; i++) {
            String periodTag = tabTags[i];
            HistoryView period = periods[i];
            periodsByTag.put(periodTag, period);

            String title = getString(tabTitles[i]);
            Drawable icon;
            int iconId = tabIcons[i];
            if (iconId != 0) {
                icon = res.getDrawable(iconId);
            } else {
                icon = null;
            }

            Bundle args = new Bundle();
            // The fragment reads this "tag" argument in its own onCreate to find its HistoryView
            // again, even after being recreated.
            args.putString("tag", periodTag);
            ActionBar.Tab tab = tabBuilder.newTab(title, icon);
            tabHelper.addTab(tab, PeriodFragment.class, args);
        }

        // Restore current tab
        if (!initialTabTag.equals(tabTags[0])) {
            selectTab(initialTabTag);
        }
	}
	
	/**
	 * Linear search over tabTags; a tag that matches none, including null, leaves the current page
	 * unchanged.
	 */
	private void selectTab(String tag) {
	    for (int i = 0; i < tabTags.length; i++) {
	        if (tabTags[i].equals(tag)) {
                pager.setCurrentItem(i);
	            break;
	        }
	    }
	}

	@Override
	protected void onStart() {
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "onStart() called");
		if (autoRefreshing)
			autoRefresher.start();
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stored per IMSI so that the next launch without saved state opens on this tab (see
		// onCreate).
		settings.settingsStore.put(settings.imsi, "historyCurrentTabTag", getCurrentTabTag());
	}

	@Override
	protected void onStop() {
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "onStop() called");
		if (autoRefreshing)
			autoRefresher.stop();
		super.onStop();
	}

	/**
	 * Maps the selected tab's position to its tag, giving null when no tab is selected, for
	 * example while the action bar has no tabs yet.
	 */
	private String getCurrentTabTag() {
		int tabIndex = -1;
		ActionBar.Tab selTab = actionBar.getSelectedTab();
		if (selTab != null) {
			tabIndex = selTab.getPosition();
		}
		return (tabIndex != -1) ? tabTags[tabIndex] : null;
	}

	private HistoryView getCurrentPeriod() {
		String currentTabLabel = getCurrentTabTag();
		return currentTabLabel != null ?
		    periodsByTag.get(currentTabLabel) : null;
	}

	/**
	 * Called from PeriodFragment.onCreateView and again for every period whose network or counting
	 * mode a spinner changes; a period whose view is detached (container null) is skipped.
	 */
	public final void setupHistoryView(final HistoryView historyView) {
	    ViewGroup content = historyView.container;
	    if (content != null) {
            // Ensure sort indicator is set to correct column
            historyView.showSortIndicator(content);

            // Set introduction text
            TextView introTv = (TextView)content.findViewById(R.id.intro);
            if (!Util2.isQvgaScreen(this)) 
                introTv.setText(Util2.formatHtml(this, historyView.index, historyView.maxRows));
            else
                introTv.setVisibility(View.GONE);

            // Prepare spinner to let user select date source (3G or WiFi)
            historyView.network = settings.getHistoryUsageType();
            PatchedSpinner spinner = (PatchedSpinner)content.findViewById(R.id.spUsageType);
            ArrayAdapter<CharSequence> usageTypeAdapter = ArrayAdapter.createFromResource(this,
                        R.array.usageType, android.R.layout.simple_spinner_item);
            usageTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(usageTypeAdapter);
            spinner.setTraceId(String.format("%s_usageType spinner", historyView.period));
            // Position i maps to Usage.NetworkType.values()[i], so the usageType array resource
            // must list entries in enum order.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long idx) {
                    Usage.NetworkType selectedUsageType = Usage.NetworkType.values()[position];
                    // A selection equal to this view's current network does nothing, such as the
                    // one made by setSelectedItem just below, which keeps the rebuild from calling
                    // itself again.
                    if (selectedUsageType != historyView.network) {
                        settings.settingsStore.put(settings.imsi, "historyUsageType", selectedUsageType.ordinal());
                        for (HistoryView period : periods) {
                            if (selectedUsageType != period.getNetwork()) {
                                period.setNetwork(selectedUsageType);
                                // Rebuilding one period also recreates its spinners, whose
                                // listeners then see an equal value and stop.
                                setupHistoryView(period);
                            }
                        }
                    }
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            spinner.setSelectedItem(historyView.network.ordinal());

            // Prepare spinner to let user select source counting mode
            // (diff from counters or record absolute counter values)
            historyView.sourceMode = settings.getHistoryCountingMode();
            PatchedSpinner countingModeSpinner = (PatchedSpinner)content.findViewById(R.id.spCountingMode);
            ArrayAdapter<CharSequence> countingModeAdapter = ArrayAdapter.createFromResource(this,
                        R.array.countingMode, android.R.layout.simple_spinner_item);
            countingModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countingModeSpinner.setAdapter(countingModeAdapter);
            countingModeSpinner.setTraceId(String.format("%s_countingMode spinner", historyView.period));
            countingModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long idx) {
                    // Position i maps to Usage.IntKind.getValues()[i], while the initial selection
                    // below is sourceMode - 1.
                    int selectedKind = Usage.IntKind.getValues()[position];
                    if (selectedKind != historyView.sourceMode) {
                        // Unlike the network spinner, the choice is saved through SettingsManager,
                        // then pushed to each period that differs.
                        settings.setHistoryCountingMode(selectedKind);
                        for (HistoryView period: periods) {
                            if (selectedKind != period.getSourceMode()) {
                                period.setSourceMode(selectedKind);
                                setupHistoryView(period);
                            }
                        }
                    } 
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            countingModeSpinner.setSelectedItem(historyView.sourceMode - 1) /*hack*/;

            // Render history UI and bind sort headers
            historyView.render(content);
            TextView dateHdr = (TextView)content.findViewById(R.id.historyStartDateHdr);
            // Each column header is tied to one HistoryColumn so that tapping it sorts by that
            // column.
            historyView.bindSortClickListener(dateHdr, HistoryProvider.HistoryColumn.DATE);
            TextView rxHdr = (TextView)content.findViewById(R.id.historyRxHdr);
            historyView.bindSortClickListener(rxHdr, HistoryProvider.HistoryColumn.RX);
            TextView txHdr = (TextView)content.findViewById(R.id.historyTxHdr);
            historyView.bindSortClickListener(txHdr, HistoryProvider.HistoryColumn.TX);
            TextView totalHdr = (TextView)content.findViewById(R.id.historyTotalHdr);
            historyView.bindSortClickListener(totalHdr, HistoryProvider.HistoryColumn.TOTAL);
	    }
	}

    /**
     * Fragment used to handle UI for a specific period ({@link Usage.Period}).
     */
    public static class PeriodFragment extends Fragment {

        /**
         * Key into the activity's periodsByTag, taken from the arguments set when the tab was
         * added.
         */
        private String tag;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            Bundle args = getArguments();
            tag = args.getString("tag");
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The inflated layout becomes the HistoryView's container; setupHistoryView then fills
            // it and binds its controls.
            View fragmentView = inflater.inflate(R.layout.history_period_fragment, container, false);
            HistoriesActivity activity = (HistoriesActivity)getActivity();
            HistoryView period = getPeriod();
            period.setContainer((ViewGroup)fragmentView);
            activity.setupHistoryView(period);
            return fragmentView;
        }

        @Override
        public void onDestroyView() {
            HistoryView period = getPeriod();
            // Clearing the container makes setupHistoryView and onPrepareOptionsMenu skip
            // rendering into a view that no longer exists.
            period.setContainer(null);
            super.onDestroyView();
        }

        private HistoryView getPeriod() {
            HistoriesActivity activity = (HistoriesActivity)getActivity();
            // Null when the fragment is not attached to an activity, since the views live in the
            // activity, not in the fragment.
            HistoryView period = activity == null ? null :
                activity.periodsByTag.get(tag);
            return period;
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater mi = new MenuInflater(this);
	    // Inflates the menu that holds the view-type toggle and the CSV export items handled
	    // below.
	    mi.inflate(R.menu.histories_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Apply UI changes if required
		HistoryView suppliedHistory = getCurrentPeriod();
		int stateToApply = suppliedHistory.state;
		// The flip happens only after a menu click; e.g. state NUMERIC with the flag set becomes
		// CHART, and the flag is cleared so later menu refreshes keep it.
		if (viewTypeToggled) {
			if (stateToApply == HistoryView.DisplayMode.NUMERIC) {
			    stateToApply = HistoryView.DisplayMode.CHART;
			} else {
			    stateToApply = HistoryView.DisplayMode.NUMERIC;
			}
			viewTypeToggled = false;
		}

		// Update menu
		String mainMenuTitle = getString(
			stateToApply == HistoryView.DisplayMode.NUMERIC ? R.string.historyChartView : R.string.historyListView);
        MenuItem item = menu.findItem(R.id.viewType);
        item.setTitle(mainMenuTitle);
		item.setIcon(stateToApply == HistoryView.DisplayMode.NUMERIC ? R.drawable.chart : R.drawable.holo_dark_4_collections_view_as_list);

		// Apply state at last
		if (stateToApply != suppliedHistory.state) {
			suppliedHistory.state = stateToApply;
		    ViewGroup container = suppliedHistory.container;
		    if (container != null) {
		        suppliedHistory.render(container); // rerender history with selected state
		    }
		}

		item = menu.findItem(R.id.exportAsCsv);
		item.setVisible(
		    SimCardHelper2.getImsi(this) != 0); // no export when no SIM card

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
		case R.id.viewType:
			// Only the flag is set here; invalidateOptionsMenu leads to onPrepareOptionsMenu,
			// where the display mode actually changes.
			viewTypeToggled = true;
			invalidateOptionsMenu();
			return true;
		case R.id.exportAsCsv:
			// Invalidates the provider of the period on the selected tab.
			getCurrentPeriod().historyProvider.invalidate();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
