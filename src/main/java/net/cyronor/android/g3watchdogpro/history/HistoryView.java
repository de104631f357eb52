/*
 * Shows usage history for one period in one of two ways: a coloured numeric table with an averages
 * row, or a stacked bar chart. On each call, render fetches entries from the HistoryProvider and
 * then redraws according to the current DisplayMode in state. The render methods switch views and
 * update state as they go. Header clicks go through bindSortClickListener to SortToggleTask, which
 * changes sortColumn and sortOrder, saves them, and calls render again into the stored container.
 * The sort column and order are loaded per period from the settings store in the public
 * constructor.
 */
package net.cyronor.android.g3watchdogpro.history;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.chart.StackedBarChartBuilder;
import net.cyronor.android.g3watchdogpro.history.HistoryProvider.HistoryColumn;
import net.cyronor.android.g3watchdogpro.history.HistoryProvider.HistoryEntry;
import net.cyronor.android.g3watchdogpro.history.HistoryProvider.SortOrder;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.Usage.IntKind;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;
import net.cyronor.android.g3watchdogpro.util.Util2;

import org.achartengine.a_2;

/**
 * Usage history view, shown either as a numeric table or as a chart.
 */
public class HistoryView {
	//
	private static final Map<HistoryColumn, Integer> headerIds = 
		new HashMap<HistoryColumn, Integer>();
	static {
		// Maps each sortable column to the id of its header view. NONE has no entry.
		headerIds.put(HistoryColumn.DATE, R.id.historyStartDateHdr);
		headerIds.put(HistoryColumn.RX, R.id.historyRxHdr);
		headerIds.put(HistoryColumn.TX, R.id.historyTxHdr);
		headerIds.put(HistoryColumn.TOTAL, R.id.historyTotalHdr);
	}

	//
	protected SherlockFragmentActivity activity; 
	protected SettingsManager settings;
	protected HistoryProvider historyProvider;
	/**
	 * sourceMode decides which provider method render calls, and 0 means it has not been read yet
	 * (see getSourceMode). maxRows limits both the rows requested and the chart bars.
	 */
	protected int sourceMode, index, maxRows;
	protected Period period;
	protected NetworkType network;
	protected HistoryColumn sortColumn;
	/**
	 * Holds SortOrder.ASCENDING or SortOrder.DESCENDING; SortToggleTask changes it directly.
	 */
	protected int sortOrder;

	/**
	 * Last layout given to render or setContainer; SortToggleTask renders into it again after a
	 * sort change.
	 */
	ViewGroup container; 
	
	// Used to reset sort indicator when sort column or order changes
	private TextView sortHeader;
	
	// Entries
	private List<HistoryEntry> entries;
	
	// Display mode, see DisplayMode 
	int state;

	//
	public static final class DisplayMode {
		/**
		 * CHART_HINT_HIDDEN is the chart with the preamble layout hidden; the render methods store
		 * these values in state.
		 */
		public static final int NONE = 1;
		public static final int NUMERIC = 2;
		public static final int CHART = 3;
		public static final int CHART_HINT_HIDDEN = 4;
		private static final int[] VALUES = {NONE, NUMERIC, CHART, CHART_HINT_HIDDEN};

		public static int[] values() { return VALUES.clone(); }

		// No need to define instances of this class
		protected DisplayMode() {}
	}
	
	// Chart to display history when state == CHART
	private a_2 chart;
	
	// Colors
	private int defaultValueColor;
	private int minValueColor;
	private int maxValueColor;
	private int labelColor;
	private int evenRowColor;
	private int oddRowColor;
	private int selectedRowColor;
	private int averageRowColor;
	private int dividerColor;
	private int averageLabelColor;
	private int averageColor1, averageColor2, averageColor3;
	
	//
	private Drawable sortAscIcon, sortDescIcon;
	private Animation toggleSortAnimation, fadeInAnimation, fadeOutAnimation;

	/**
	 * Stores the view state and loads theme colours, sort icons and animations once, so every
	 * render reuses them. The activity and settings must be non-null, because they are
	 * dereferenced right away.
	 */
	private HistoryView(
		SherlockFragmentActivity inActivity,
		SettingsManager inSettings,
		HistoryProvider inHistoryProvider,
		Period inPeriod,
		int inIndex,
		int inMaxRows,
		int inSourceMode,
		NetworkType inNetwork,
		HistoryColumn inSortColumn,
		int inSortOrder,
		int inState)
	{
		//
		assert inActivity != null;
		activity = inActivity;
		assert inSettings != null;
		settings = inSettings;
		historyProvider = inHistoryProvider;
		period = inPeriod;
		index = inIndex;
		maxRows = inMaxRows;
		sourceMode = inSourceMode;
		network = inNetwork;
		sortColumn = inSortColumn;
		sortOrder = inSortOrder;
		container = null;
		sortHeader = null;
		entries = null;
		state = inState;
		chart = null;
		
		// Extract attributes
		Resources res = activity.getResources();
		TypedArray a = activity.getTheme().
			obtainStyledAttributes(R.styleable.History);
		// Colours are read by index from the History styleable, and 0 is the fallback when an
		// attribute is unset.
		defaultValueColor = a.getColor(8, 0);
		minValueColor = a.getColor(9, 0);
		maxValueColor = a.getColor(10, 0);
		labelColor = a.getColor(7, 0);
		evenRowColor = a.getColor(4, 0);
		oddRowColor = a.getColor(5, 0);
		selectedRowColor = a.getColor(6, 0);
		averageRowColor = a.getColor(11, 0);
		dividerColor = a.getColor(12, 0);
		averageLabelColor = a.getColor(13, 0);
		averageColor1 = a.getColor(14, 0);
		averageColor2 = a.getColor(15, 0);
		averageColor3 = a.getColor(16, 0);
		// Hands the TypedArray back to the system; it must come after all the getColor reads.
		a.recycle();		
		
		// Retrieve sort icons
		sortAscIcon = res.getDrawable(R.drawable.sort_asc);
		sortDescIcon = res.getDrawable(R.drawable.sort_desc);
		
		// Load animations
		toggleSortAnimation = AnimationUtils.loadAnimation(activity, R.anim.history_toggle_sort_order);
		fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
	}

	public HistoryView(
		SherlockFragmentActivity inActivity,
		SettingsManager inSettings,
		HistoryProvider inHistoryProvider,
		Period inPeriod,
		int inIndex,
		int inState,
		int inMaxRows) 
	{
		// Sort column and sort order are stored per period under keys built by appending the
		// period. The order is stored as sortOrder minus 1, so a stored 1 maps back through
		// SortOrder.values()[1] to DESCENDING (2).
		this(
			inActivity,
			inSettings, 
			inHistoryProvider, 
			inPeriod,
			inIndex,
			inMaxRows,
			inSettings.getHistoryCountingMode(),
			inSettings.getHistoryUsageType(),
			HistoryColumn.values()[inSettings.settingsStore.get(
				inSettings.imsi,
				"historyOrderOn" + inPeriod,
				SettingsManager.defaultHistoryRange)],
			SortOrder.values()[inSettings.settingsStore.get(
				inSettings.imsi,
				"historyOrdering" + inPeriod,
				SettingsManager.defaultHistoryRangeIndex)],
			inState);
	}
	
	/**
	 * The layout must contain the header for the current sortColumn.
	 */
	public final void showSortIndicator(View view) {
		TextView header = (TextView)view.findViewById(headerIds.get(sortColumn));
		setSortIndicator(header);
	}
	
	/**
	 * Clears the icon from the header marked before, marks the new one, and remembers it so the
	 * next call can clear it. sortOrder must already hold the new value.
	 */
	void setSortIndicator(TextView header) {
		// Remove previous indicator b/c sort column changed
		if (sortHeader != null) 
			sortHeader.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		
		// Set order indicator for new column
		Drawable icon = (sortOrder == SortOrder.ASCENDING ? sortAscIcon: sortDescIcon);
		header.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

		sortHeader = header;
	}
	
	/**
	 * A new container drops the chart reference, so a later render in CHART_HINT_HIDDEN mode
	 * builds a fresh chart instead of keeping the old one.
	 */
	public final void setContainer(ViewGroup inContainer) {
		if ((container != inContainer)) {
			container = inContainer;

			// Remove any previous chart
			chart = null;
		}
	}
	
	/**
	 * Updates the field and saves the mode to settings in one step.
	 */
	public final void setSourceMode(int inMode) {
		sourceMode = inMode;
		settings.setHistoryCountingMode(inMode);
	}
	
	/**
	 * A value of 0 means unset, so the mode is loaded from settings on first use.
	 */
	public final int getSourceMode() {
		if (sourceMode == 0)
			sourceMode = settings.getHistoryCountingMode();
		
		return sourceMode;
	}

	public final void setNetwork(NetworkType inNetwork) {
		network = inNetwork;
	}
	
	/**
	 * Loaded from settings when it is null, just like getSourceMode.
	 */
	public final NetworkType getNetwork() {
		if (network == null)
			network = settings.getHistoryUsageType();
		
		return network;
	}
	
	public final Period getPeriod() {
		return period;
	}
	
	//
	public final void bindSortClickListener(TextView header, 
		net.cyronor.android.g3watchdogpro.history.HistoryProvider.HistoryColumn field) 
	{
		//
		OnClickListener ocl = new OnClickListener() {
			@Override 
			public synchronized void onClick(View view) {
				// Add both click feedback and animation on header click
				view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				// The sort task starts 60 ms after the click, on a Handler made on the calling
				// thread. It receives the view and the column; SortToggleTask reads the column at
				// index 1.
				view.startAnimation(toggleSortAnimation);
				(new Handler()).postDelayed(new Runnable() {
					public void run() {
						(new SortToggleTask(HistoryView.this, view)).
							execute(view, field);
					}
				}, 60);
			}
		};
		
		// Finally setup listeners
		header.setOnClickListener(ocl);
	}
	
	/**
	 * Entries are fetched again on every call, so the sort and source changes take effect. The
	 * fetch happens even in NONE mode.
	 */
	public final void render(ViewGroup inContainer) {
		container = inContainer;
		HistoryProvider provider = historyProvider;
		assert provider != null;
		// IntKind.ONE selects getHistory; any other source mode selects getBilledHistory.
		if (sourceMode == IntKind.ONE)
			entries = provider.getHistory(sortColumn, network, sortOrder, maxRows);
		else
			entries = provider.getBilledHistory(sortColumn, network, sortOrder, maxRows);
		
		// Re-render according to the current display mode
		switch (state) {
		case DisplayMode.NUMERIC:
			renderNumericTable(inContainer);
			break;
		case DisplayMode.CHART:
			renderChart(inContainer);
			break;
		// renderChart sets state to CHART and renderPreamble then sets CHART_HINT_HIDDEN. An
		// existing chart is kept, not rebuilt from the new entries.
		case DisplayMode.CHART_HINT_HIDDEN:
			if (chart == null)
				renderChart(inContainer);
			renderPreamble(inContainer);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fills tlHistory with one row per entry and tlAverages with a divider and an average row,
	 * then shows the numeric layout. Minima and averages skip the period in progress, whose entry
	 * label equals the start date of the current period.
	 */
	private void renderNumericTable(final ViewGroup container)
	{
		assert entries != null;
		
		// Retrieve layout
		LinearLayout numericLayout = (LinearLayout)
			container.findViewById(R.id.numericLayout);

		// Render summary
		TableLayout tlHistory = (TableLayout)container.findViewById(R.id.tlHistory);
		tlHistory.removeAllViews();
		long minRx, minTx, minTotal, maxRx, maxTx, maxTotal;
		// These starting values are replaced by the first real value, since byte counts are not
		// negative. If no entry is counted, the minima stay at Long.MAX_VALUE and no cell gets the
		// min colour.
		minRx = minTx = minTotal = Long.MAX_VALUE;
		maxRx = maxTx = maxTotal = -1L;
		long sumRx, sumTx;
		sumRx = sumTx = 0L;
		int counted = 0;
		int rowIndex = 0;
		int size = entries.size();
		// With no entries the history table is left empty, while the averages, the visibility and
		// state stay unchanged.
		if (size > 0) {
			// Compute label of the period in progress; its entry is
			// left out of minima and averages
			String refDate;
			// The period in progress is only singled out when there is more than one entry.
			if (size > 1) {
				TimeZone netTz = settings.getTimeZoneForUsageNow(network);
				Calendar firstFullPeriodCal;
				switch (period) {
				case PLAN:
					firstFullPeriodCal = (network == NetworkType.ROAMING) ?
						settings.getRoamingStartCalendar() : settings.getQuotaStartCalendar();
					break;
				case DAY:
					firstFullPeriodCal = Util2.truncateToDay(netTz);
					break;
				case WEEK:
					firstFullPeriodCal = Util2.getStartOfWeek(netTz);
					break;
				case MONTH:
					firstFullPeriodCal = Util2.getStartOfMonth(netTz);
					break;
				default:
					firstFullPeriodCal = null;
				}
				// Formatted in the network's current time zone, so it can be compared with entry
				// labels below.
				refDate = UsageHistory.formatDate(firstFullPeriodCal.getTimeInMillis(), 
					settings.getTimeZoneForUsageNow(network));
			} else {
				// A single entry is always counted unless its label is empty.
				refDate = "";
			}
			
			// Compute minima, maxima and sums
			for(HistoryEntry entry: entries) {
				long rx, tx, total;
				// Any network type other than LOCAL or ROAMING reads the plan counters.
				switch (network) {
				case LOCAL:
					rx = entry.localRxBytes;
					tx = entry.localTxBytes;
					break;
				case ROAMING:
					rx = entry.roamingRxBytes;
					tx = entry.roamingTxBytes;
					break;
				default:
					rx = entry.planRxBytes;
					tx = entry.planTxBytes;
				}
				// Maxima include the period in progress, but minima do not.
				maxRx = (rx > maxRx ? rx: maxRx);
				maxTx = (tx > maxTx ? tx : maxTx);
				total = rx + tx;
				maxTotal = (total > maxTotal ? total : maxTotal);
				
				// Values of the period in progress are not used for
				// minima or averages
				if (!entry.label.equals(refDate)) {
					counted++;
					sumRx += rx;
					minRx = (rx < minRx ? rx : minRx);
					sumTx += tx;
					minTx = (tx < minTx ? tx : minTx);
					minTotal = (total < minTotal ? total: minTotal);
				}
			}
			// When counted is 1, the sum already equals that single value, and when counted is 0
			// the sums stay at 0. Integer division truncates, so 803 over 4 periods shows 200.
			if (counted > 1) {
				// The sums cover the counted entries. For example, 5 entries with rx sum 800 over the
				// 4 past periods gives an average of 200.
				sumRx /= counted;
				sumTx /= counted;
			}
			
			for(HistoryEntry entry: entries) {
				// Paint odd rows
				int rowColor = oddRowColor;
				// rowIndex starts at 0, so the first row gets the even colour.
				if (rowIndex++ % 2 == 0) 
					rowColor = evenRowColor;
				
				// Row of the period in progress is highlighted
				long rx, tx, total;
				boolean hasRefDate = entry.label.equals(refDate);
				if (hasRefDate) 
					rowColor = selectedRowColor;
				
				switch (network) {
				case LOCAL:
					rx = entry.localRxBytes;
					tx = entry.localTxBytes;
					break;
				case ROAMING:
					rx = entry.roamingRxBytes;
					tx = entry.roamingTxBytes;
					break;
				default:
					rx = entry.planRxBytes;
					tx = entry.planTxBytes;
				}
				total = rx + tx;
				
				// Show min and max with a different color
				int valueColorRx = defaultValueColor; 
				// Min is tested before max, so a value equal to both shows the min colour. For
				// example, with rx values 400 (in progress), 100 and 300, the rows are coloured
				// max, min and default.
				if (rx == minRx)
					valueColorRx = minValueColor;
				else if (rx == maxRx)
					valueColorRx = maxValueColor;
				int valueColorTx = defaultValueColor;
				if (tx == minTx)
					valueColorTx = minValueColor;
				else if (tx == maxTx)
					valueColorTx = maxValueColor;
				int valueColorTotal = defaultValueColor;
				if (total == minTotal)
					valueColorTotal = minValueColor;
				else if (total == maxTotal)
					valueColorTotal = maxValueColor;

				// Build a new row and add it to the table
				int rowLabelColor = labelColor;
				// The label of the in-progress row is drawn in black on its highlighted row.
				if (hasRefDate) rowLabelColor = Color.BLACK;

				// Finally add new row
				TableRow row = buildRow(entry.label, rx, tx, valueColorRx, valueColorTx,
					valueColorTotal, rowColor, rowLabelColor);
				tlHistory.addView(row);
			}
			
			// Render average
			// Manually add a new row and separate
			TableLayout tlAverages = (TableLayout)container.findViewById(R.id.tlAverages);
			// The averages table is rebuilt from scratch each time, just like the history table.
			tlAverages.removeAllViews();
			View divider = new View(activity);
			divider.setBackgroundColor(dividerColor);
			// The divider is a plain view, full width and 2 pixels high.
			tlAverages.addView(divider, new LayoutParams(
				LayoutParams.FILL_PARENT, 2));
			TableRow row = buildRow(
				activity.getString(R.string.average),
				sumRx, sumTx,
				averageColor1, averageColor2, averageColor3, 
				averageRowColor, averageLabelColor);
			tlAverages.addView(row);
			
			// Hide chart 
			LinearLayout chartLayout = (LinearLayout)container.findViewById(R.id.chartLayout);
			// Fades only when the chart is visible, which means only when switching from chart
			// mode.
			if (chartLayout != null && 
				(chartLayout.getVisibility() == LinearLayout.VISIBLE)) {
				crossFade(chartLayout, numericLayout);
				chartLayout.setVisibility(LinearLayout.GONE);
			}
			
			// Show numeric table
			numericLayout.setVisibility(LinearLayout.VISIBLE);
			state = DisplayMode.NUMERIC;
		}
	}
	
	/**
	 * Only starts the animations; callers set visibility themselves.
	 */
	private void crossFade(View from, View to) {
		//
		from.startAnimation(fadeOutAnimation);
		to.startAnimation(fadeInAnimation);
	}
	
	/**
	 * Replaces any existing chart with a new one built from the current entries and shows it in
	 * chartLayout. It also installs the first click handler, which hides the preamble.
	 */
	private void renderChart(final ViewGroup container) 
	{
		assert entries != null;
		
		//
		LinearLayout chartLayout = (LinearLayout)
			container.findViewById(R.id.chartLayout);
		// Removing the old chart first stops charts from piling up in chartLayout when render is
		// called again.
		if (chart != null) {
			chartLayout.removeView(chart);
			chart = null;
		}

		//
		StackedBarChartBuilder b = new StackedBarChartBuilder();
		// Limits the bars to maxRows even when the provider returns more entries.
		int length = Math.min(entries.size(), maxRows);
		TimeZone netTz = settings.getTimeZoneForUsageNow(network);
		chart = b.buildChart(activity, entries, period, network, length, netTz);
		chart.setClickable(true);
		chartLayout.addView(chart, new LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		//
		chart.setOnClickListener(new OnClickListener() {
			// The first click hides the preamble and turns off the enlarge hint. renderPreamble
			// swaps in a new click handler, so the next click does something else.
			public void onClick(View cv) {
				renderPreamble(container);
				
				//
				settings.setHistoryShowClickToEnlargeHint(false);
			}
		});

		// Hide numeric table
		View numericLayout = container.findViewById(R.id.numericLayout);		
		// Fades only when coming from the visible numeric table.
		if (numericLayout != null && 
			(numericLayout.getVisibility() == LinearLayout.VISIBLE)) {
			crossFade(numericLayout, chartLayout);
			numericLayout.setVisibility(LinearLayout.GONE);
		}
		
		// Show chart
		chartLayout.setVisibility(LinearLayout.VISIBLE);
		state = DisplayMode.CHART;

		//
		if (settings.settingsStore.get(
			settings.imsi, 
			"historyShowClickToEnlargeHint", true)) 
		{
			// The hint toast appears at most until it is shown once or the chart is clicked,
			// because both paths clear the setting.
			Toast.makeText(
				activity,
				R.string.historyShowClickToEnlargeHint_1, 
				Toast.LENGTH_SHORT).show();
			settings.setHistoryShowClickToEnlargeHint(false);
		}
	}
	
	/**
	 * Hides the preamble and makes the next chart click show it again and rebuild the chart. The
	 * rebuilt chart carries the hide handler again, so clicks switch between the two layouts. A
	 * chart must already exist.
	 */
	private void renderPreamble(final ViewGroup container) {
		//
		assert entries != null;
		assert chart != null;
		
		//
		final LinearLayout preamble = (LinearLayout)
			container.findViewById(R.id.preamble);
		preamble.setVisibility(LinearLayout.GONE);

		//
		chart.setOnClickListener(new OnClickListener() {
			public void onClick(View cv) {
				preamble.setVisibility(LinearLayout.VISIBLE);
				renderChart(container);
			}
		});
		state = DisplayMode.CHART_HINT_HIDDEN;
	}
	
	/**
	 * Builds a table row with a monospace label and right-aligned, formatted rx, tx and total
	 * cells, each in its own colour.
	 */
	private TableRow buildRow(String rowHdr, long rx, long tx, 
		int rxColor, int txColor, int totalColor, int bgColor, int labelColor) 
	{
	
		// Create a new row to be added and build it  
		TableRow row = new TableRow(this.activity);
		row.setBackgroundColor(bgColor);
		// Provide 1 px separation by adding default margin all around
		MarginLayoutParams layoutParams = new MarginLayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(1, 1, 1, 1);
		row.setLayoutParams(layoutParams);
		row.setLayoutParams(new LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// Label for first column goes first
		TextView v = new TextView(this.activity);
		v.setBackgroundColor(Color.BLACK);
		v.setTypeface(Typeface.MONOSPACE);
		v.setTextColor(labelColor);
		v.setText(rowHdr);
		row.addView(v);

		// Next values for rx, tx and total
		v = new TextView(this.activity);
		v.setBackgroundColor(Color.BLACK);
		v.setGravity(Gravity.RIGHT);
		v.setPadding(0, 0, 2, 0);
		v.setTypeface(Typeface.MONOSPACE);
		// Value cells use a fixed 13 dip text size, while the label cell keeps the default size.
		v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
		v.setText(Util2.formatFileSize(rx));
		v.setTextColor(rxColor);
		row.addView(v);

		v = new TextView(this.activity);
		v.setBackgroundColor(Color.BLACK);
		v.setGravity(Gravity.RIGHT);
		v.setPadding(0, 0, 2, 0);
		v.setTypeface(Typeface.MONOSPACE);
		v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
		v.setText(Util2.formatFileSize(tx));
		v.setTextColor(txColor);
		row.addView(v);

		v = new TextView(this.activity);
		v.setBackgroundColor(Color.BLACK);
		v.setGravity(Gravity.RIGHT);
		v.setPadding(0, 0, 2, 0);
		v.setTypeface(Typeface.MONOSPACE);
		v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
		// The total cell is derived here from rx plus tx, so callers pass only the two counters.
		v.setText(Util2.formatFileSize(rx + tx));
		v.setTextColor(totalColor);
		row.addView(v);
		
		//
		return row;
	}
}
