/*
 * Fills a usage report screen from the extras of an Intent that carry precomputed plan, day and
 * per-network usage figures. updateFromIntent unpacks those extras and refreshes three sections in
 * a fixed order: local, then roaming, then Wi-Fi. For each section it calls showTimeZone,
 * populateGraphs and populateDetails where they apply, writes byte counters for the chosen period
 * and refreshes the speed graph. The constructor caches theme icons and a status color. Every
 * update reads the shared settings and the period chosen at construction. All view work is skipped
 * while rootView is null.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.rtt.SpeedGraph;
import net.cyronor.android.g3watchdogpro.rtt.SpeedSamples;
import net.cyronor.android.g3watchdogpro.service.AlertLevel;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.BilledUsage;
import net.cyronor.android.g3watchdogpro.usage.PeriodUsageStatusInfo;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Holds the report period, the settings, the per-network speed samples and the cached theme
 * resources that every update method reads, so one instance renders a single period across all
 * sections.
 */
public class UsageReportViewController {

    /**
     * Each thread gets its own yyyy-MM-dd formatter with a fixed US locale, because
     * SimpleDateFormat keeps mutable parsing state and must not be shared between threads.
     */
    private static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override protected final SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    };

    /**
     * Root of the report layout that holds the llLocal, llRoaming and llWifi sections. While it is
     * null, updateFromIntent and refreshTimeZones do nothing and getToggleFlags returns -1.
     */
    ViewGroup rootView; // main view controller

    /**
     * Used for resources, colors, strings and the Util2 formatting helpers that need a context.
     */
    protected Context context;

    /**
     * Display preferences are read from this object on each update rather than cached: white text,
     * billable-only, roaming visibility, time zones and graph style. A change therefore shows at
     * the next update.
     */
    protected SettingsManager settings;

    /**
     * Selects which counter set each section shows (DAY, WEEK, MONTH or PLAN). Only PLAN and DAY
     * get a usage graph.
     */
    protected Usage.Period period = null;

    /**
     * Speed samples indexed by Usage.NetworkType ordinal. updateSpeedGraph reads the entries for
     * LOCAL, ROAMING and WIFI, so the array needs an element at each of those ordinals.
     */
    protected SpeedSamples speedStats[];

    /**
     * Fill color used by both graph styles in place of the status color whenever the prediction
     * status is UNDETERMINED.
     */
    private int undeterminedColor;

    // Styleable variables
    private Drawable connectedIcon;
    /**
     * Left icon for the connection info line when not connected. It is set to null, so in that
     * state the line shows no icon.
     */
    private Drawable disconnectedIcon;

    /**
     * Stores the collaborators and resolves theme and resource values once, so updates do not look
     * them up again. The assert checks on pContext and pSettings run only when assertions are
     * enabled; pPeriod and pSpeedStats are stored as given.
     */
    public UsageReportViewController(
            Context pContext, SettingsManager pSettings, Usage.Period pPeriod, SpeedSamples[] pSpeedStats) {

        assert pContext != null;
        context = pContext;

        assert pSettings != null;
        settings = pSettings;

        period = pPeriod;
        speedStats = pSpeedStats;

        rootView = null;

        // Get resources in cache
        Resources res = pContext.getResources();

        // The drawable must be read before recycle(), because the TypedArray may not be used after
        // it is recycled.
        TypedArray a = pContext.getTheme().obtainStyledAttributes(R.styleable.UsageReport);

        // Load icons (index 13: connected icon)
        connectedIcon = a.getDrawable(13);
        a.recycle();
        disconnectedIcon = null;

        // Load properties from resources
        undeterminedColor = res.getColor(R.color.statusColorUndetermined);
    }

    /**
     * The local plan variables are reused for roaming, so the roaming branch must overwrite all of
     * them before building its graphs and details. A long or boolean key missing from the extras
     * reads as 0 or false, the Bundle defaults.
     */
    public final void updateFromIntent(Intent intent) {
        if (rootView != null) {
            Bundle extras = intent.getExtras();
            // Get Final Usage Status pre-formatted
            PeriodUsageStatusInfo planUI = new PeriodUsageStatusInfo(extras.getString("planUsageStatusInfo"));
            PeriodUsageStatusInfo dayUI =  new PeriodUsageStatusInfo(extras.getString("dayUsageStatusInfo"));
            CharSequence planDetailedStatus = extras.getCharSequence("planUsageDetailedStatus");
            // The recommended daily usage serves as the DAY graph quota and appears in the detail
            // text. Its delta is shown only in the plan recommendation line. The three plan dates
            // are epoch milliseconds turned into calendars in the graph.
            long recUsagePerDay = extras.getLong("recUsagePerDay");
            long deltaRecUsagePerDay = extras.getLong("deltaRecUsagePerDay");
            long planQuota = extras.getLong("planQuota");
            long planStartDateMs = extras.getLong("planStartDateMs");
            long planEndDateMs = extras.getLong("planEndDateMs");
            long planStartCountingDateMs = extras.getLong("planStartCountingDateMs");

            // Get usage
            RawUsage rawUsage = new RawUsage(extras.getLongArray("mobileRawUsage"));
            // Each usage object is built from a long array taken from the extras. The switches
            // below pick one rx/tx field pair per period from these objects.
            BilledUsage billedUsage = new BilledUsage(extras.getLongArray("mobileBilledUsage"));
            WifiUsage wifiUsage = new WifiUsage(extras.getLongArray("wifiUsage"));

            // Get connection status
            boolean connected = extras.getBoolean("connected");

            // Reused by the billed, measured, roaming and Wi-Fi blocks. Each switch assigns both
            // values for the four periods before they are formatted, and each total row shows rx
            // plus tx.
            long rxUsage = 0, txUsage = 0;
            LinearLayout llContainer;
            // Read once so that all three sections in this pass agree on whether header labels are
            // forced to white.
            final boolean useWhiteText = settings.isUseWhiteText();

            // Update local usage -----------------------------------------------------
            llContainer = (LinearLayout)rootView.findViewById(R.id.llLocal);

            // Local section order: time zone label, then the graph built from plan or day status,
            // then the detail text. Header colors are reset last.
            showTimeZone(llContainer, settings.getPlanTimeZone());
            populateGraphs(llContainer, period, Usage.NetworkType.LOCAL,
                    planUI, dayUI, recUsagePerDay, planStartDateMs, planEndDateMs, planStartCountingDateMs, planQuota);
            populateDetails(llContainer, period,
                    Usage.NetworkType.LOCAL, rawUsage, billedUsage, planQuota, planUI.used.percent,
                    planUI.predicted.usage, planUI.predicted.percent, recUsagePerDay,
                    deltaRecUsagePerDay, dayUI.predicted.usage, planDetailedStatus, connected);
            if (useWhiteText) resetHeaderColors(llContainer);

            // Display billed usage
            switch (period) {
                // Billed counters for the period. For example, with PLAN the rows show rxPlan and
                // txPlan, and the total row shows their sum, formatted by Util2.formatFileSize.
                case DAY:
                    rxUsage = billedUsage.rxDay;
                    txUsage = billedUsage.txDay;
                    break;
                case WEEK:
                    rxUsage = billedUsage.rxWeek;
                    txUsage = billedUsage.txWeek;
                    break;
                case MONTH:
                    rxUsage = billedUsage.rxMonth;
                    txUsage = billedUsage.txMonth;
                    break;
                case PLAN:
                    rxUsage = billedUsage.rxPlan;
                    txUsage = billedUsage.txPlan;
                    break;
                default:
                    break;
            }
            ((TextView)llContainer.findViewById(R.id.billableRxValue)).setText(Util2.formatFileSize(rxUsage));
            ((TextView)llContainer.findViewById(R.id.billableTxValue)).setText(Util2.formatFileSize(txUsage));
            ((TextView)llContainer.findViewById(R.id.billableTotalValue)).setText(Util2.formatFileSize(rxUsage + txUsage));

            // Hide or display raw (measured) usage, depending on the preference
            TableRow mr = (TableRow)llContainer.findViewById(R.id.rowMeasured);
            // With billable-only set, the measured row is hidden and its text fields are not
            // rewritten. Otherwise the raw counters for the same period are written and the row is
            // made visible again, undoing an earlier hide.
            if (settings.isShowBillableOnly()) {
                mr.setVisibility(View.GONE);
            } else {
                switch (period) {
                    case DAY:
                        rxUsage = rawUsage.rxDay;
                        txUsage = rawUsage.txDay;
                        break;
                    case WEEK:
                        rxUsage = rawUsage.rxWeek;
                        txUsage = rawUsage.txWeek;
                        break;
                    case MONTH:
                        rxUsage = rawUsage.rxMonth;
                        txUsage = rawUsage.txMonth;
                        break;
                    case PLAN:
                        rxUsage = rawUsage.rxPlan;
                        txUsage = rawUsage.txPlan;
                        break;
                    default:
                        break;
                }
                ((TextView)llContainer.findViewById(R.id.measuredRxValue)).setText(Util2.formatFileSize(rxUsage));
                ((TextView)llContainer.findViewById(R.id.measuredTxValue)).setText(Util2.formatFileSize(txUsage));
                ((TextView)llContainer.findViewById(R.id.measuredTotalValue)).setText(Util2.formatFileSize(rxUsage + txUsage));
                mr.setVisibility(View.VISIBLE);
            }

            // Update speed graph (common for all usage sections)
            updateSpeedGraph(llContainer, Usage.NetworkType.LOCAL);

            // Handle roaming usage -----------------------------------------------------------------------
            llContainer = (LinearLayout)rootView.findViewById(R.id.llRoaming);
            boolean hideRoamingSection = settings.isHideRoamingSection();
            boolean countRoamingAsLocal = settings.isCountRoamingUsageAsLocal();
            // Roaming is shown only when the section is not hidden and its usage is not counted as
            // local. For example, hide=false with countAsLocal=true gives showRoaming=false.
            boolean showRoaming = !hideRoamingSection && !countRoamingAsLocal;
            // The speed graph update and the visibility call after this block run whether or not
            // the section is shown. findViewById on llContainer returns llRoaming itself, because
            // a view matches its own id.
            if (showRoaming) {
                // Every plan variable that populateGraphs and populateDetails take is replaced
                // with its roaming counterpart, so no local figure reaches the roaming section.
                planUI = new PeriodUsageStatusInfo(extras.getString("planRoamingUsageStatusInfo"));
                dayUI =  new PeriodUsageStatusInfo(extras.getString("dayRoamingUsageStatusInfo"));
                planDetailedStatus = extras.getCharSequence("planRoamingUsageDetailedStatus");
                recUsagePerDay = extras.getLong("recRoamingUsagePerDay");
                deltaRecUsagePerDay = extras.getLong("deltaRecRoamingUsagePerDay");
                planQuota = extras.getLong("planRoamingQuota");
                planStartDateMs = extras.getLong("planRoamingStartDateMs");
                planEndDateMs = extras.getLong("planRoamingEndDateMs");
                planStartCountingDateMs = extras.getLong("planRoamingStartCountingDateMs");
                // The roaming section takes its time zone label from the roaming time zone rather
                // than the plan time zone.
                showTimeZone(llContainer, settings.getRoamingTimeZone());
                populateGraphs(llContainer, period, Usage.NetworkType.ROAMING,
                        planUI, dayUI, recUsagePerDay, planStartDateMs, planEndDateMs, planStartCountingDateMs, planQuota);
                populateDetails(llContainer, period,
                        Usage.NetworkType.ROAMING, rawUsage, billedUsage, planQuota, planUI.used.percent,
                        planUI.predicted.usage, planUI.predicted.percent, recUsagePerDay,
                        deltaRecUsagePerDay, dayUI.predicted.usage, planDetailedStatus, connected);
                if (useWhiteText) resetHeaderColors(llContainer);

                // Display raw (measured) roaming usage
                switch (period) {
                    // Only the measured rows are written for roaming, taken from the roaming
                    // fields of the raw usage for the period. No billed roaming row is set here.
                    case DAY:
                        rxUsage = rawUsage.rxRoamingDay;
                        txUsage = rawUsage.txRoamingDay;
                        break;
                    case WEEK:
                        rxUsage = rawUsage.rxRoamingWeek;
                        txUsage = rawUsage.txRoamingWeek;
                        break;
                    case MONTH:
                        rxUsage = rawUsage.rxRoamingMonth;
                        txUsage = rawUsage.txRoamingMonth;
                        break;
                    case PLAN:
                        rxUsage = rawUsage.rxRoamingPlan;
                        txUsage = rawUsage.txRoamingPlan;
                        break;
                    default:
                        break;
                }
                ((TextView)llContainer.findViewById(R.id.measuredRxValue)).setText(Util2.formatFileSize(rxUsage));
                ((TextView)llContainer.findViewById(R.id.measuredTxValue)).setText(Util2.formatFileSize(txUsage));
                ((TextView)llContainer.findViewById(R.id.measuredTotalValue)).setText(Util2.formatFileSize(rxUsage + txUsage));
            } // section may be shown

            // Update speed graph (common for all usage sections)
            updateSpeedGraph(llContainer, Usage.NetworkType.ROAMING);

            // Update roaming section visibility
            ((LinearLayout)llContainer.findViewById(R.id.llRoaming)).setVisibility(
                    showRoaming ? View.VISIBLE : View.GONE);

            // Populate Wi-Fi usage -----------------------------------------------------------------------
            llContainer = (LinearLayout)rootView.findViewById(R.id.llWifi);
            // The Wi-Fi section uses the plan time zone and has no graph or detail text. Only the
            // measured counters for the period and the speed graph are updated.
            showTimeZone(llContainer, settings.getPlanTimeZone());
            if (useWhiteText) resetHeaderColors(llContainer);

            // Display Wi-Fi usage
            switch (period) {
                case DAY:
                    rxUsage = wifiUsage.rxDay;
                    txUsage = wifiUsage.txDay;
                    break;
                case WEEK:
                    rxUsage = wifiUsage.rxWeek;
                    txUsage = wifiUsage.txWeek;
                    break;
                case MONTH:
                    rxUsage = wifiUsage.rxMonth;
                    txUsage = wifiUsage.txMonth;
                    break;
                case PLAN:
                    rxUsage = wifiUsage.rxPlan;
                    txUsage = wifiUsage.txPlan;
                    break;
                default:
                    break;
            }
            ((TextView)llContainer.findViewById(R.id.measuredRxValue)).setText(Util2.formatFileSize(rxUsage));
            ((TextView)llContainer.findViewById(R.id.measuredTxValue)).setText(Util2.formatFileSize(txUsage));
            ((TextView)llContainer.findViewById(R.id.measuredTotalValue)).setText(Util2.formatFileSize(rxUsage + txUsage));

            // Update speed graph (common for all usage sections)
            updateSpeedGraph(llContainer, Usage.NetworkType.WIFI);
        } // if
    } // updateFromIntent

    /**
     * Sets the used and total header labels to -1, the ARGB int 0xFFFFFFFF. Callers run it after
     * populating a section, so it takes effect after any text colors that section set.
     */
    static private void resetHeaderColors(LinearLayout llContainer) {
        // Reset "hdr used" labels forecolor
        ((TextView)llContainer.findViewById(R.id.tvStatsHdrUsed)).setTextColor(-1); // white
        ((TextView)llContainer.findViewById(R.id.tvStatsHdrTotal)).setTextColor(-1); // white
    }

    /**
     * Called to update time zones shown in the status, in case it changes.
     */
    public final void refreshTimeZones() {
        // Uses the same zones as updateFromIntent: the plan zone for local and Wi-Fi, the roaming
        // zone for roaming. No usage values or graphs are touched.
        if (rootView != null) {
            TimeZone tz = settings.getPlanTimeZone();
            showTimeZone((LinearLayout) rootView.findViewById(R.id.llLocal), tz);
            showTimeZone((LinearLayout) rootView.findViewById(R.id.llRoaming),
                    settings.getRoamingTimeZone());
            showTimeZone((LinearLayout) rootView.findViewById(R.id.llWifi), tz);
        }
    } // refreshTimeZones

    // Show time zone info if non-system
    static private void showTimeZone(ViewGroup parent, TimeZone tz) {
        // Expects a timeZone TextView inside parent. The label shows only when tz is not equal to
        // the device default zone. Its text is the current time in tz, the zone ID and the GMT
        // offset from Util2.formatGmtOffset.
        TextView tvTimeZone = (TextView) parent.findViewById(R.id.timeZone);
        if (!tz.equals(TimeZone.getDefault())) {
            tvTimeZone.setText(String.format("%s %s (%s)", Util2.formatLongDateShortTime(Calendar.getInstance(tz)),
                    tz.getID(), Util2.formatGmtOffset(tz)));
            tvTimeZone.setVisibility(View.VISIBLE);
        } else
            tvTimeZone.setVisibility(View.GONE);
    } // showTimeZone

    // Populates the graphs view controlled by the specified ViewGroup
    private void populateGraphs(View container,
                                Usage.Period period,
                                Usage.NetworkType usageType,
                                PeriodUsageStatusInfo planUI,
                                PeriodUsageStatusInfo dayUI,
                                long recUsagePerDay,
                                long planStartDateMs,
                                long planEndDateMs,
                                long planStartCountingDateMs, long planQuota) {

        // determine currently selected time zone options for usage type
        TimeZone tz = settings.getTimeZoneForUsageNow(usageType);

        // get text labels
        long usedValue, leftValue, predictedValue, date100PercentMs = -1;
        // -1 marks values not set. The WEEK and MONTH branch leaves color and label ids at -1 and
        // both calendars null. The graph block below never reads them, because it runs only for
        // PLAN and DAY.
        int color = -1, startLabelResId = -1, endLabelResId = -1;
        Calendar startCalendar = null, endCalendar = null;
        boolean noPrediction = false;
        // PLAN takes used, left and predicted values from planUI. Its window is the plan start and
        // end dates, converted to calendars in the zone that applies to this usage type now.
        if (period == Usage.Period.PLAN) {
            // Display current plan info
            usedValue = planUI.used.usage;
            leftValue = planUI.left.usage;
            predictedValue = planUI.predicted.usage;
            date100PercentMs = planUI.date100PercentMs;
            color = context.getResources().getColor(planUI.predicted.statusColorRes);
            // When the prediction is UNDETERMINED, noPrediction switches the fill to
            // undeterminedColor and the title to black further down.
            noPrediction = (planUI.predicted.status == AlertLevel.UNDETERMINED);
            startLabelResId = R.string.startPlanLabel;
            startCalendar = Util2.getCalendarAt(planStartDateMs, tz);
            endCalendar = Util2.getCalendarAt(planEndDateMs, tz);
            endLabelResId = R.string.endPlanLabel;
        } else if (period == Usage.Period.DAY) {
            // Display today info
            usedValue = dayUI.used.usage;
            leftValue = dayUI.left.usage;
            predictedValue = dayUI.predicted.usage;
            date100PercentMs = dayUI.date100PercentMs;
            color = context.getResources().getColor(dayUI.predicted.statusColorRes);
            noPrediction = (dayUI.predicted.status == AlertLevel.UNDETERMINED);
            startLabelResId = R.string.startDayLabel;
            // The DAY window starts at Util2.truncateToDay(tz) and ends one calendar day later.
            // The recommended daily usage replaces planQuota, so a recUsagePerDay of 200 MB makes
            // the graph scale span 200 MB.
            startCalendar = Util2.truncateToDay(tz);
            endCalendar = (Calendar) startCalendar.clone();
            endCalendar.add(Calendar.DAY_OF_MONTH, 1); // one day period
            planQuota = recUsagePerDay; // for a day, suggested usage is the quota for the selected period
            endLabelResId = R.string.endDayLabel;
        } else {
            // WEEK and MONTH get zero values with predictedValue set to -1. The canvas graph is
            // then hidden in the final else, and no bar graph is filled.
            planQuota = 0;
            usedValue = leftValue = predictedValue = 0;
            predictedValue = -1;
        }

        // ---- Show indicators graphs ---- //

        // Show PRO progress graph, whenever available
        if (period == Usage.Period.PLAN || period == Usage.Period.DAY) {
            // Display or hide plan graph
            int localColor = noPrediction ? undeterminedColor : color;
            int titleColor = noPrediction ? -16777216 : -1; // black, white
            // For DAY this is the later of the day start and the plan counting start. For example,
            // if plan counting begins partway through today, the day graph counts only from that
            // moment.
            long countingStartMs = period == Usage.Period.PLAN ?
                    planStartCountingDateMs : // plan start counting date, for plan graph
                    Math.max(startCalendar.getTimeInMillis(), planStartCountingDateMs); // max between day and plan start date, for Day graph
            boolean useWhiteText = settings.isUseWhiteText();
            // The bar label, bar color and time bar color all follow the predicted status rather
            // than the current one.
            AlertLevel predictedStatus = period == Usage.Period.PLAN ? planUI.predicted.status : dayUI.predicted.status;

            // Get report graph style preference
            int reportGraphStyle = settings.getReportGraphStyle(period, usageType);

            // Style ONE draws the canvas graph. Style TWO fills the usage bar and the time bar.
            // Any other style value updates neither graph in this pass.
            if (reportGraphStyle == SettingsManager.ReportGraphStyle.ONE) {
                // Show "canvas" graph
                ProUsageGraph proGraph = (ProUsageGraph) container.findViewById(R.id.proGraph);
                // lookup frequently accessed strings
                String startLabel = context.getString(startLabelResId);
                String endLabel = context.getString(endLabelResId);

                // set values, then redraw
                // The prediction color is passed even when undetermined. Only the fill
                // (localColor) switches to the undetermined color.
                proGraph.setData(period, usedValue, leftValue, predictedValue, date100PercentMs, planQuota,
                        localColor, titleColor, color /* don't pass undetermined color */, startLabel, endLabel,
                        startCalendar, endCalendar, countingStartMs, useWhiteText);

            } else if (reportGraphStyle == SettingsManager.ReportGraphStyle.TWO) {
                // Show bar graph
                int labelResId = -1; // default: no label
                // Only OK, WARNING and CRITICAL map to a label. Any other status, such as
                // UNDETERMINED, leaves labelResId at -1, and the left label shows "?".
                switch (predictedStatus) {
                    case OK:
                        labelResId = R.string.statusOk;
                        break;
                    case WARNING:
                        labelResId = R.string.statusWarning;
                        break;
                    case CRITICAL:
                        labelResId = R.string.statusCritical;
                        break;
                }
                String statusLabel = labelResId != -1 ? context.getString(labelResId) : "?";
                // update usage bar graph
                TextView usageBarLeftLabel = (TextView) container.findViewById(R.id.usageBarLeftLabel);
                usageBarLeftLabel.setTextColor(localColor);
                usageBarLeftLabel.setText(statusLabel);
                final FreeProgressBar usageBarGraph = (FreeProgressBar) container
                        .findViewById(R.id.usageBarGraph);
                // Usage as a percentage of the quota, computed in double. For example, 750 MB used
                // of a 1000 MB quota gives 75.0. The predicted status is passed for both level
                // arguments, so the bar is colored by the prediction.
                usageBarGraph.setUsage(usedValue, ((double) usedValue / (double) planQuota) * 100.0d,
                        predictedStatus, predictedStatus); // use predicted status to highlight bar as well
                ((TextView) container.findViewById(R.id.usageBarRightLabel)).setText(Util2
                        .formatFileSize(planQuota));

                // update time bar (showing how much time has elapsed in the period)
                long start = startCalendar.getTimeInMillis();
                long end = endCalendar.getTimeInMillis();
                long duration = end - start;
                // The L suffix makes the product long: 365*24*3600000*5 is 157,680,000,000 ms,
                // which is far past the int range. A period longer than that hides the whole time
                // bar row.
                boolean showTimeBar = !(duration > 365 * 24 * 3600000L * 5); // don't show for plans with more than 5 years
                TableRow tableRow = (TableRow) container.findViewById(R.id.timeBar);
                if (showTimeBar) {
                    double usedTime = System.currentTimeMillis() - start;
                    // Elapsed share of the period, computed in double so the fraction is kept. For
                    // example, 15 days into a 30-day window gives 50.0.
                    double usedTimePercent = ((usedTime / (double) duration) * 100.0);
                    final FreeProgressBar timeBarGraph = (FreeProgressBar) container.findViewById(R.id.timeBarGraph);
                    // Gray is the fallback color passed to getColorForLevel, so the time bar
                    // follows the same predicted-status color as the usage bar.
                    final int fillColor = usageBarGraph.getColorForLevel(predictedStatus, Color.GRAY);
                    timeBarGraph.setPercent(usedTimePercent, fillColor);
                    ((TextView) container.findViewById(R.id.timeBarLeftLabel))
                            .setText(R.string.freeTimeBarLeftLabel);
                    // The right label is the medium-format plan end date for PLAN, and a fixed
                    // midnight string from resources for DAY.
                    String timeRight = period == Usage.Period.PLAN ? Util2.formatMediumDate(endCalendar) : context.getString(R.string.nmsmidnight);
                    if (period == Usage.Period.PLAN) {
                        int endYear = endCalendar.get(Calendar.YEAR);
                        boolean currentYear = endYear == Calendar.getInstance().get(Calendar.YEAR);
                        // In portrait only, and when the end date falls in the current year, the
                        // first run of an optional " de", an optional separator and space, the
                        // year and an optional trailing separator is removed from the formatted
                        // date.
                        if (currentYear && Util2.isPortrait(context)) timeRight = timeRight.replaceFirst(
                                String.format("( de)?[\\.,/-]? ?%d[\\./-]?", endYear), ""); // strip the year when it's the current one (portrait only)
                        // Locale.equals compares every field, so the dot is appended only when
                        // Util2.getLocale() is exactly the language-only German locale, not a
                        // variant with a country.
                        if (Util2.getLocale().equals(Locale.GERMAN)) timeRight += ".";
                    }
                    ((TextView) container.findViewById(R.id.timeBarRightLabel)).setText(timeRight);
                }
                tableRow.setVisibility(showTimeBar ? View.VISIBLE : View.GONE);

            }
        } else
            ((ProUsageGraph) container.findViewById(R.id.proGraph)).setVisibility(View.GONE);

    } // populateGraphs

    // Populates the details view controlled by the specified ViewGroup
    private void populateDetails(View container,
                                 Usage.Period period,
                                 Usage.NetworkType usageType, RawUsage rawUsage,
                                 BilledUsage billedUsage, long planQuota,
                                 double planUsedPercent,
                                 long planPredictedValue,
                                 double planPredictedPercent,
                                 long recUsagePerDay,
                                 long deltaRecUsagePerDay,
                                 long dayPredictedValue,
                                 CharSequence planDetailedStatus,
                                 boolean connected) {
        // detail1 starts as the preformatted plan status, which PLAN keeps. DAY, WEEK and MONTH
        // replace it with their own report line, and any other period clears it.
        CharSequence detail1 = planDetailedStatus;
        CharSequence detail2 = null;
        CharSequence detail3 = null;

        int cx = 0;
        // Connection count and its companion value for the cx info line. The raw usage fields read
        // depend on the period and are read only for LOCAL, so for roaming they stay 0.
        long last = 0;
        long now = System.currentTimeMillis();

        // Time zone for the usage type
        final TimeZone tz = settings.getTimeZoneForUsageNow(usageType);

        long totalUsage;
        // Plan usage total for the usage type
        switch (usageType) {
            case LOCAL:
                totalUsage = billedUsage.rxPlan + billedUsage.txPlan;
                break;
            case ROAMING:
                totalUsage = billedUsage.rxRoamingPlan + billedUsage.txRoamingPlan;
                break;
            default:
                throw new LoggedException(
                        "3gwp.ReportViewCtlr",
                        "Unsupported usage type (%s)", usageType);
        }
        switch (period) {
            case PLAN:
                if (usageType == Usage.NetworkType.LOCAL) {
                    last = rawUsage.rxLastPlanStart;
                    cx = rawUsage.rxWraps;
                }
                Calendar cs, ce;
                if (usageType == Usage.NetworkType.LOCAL) {
                    cs = settings.getQuotaStartCalendar();
                    ce = settings.getQuotaEndCalendar();
                } else {
                    cs = settings.getRoamingStartCalendar();
                    ce = settings.getRoamingEndCalendar();
                }
                // Same five-year limit as the time bar. A longer plan gets no projection or
                // recommendation text, which leaves detail2 and detail3 null and their views
                // hidden below.
                final boolean predictionEnabled = ((ce.getTimeInMillis() - cs.getTimeInMillis()) <= 365 * 24 * 3600000L * 5); // don't forecast plans with length > 5 years (365*5)
                if (predictionEnabled) {
                    // A negative percent means there is no projection. The predicted value is then
                    // negated and shown as a short humanized duration in the no-prediction
                    // message.
                    if (planPredictedPercent >= 0) {
                        detail2 = Util2.formatHtmlMessage(context, R.string.projection,
                                Double.valueOf(planPredictedPercent),
                                Util2.formatFileSizeCompact(planPredictedValue));
                        // The recommendation appears only when the projection passes 100% while
                        // current use is still under 100%. For example, 40% used projecting 130%
                        // shows it, but 105% used does not. The delta is shown by its absolute
                        // value.
                        if (planPredictedPercent > 100 && planUsedPercent < 100) {
                            // plan will be exceeded and current usage is not, display recommended
                            // usage info
                            String sRecUsagePerDay = Util2.formatFileSizeCompact(recUsagePerDay);
                            String sDelta = Util2.formatFileSizeCompact(Math.abs(deltaRecUsagePerDay));
                            detail3 = Util2.formatHtmlMessage(context, R.string.projectionRecommendedUsage, sDelta,
                                    sRecUsagePerDay);
                        }
                    } else {
                        detail2 = context.getString(R.string.nmsUsageInfoNoPrediction,
                                Util2.humanizeDurationShort(context, -planPredictedValue));
                    }
                }
                break;
            case DAY:
                if (usageType == Usage.NetworkType.LOCAL) {
                    last = rawUsage.txLastPlanStart;
                    cx = rawUsage.txWraps;
                }
                Calendar truncatedDate = Util2.truncateToDay(tz);
                // Time elapsed since the start of today in the zone of the usage type, humanized
                // for the day report line.
                long elapsedDurationMs = now - truncatedDate.getTimeInMillis();
                String sElapsed = Util2.humanizeDurationShort(context, elapsedDurationMs);
                long usage = usageType ==
                        Usage.NetworkType.LOCAL ?
                        billedUsage.rxDay + billedUsage.txDay :
                        billedUsage.rxRoamingDay + billedUsage.txRoamingDay;
                detail1 = Util2.formatHtmlMessage(context, R.string.toDayReport, Util2.formatFileSize(usage), sElapsed);
                // Compares the plan-to-date total, not today's usage, with planQuota. For example,
                // 5.2 GB used against a 5 GB quota reports 0.2 GB over and replaces the daily
                // recommendation.
                if (totalUsage > planQuota) {
                    // plan is already exceeded, format warning message
                    detail2 = Util2.formatHtmlMessage(context, R.string.quotaAlreadyExceeded,
                            Util2.formatFileSize(totalUsage - planQuota));
                } else {
                    // usage not yet exceeded, add remaining/recommended to spend today
                    float todayPercent = (recUsagePerDay > 0 ?
                            usage * 100.0F / recUsagePerDay :
                            100.0F);
                    // todayPercent is today's usage as a share of the recommended daily amount,
                    // and 100 when there is no positive recommendation. For example, 50 MB of 200
                    // MB gives 25% with 150 MB left, while 250 MB gives 125% with 0 left because
                    // of the max.
                    long recommendedPerDay = Math.max(recUsagePerDay - usage, 0);
                    detail2 = Util2.formatHtmlMessage(context, R.string.recommendedDailyUsage,
                            todayPercent,
                            Util2.formatFileSizeCompact(recUsagePerDay),
                            Util2.formatFileSizeCompact(recommendedPerDay));
                }
                // A negative day prediction carries a duration, shown in the third line as the
                // no-prediction message.
                if (dayPredictedValue < 0)
                    detail3 = context.getString(R.string.nmsUsageInfoNoPrediction,
                            Util2.humanizeDurationShort(context, -dayPredictedValue));
                break;
            case WEEK:
                if (usageType == Usage.NetworkType.LOCAL) {
                    last = rawUsage.rxLastDayStart;
                    cx = rawUsage.rxWrapsWimax;
                }
                elapsedDurationMs = now - Util2.getStartOfWeek(tz).getTimeInMillis();
                sElapsed = Util2.humanizeDurationShort(context, elapsedDurationMs);
                // Elapsed days as a float, measured from the week start in tz. For example, 36
                // hours gives 1.5, so 300 MB averages 200 MB per day.
                float dPerDay = (elapsedDurationMs / (24 * 3600 * 1000F)); // elapsed days
                usage = (usageType == Usage.NetworkType.LOCAL ?
                        billedUsage.rxWeek + billedUsage.txWeek :
                        billedUsage.rxRoamingWeek + billedUsage.txRoamingWeek);
                String sPerDayAvg = Util2.formatFileSizeCompact((long)(usage / dPerDay));
                detail1 = Util2.formatHtmlMessage(context, R.string.thisWeekReport,
                        Util2.getCurrentWeekdayName(),
                        Util2.formatFileSize(usage),
                        sElapsed, sPerDayAvg);
                // WEEK and MONTH add only the over-quota warning as a second line. They show no
                // recommendation and no third line.
                if (totalUsage > planQuota) {
                    // plan is already exceeded, format warning message
                    detail2 = Util2.formatHtmlMessage(context, R.string.quotaAlreadyExceeded,
                            Util2.formatFileSize(totalUsage - planQuota));
                }
                break;
            case MONTH:
                if (usageType == Usage.NetworkType.LOCAL) {
                    last = rawUsage.txLastDayStart;
                    cx = rawUsage.txWrapsWimax;
                }
                // Same average-per-day calculation as WEEK, measured from the start of the month
                // in tz, without the weekday name.
                elapsedDurationMs = now - Util2.getStartOfMonth(tz).getTimeInMillis();
                sElapsed = Util2.humanizeDurationShort(context, elapsedDurationMs);
                dPerDay = (elapsedDurationMs / (24 * 3600 * 1000F)); // elapsed days
                usage = (usageType == Usage.NetworkType.LOCAL ?
                        billedUsage.rxMonth + billedUsage.txMonth :
                        billedUsage.rxRoamingMonth + billedUsage.txRoamingMonth);
                sPerDayAvg = Util2.formatFileSizeCompact((long)(usage / dPerDay));
                detail1 = Util2.formatHtmlMessage(context, R.string.thisMonthReport,
                        Util2.formatFileSize(usage),
                        sElapsed, sPerDayAvg);
                if (totalUsage > planQuota) {
                    // plan is already exceeded, format warning message
                    detail2 = Util2.formatHtmlMessage(context, R.string.quotaAlreadyExceeded,
                            Util2.formatFileSize(totalUsage - planQuota));
                }
                break;
            default:
                detail1 = null;
                break;
        }
        TextView tv1 = (TextView) container.findViewById(R.id.detail1);
        TextView tv2 = (TextView) container.findViewById(R.id.detail2);
        TextView tv3 = (TextView) container.findViewById(R.id.detail3);
        tv1.setText(detail1);
        // Each optional line is hidden when null, so text from an earlier update or period does
        // not stay visible.
        if (detail2 != null) {
            tv2.setVisibility(View.VISIBLE);
            tv2.setText(detail2); // formatted
        } else
            tv2.setVisibility(View.GONE);
        if (detail3 != null) {
            tv3.setVisibility(View.VISIBLE);
            tv3.setText(detail3);
        } else
            tv3.setVisibility(View.GONE);

        // Also update counter info, if any (local connectivity only)
        if (usageType == Usage.NetworkType.LOCAL) {
            // Set cx date/count info
            TextView tvCxInfo = (TextView) container.findViewById(R.id.cxInfo);
            // A 2 px gap between icon and text. The icon follows the connected extra, either the
            // themed icon or none.
            tvCxInfo.setCompoundDrawablePadding(2); // px
            tvCxInfo.setCompoundDrawablesWithIntrinsicBounds((connected ? connectedIcon
                    : disconnectedIcon), null, null, null);
            // cx selects the wording: 0 gives the no-cx string, 1 the singular form with the
            // humanized last value, and more the plural form with the count and that value.
            tvCxInfo.setText(
                    cx == 0 ? Util2.formatHtml(context, R.string.cxInfoNoCx) : (cx == 1 ?
                            Util2.formatHtml(context, R.string.cxInfoOneCx, Util2.humanizeDuration(context, last)) :
                            Util2.formatHtml(context, R.string.cxInfoManyCx, Integer.valueOf(cx), Util2.humanizeDuration(context, last)))
            );
        }
    } // populateDetails

    // Update speed graph
    private void updateSpeedGraph(View container, Usage.NetworkType usageType) {
        // Update speed graph (no visibility change)
        SpeedGraph speedGraph = (SpeedGraph) container.findViewById(R.id.speedGraph);
        // A section layout without a speed graph is skipped. Otherwise the samples stored for this
        // network type are handed to the graph.
        if (speedGraph != null)
            speedGraph.setSamples(speedStats[usageType.ordinal()]);
    } // updateSpeedGraph

    public final Usage.Period getPeriod() {
        return period;
    }

    /**
     * Returns the checked state of the header toggle buttons for the given usage type as flags
     * (1: graph, 2: text, 4: table, 8: speed), or -1 if there is no root view.
     */
    public final int getToggleFlags(Usage.NetworkType usageType) {
        int result;
        if (rootView != null) {
            // Look for headers based on usage type
            int vid;
            // WIFI and any other type fall through to the Wi-Fi header.
            switch (usageType) {
                case LOCAL:
                    vid = R.id.llLocalHeader;
                    break;
                case ROAMING:
                    vid = R.id.llRoamingHeader;
                    break;
                default:
                    vid = R.id.llWifiHeader;
            }
            // Update toggle button state flags based on toggle button state
            View header = rootView.findViewById(vid);
            // Each checked button sets its bit, and a missing button leaves its bit clear. For
            // example, graph and speed checked gives 1|8 = 9.
            result = 0;
            ToggleButton tb;
            // Button: graphic
            tb = (ToggleButton)header.findViewById(R.id.tbShowGraph);
            if (tb != null && tb.isChecked())
                result |= 1;
            // Button: text
            tb = (ToggleButton)header.findViewById(R.id.tbShowText);
            if (tb != null && tb.isChecked())
                result |= 2;
            // Button: table
            tb = (ToggleButton)header.findViewById(R.id.tbShowTable);
            if (tb != null && tb.isChecked())
                result |= 4;
            // Button: speed
            tb = (ToggleButton)header.findViewById(R.id.tbShowSpeed);
            if (tb != null && tb.isChecked())
                result |= 8;
        }
        else
            result = -1;
        return result;
    }

} // UsageReportViewController
