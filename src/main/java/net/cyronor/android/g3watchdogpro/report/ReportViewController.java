/*
 * Fills the local, roaming and wifi sections of a usage report view from the extras of a stats
 * Intent, with usage graphs, text details, byte totals and speed graphs. Until setContainer
 * supplies the top view group, updateReport, refreshTimeZones and getDisplayFlags do nothing or
 * return -1. updateReport reads every value once from the Intent and hands it to
 * populateUsageGraph and populateUsageDetails for the local and roaming sections, then writes the
 * rx/tx/total cells and attaches speed samples. Graphs and text are shown only for day and plan
 * periods, or each period for text, with times in the zone the settings give per network type.
 * getDisplayFlags reads the header toggle buttons back as a bit mask that countSpeedGraphsShown
 * sums over network types.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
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

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.rtt.SampleHistory;
import net.cyronor.android.g3watchdogpro.rtt.SpeedGraph;
import net.cyronor.android.g3watchdogpro.service.AlertLevel;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.BilledUsage;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;
import net.cyronor.android.g3watchdogpro.usage.PeriodUsageStatusInfo;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.UsageCounters;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

/**
 * Centralizes all code manipulating the GUI controls used to show usage
 * reports.
 */
public class ReportViewController {

    /**
     * A single static ThreadLocal instance shared by every controller; by ThreadLocal semantics
     * each thread reading it sees its own value.
     */
    private static ThreadLocal sharedFormatter =
            new IsoDateFormat();

    /** Top container. */
    private ViewGroup container;

    /** Stat period shown by this controller. */
    protected Period period;

    /** Icon shown in the cxInfo view when the network is connected. */
    private Drawable connectedIcon;

    /** Icon shown in the cxInfo view when the network is disconnected. */
    private Drawable disconnectedIcon;

    /** Color used to display undetermined alert level. */
    private int undeterminedColor;

    /** Application context. */
    protected Context context;

    /** Reference to application settings. */
    protected SettingsManager settings;

    /** Data used to draw each of the speed graphs, indexed by network type. */
    protected SampleHistory[] speedSamples;

    /**
     * @param context
     *            App context.
     * @param settings
     *            Shared app settings.
     * @param period
     *            Stat period controlled by this instance.
     * @param speedSamples
     *            Speed samples to show in speed graphs.
     */
    public ReportViewController(Context context, SettingsManager settings,
            Period period, SampleHistory[] speedSamples) {
        // The constructor only stores references and resolves theme resources; the view container
        // stays null until setContainer is called, so no view lookups happen here.
        super();
        // Java assertions run only when enabled at runtime, so in a normal build a null context or
        // settings is not caught here and fails later on first use.
        assert context != null;
        this.context = context;
        assert settings != null;
        this.settings = settings;
        this.period = period;
        this.speedSamples = speedSamples;
        this.container = null;
        final Resources res = this.context.getResources();

        // Resolve icon from the current theme.
        final Theme theme = this.context.getTheme();
        // Reads the drawable from the current theme's UsageReport attributes, so the connected
        // icon follows whatever theme the context carries at construction time.
        TypedArray attrs = theme.obtainStyledAttributes(R.styleable.UsageReport);
        // The index must match the attribute's position in R.styleable.UsageReport.
        connectedIcon = attrs.getDrawable(13);
        // A TypedArray must be recycled after use so Android can reuse it; the drawable already
        // obtained stays valid.
        attrs.recycle();
        disconnectedIcon = null;
        // Cached once here so populateUsageGraph can paint undetermined projections without a
        // resource lookup on every report update.
        undeterminedColor = res.getColor(R.color.statusColorUndetermined);
    }

    /**
     * Redraws all three report sections from one stats Intent; the call is ignored while no
     * container is attached, so it is harmless before the view exists. The Intent must carry every
     * extra read below under the same keys.
     */
    public final void updateReport(final Intent statsIntent) {
        // Check that details view currently exist
        if (container != null) {
            // Display local report page ----------
            // Extract required parameters from intent
            Bundle extras = statsIntent.getExtras();
            // The plan status drives the plan-period graph and supplies the used and predicted
            // percentages passed to populateUsageDetails for any period.
            PeriodUsageStatusInfo mainUsageStatusInfo =
                    new PeriodUsageStatusInfo(
                            extras.getString("planUsageStatusInfo"));
            // The day status is used by the day-period graph and for the predicted day usage shown
            // in day details.
            PeriodUsageStatusInfo dayMainUsageStatusInfo =
                    new PeriodUsageStatusInfo(
                            extras.getString("dayUsageStatusInfo"));
            CharSequence mainUsageDetStatus =
                    extras.getCharSequence("planUsageDetailedStatus");
            // Also serves as the quota of the day graph, since populateUsageGraph uses it in place
            // of the plan quota when period is DAY.
            long recUsagePerDay = extras.getLong("recUsagePerDay");
            long deltaRecUsagePerDay =
                    extras.getLong("deltaRecUsagePerDay");
            long planQuota = extras.getLong("planQuota");
            long planStartTimeInMillis =
                    extras.getLong("planStartDateMs");
            long planEndTimeInMillis =
                    extras.getLong("planEndDateMs");
            // May lie before the start of the day; populateUsageGraph clamps it to the day start
            // for the day graph.
            long planStartCountingTimeInMillis =
                    extras.getLong("planStartCountingDateMs");
            // Raw and billed counters each carry per-period local and roaming rx/tx fields plus
            // connection counts and durations, built from long arrays packed by the sender.
            RawUsage rawMobileUsage =
                    new RawUsage(extras.getLongArray("mobileRawUsage"));
            BilledUsage billedMobileUsage =
                    new BilledUsage(extras.getLongArray("mobileBilledUsage"));
            UsageCounters wifiUsage =
                    new UsageCounters(
                            extras.getLongArray("wifiUsage"));

            // Selects between the connected and disconnected icon in the local cxInfo line.
            boolean connected = extras.getBoolean("connected");
            boolean useWhiteText = settings.isUseWhiteText();

            // -- local --
            LinearLayout root =
                    (LinearLayout) container.findViewById(R.id.llLocal);

            // The local section shows times in the plan time zone; the label hides itself when
            // that zone equals the device default.
            setTimeZoneLabel(root, settings.getPlanTimeZone());
            populateUsageGraph(root, period, NetworkType.LOCAL,
                    mainUsageStatusInfo, dayMainUsageStatusInfo,
                    recUsagePerDay, planStartTimeInMillis, planEndTimeInMillis,
                    planStartCountingTimeInMillis, planQuota);
            // The detail text always receives the plan percentages and predicted bytes, even for
            // day, week or month periods, because the plan-period projection text needs them and
            // other periods ignore them.
            populateUsageDetails(root, period, NetworkType.LOCAL,
                    rawMobileUsage, billedMobileUsage, planQuota,
                    mainUsageStatusInfo.used.percent,
                    mainUsageStatusInfo.predicted.value,
                    mainUsageStatusInfo.predicted.percent, recUsagePerDay,
                    deltaRecUsagePerDay,
                    dayMainUsageStatusInfo.predicted.value, mainUsageDetStatus,
                    connected);
            // The white-text setting recolors only the header cells of this section.
            if (useWhiteText) {
                setHeaderTextWhite(root);
            }
            // rxBytes and txBytes are reused by every section below; each switch overwrites them
            // for the current period, and a period that matches none of the cases keeps whatever
            // the previous switch left.
            long rxBytes = 0, txBytes = 0;
            switch (period) {
            case DAY:
                rxBytes = billedMobileUsage.rxDay;
                txBytes = billedMobileUsage.txDay;
                break;
            case WEEK:
                rxBytes = billedMobileUsage.rxWeek;
                txBytes = billedMobileUsage.txWeek;
                break;
            case MONTH:
                rxBytes = billedMobileUsage.rxMonth;
                txBytes = billedMobileUsage.txMonth;
                break;
            case PLAN:
                rxBytes = billedMobileUsage.rxPlan;
                txBytes = billedMobileUsage.txPlan;
                break;
            default:
                break;
            }
            ((TextView) root.findViewById(R.id.billableRxValue)).setText(AppUtils.humanizeSizeBinary(rxBytes));
            ((TextView) root.findViewById(R.id.billableTxValue)).setText(AppUtils.humanizeSizeBinary(txBytes));
            ((TextView) root.findViewById(R.id.billableTotalValue)).setText(AppUtils.humanizeSizeBinary(rxBytes
                    + txBytes));

            // Display "measured" row based on current setting.
            final TableRow rowMeasured =
                    (TableRow) root.findViewById(R.id.rowMeasured);
            // With the billable-only setting the measured row is removed from layout entirely, so
            // the raw counters are not read at all.
            if (settings.isShowBillableOnly()) {
                rowMeasured.setVisibility(TableRow.GONE);
            } else {
                // Measured values come from the raw counters, so they can differ from the billable
                // row above when billing rules drop or round traffic.
                switch (period) {
                case DAY:
                    rxBytes = rawMobileUsage.rxDay;
                    txBytes = rawMobileUsage.txDay;
                    break;
                case WEEK:
                    rxBytes = rawMobileUsage.rxWeek;
                    txBytes = rawMobileUsage.txWeek;
                    break;
                case MONTH:
                    rxBytes = rawMobileUsage.rxMonth;
                    txBytes = rawMobileUsage.txMonth;
                    break;
                case PLAN:
                    rxBytes = rawMobileUsage.rxPlan;
                    txBytes = rawMobileUsage.txPlan;
                    break;
                default:
                    break;
                }
                ((TextView) root.findViewById(R.id.measuredRxValue)).setText(AppUtils.humanizeSizeBinary(rxBytes));
                ((TextView) root.findViewById(R.id.measuredTxValue)).setText(AppUtils.humanizeSizeBinary(txBytes));
                ((TextView) root.findViewById(R.id.measuredTotalValue)).setText(AppUtils.humanizeSizeBinary(rxBytes
                        + txBytes));

                // Made visible again explicitly because a previous update with billable-only
                // enabled may have set it to GONE.
                rowMeasured.setVisibility(TableRow.VISIBLE);
            }
            // Attaches the local sample history to this section's speed graph, if the layout
            // contains one.
            showSpeedGraph(root, NetworkType.LOCAL);

            // -- roaming --
            root = (LinearLayout) container.findViewById(R.id.llRoaming);

            // Honor settings for hiding the roaming section
            boolean hideRoamingSection = settings.isHideRoamingSection();
            // Counting roaming usage as local folds it into the local section, so a separate
            // roaming section would duplicate it.
            boolean countRoamingUsageAsLocal =
                    settings.isCountRoamingUsageAsLocal();
            // The roaming section shows only when neither setting asks to hide it; either flag set
            // hides it.
            boolean showRoamingSection =
                    !(hideRoamingSection || countRoamingUsageAsLocal);

            // Roaming extras are read only when the section is shown, so a hidden section needs no
            // roaming values in the Intent.
            if (showRoamingSection) {
                // Extract required parameters from intent
                PeriodUsageStatusInfo roamingUsageStatusInfo =
                        new PeriodUsageStatusInfo(
                                extras.getString("planRoamingUsageStatusInfo"));
                PeriodUsageStatusInfo dayRoamingUsageStatusInfo =
                        new PeriodUsageStatusInfo(
                                extras.getString("dayRoamingUsageStatusInfo"));
                CharSequence roamingUsageDetStatus =
                        extras.getCharSequence("planRoamingUsageDetailedStatus");
                long recRoamingUsagePerDay =
                        extras.getLong("recRoamingUsagePerDay");
                long deltaRecRoamingUsagePerDay =
                        extras.getLong("deltaRecRoamingUsagePerDay");
                long planRoamingQuota =
                        extras.getLong("planRoamingQuota");
                long planRoamingStartTimeInMillis =
                        extras.getLong("planRoamingStartDateMs");
                long planRoamingEndTimeInMillis =
                        extras.getLong("planRoamingEndDateMs");
                long planRoamingStartCountingTimeInMillis =
                        extras.getLong("planRoamingStartCountingDateMs");

                // Roaming figures use the roaming time zone rather than the plan zone.
                setTimeZoneLabel(root, settings.getRoamingTimeZone());
                populateUsageGraph(root, period, NetworkType.ROAMING,
                        roamingUsageStatusInfo, dayRoamingUsageStatusInfo,
                        recRoamingUsagePerDay, planRoamingStartTimeInMillis,
                        planRoamingEndTimeInMillis,
                        planRoamingStartCountingTimeInMillis, planRoamingQuota);
                // Same flow as the local section but with the roaming status, quota and
                // recommended usage; the cxInfo line is only filled for LOCAL, so it is left
                // untouched here.
                populateUsageDetails(root, period, NetworkType.ROAMING,
                        rawMobileUsage, billedMobileUsage, planRoamingQuota,
                        roamingUsageStatusInfo.used.percent,
                        roamingUsageStatusInfo.predicted.value,
                        roamingUsageStatusInfo.predicted.percent,
                        recRoamingUsagePerDay, deltaRecRoamingUsagePerDay,
                        dayRoamingUsageStatusInfo.predicted.value,
                        roamingUsageDetStatus, connected);
                if (useWhiteText) {
                    setHeaderTextWhite(root);
                }
                // The roaming section has only a measured row here, fed from the raw roaming
                // counters for the selected period.
                switch (period) {
                case DAY:
                    rxBytes = rawMobileUsage.rxRoamingDay;
                    txBytes = rawMobileUsage.txRoamingDay;
                    break;
                case WEEK:
                    rxBytes = rawMobileUsage.rxRoamingWeek;
                    txBytes = rawMobileUsage.txRoamingWeek;
                    break;
                case MONTH:
                    rxBytes = rawMobileUsage.rxRoamingMonth;
                    txBytes = rawMobileUsage.txRoamingMonth;
                    break;
                case PLAN:
                    rxBytes = rawMobileUsage.rxRoamingPlan;
                    txBytes = rawMobileUsage.txRoamingPlan;
                    break;
                default:
                    break;
                }
                ((TextView) root.findViewById(R.id.measuredRxValue)).setText(AppUtils.humanizeSizeBinary(rxBytes));
                ((TextView) root.findViewById(R.id.measuredTxValue)).setText(AppUtils.humanizeSizeBinary(txBytes));
                ((TextView) root.findViewById(R.id.measuredTotalValue)).setText(AppUtils.humanizeSizeBinary(rxBytes
                        + txBytes));
            }
            // Runs even when the section is hidden, so the speed graph keeps its samples attached
            // for when the section is shown again.
            showSpeedGraph(root, NetworkType.ROAMING);

            root =
                    (LinearLayout) root.findViewById(R.id.llRoaming);
            // Applies the show/hide decision to the view found inside the roaming section.
            root.setVisibility(showRoamingSection ? View.VISIBLE : View.GONE);

            // -- wifi --
            root = (LinearLayout) container.findViewById(R.id.llWifi);
            // Wifi times are shown in the plan time zone, the same as the local section.
            setTimeZoneLabel(root, settings.getPlanTimeZone());
            if (useWhiteText) {
                setHeaderTextWhite(root);
            }
            // Wifi has no graph or text details; only its measured row and speed graph are updated
            // from the wifi counters.
            switch (period) {
            case DAY:
                rxBytes = wifiUsage.rxDay;
                txBytes = wifiUsage.txDay;
                break;
            case WEEK:
                rxBytes = wifiUsage.rxWeek;
                txBytes = wifiUsage.txWeek;
                break;
            case MONTH:
                rxBytes = wifiUsage.rxMonth;
                txBytes = wifiUsage.txMonth;
                break;
            case PLAN:
                rxBytes = wifiUsage.rxPlan;
                txBytes = wifiUsage.txPlan;
                break;
            default:
                break;
            }
            ((TextView) root.findViewById(R.id.measuredRxValue)).setText(AppUtils.humanizeSizeBinary(rxBytes));
            ((TextView) root.findViewById(R.id.measuredTxValue)).setText(AppUtils.humanizeSizeBinary(txBytes));
            ((TextView) root.findViewById(R.id.measuredTotalValue)).setText(AppUtils.humanizeSizeBinary(rxBytes
                    + txBytes));
            // Attaches the wifi sample history, found by the WIFI ordinal in speedSamples.
            showSpeedGraph(root, NetworkType.WIFI);
        }
    }

    /**
     * Helper routine used to set time zone specific time value in view. The
     * time zone label is hidden if it the same as default time zone.
     * 
     * @param tz
     *            Selected zone for {@code rootView}.
     */
    private static void setTimeZoneLabel(final ViewGroup rootView,
            final TimeZone tz) {
        // The layout of each section is expected to hold a TextView with this id; the label is
        // shown or removed per call.
        TextView timeZone = (TextView) rootView.findViewById(R.id.timeZone);
        // Compared with the device default zone, so the extra label appears only when the report
        // zone differs from what the device clock already shows.
        if (!tz.equals(TimeZone.getDefault())) {
            // Show time zone for the current TimeZone
            Calendar now = Calendar.getInstance(tz); // to current time in TZ
            // Shows the current time of day in that zone, then its ID and GMT offset label in
            // parentheses.
            timeZone.setText(String.format("%s %s (%s)",
                    AppUtils.formatTimeOfDay(now), tz.getID(),
                    AppUtils.getGmtOffsetLabel(tz)));
            timeZone.setVisibility(TextView.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the label takes no space when it would repeat the
            // device zone.
            timeZone.setVisibility(TextView.GONE);
        }
    }

    /**
     * Helper routine used to retrieve the latest plan and day status (assumed
     * to be already updated) & draw appropriate graph(s).
     */
    private void populateUsageGraph(final View rootView,
            final Period period, final NetworkType netType,
            final PeriodUsageStatusInfo mainUsageStatusInfo,
            final PeriodUsageStatusInfo dayMainUsageStatusInfo,
            final long recUsagePerDay, final long startPlanTimeInMillis,
            final long endPlanTimeInMillis,
            long startPlanCountingTimeInMillis, final long planQuota) {

        // Values picked per period below and then fed to either graph style; for periods other
        // than PLAN or DAY they hold placeholders and only the graph is hidden.
        long mainUsageValue;
        long mainLeftValue;
        long predictedUsageValueInMBytes;
        long date100HitTimeInMillis;
        int predictedUsageColor;
        int startLabelId, endLabelId;
        Calendar startTime, endTime;
        long quota;
        boolean projectionDisabled; // Disabled if undetermined.
        // The zone comes from the settings for this network type, so plan and day bounds are
        // computed in the zone that applies to that usage.
        TimeZone tz = settings.getTimeZoneForUsageNow(netType);
        // Plan period: usage, remaining, projection and 100% date come from the plan status, and
        // the graph spans the plan start to end dates with the plan quota.
        if (period == Period.PLAN) {
            mainUsageValue = mainUsageStatusInfo.used.value;
            mainLeftValue = mainUsageStatusInfo.left.value;
            predictedUsageValueInMBytes = mainUsageStatusInfo.predicted.value;
            date100HitTimeInMillis = mainUsageStatusInfo.date100PercentMs;
            predictedUsageColor = mainUsageStatusInfo.predicted.color;
            projectionDisabled =
                    mainUsageStatusInfo.predicted.level == AlertLevel.UNDETERMINED;
            endLabelId = R.string.endPlanLabel;
            startTime = AppUtils.getCalendarFromMillis(startPlanTimeInMillis, tz);
            endTime = AppUtils.getCalendarFromMillis(endPlanTimeInMillis, tz);
            startLabelId = R.string.startPlanLabel;
            quota = planQuota;
        } else if (period == Period.DAY) {
            mainUsageValue = dayMainUsageStatusInfo.used.value;
            mainLeftValue = dayMainUsageStatusInfo.left.value;
            predictedUsageValueInMBytes =
                    dayMainUsageStatusInfo.predicted.value;
            date100HitTimeInMillis = dayMainUsageStatusInfo.date100PercentMs;
            predictedUsageColor = dayMainUsageStatusInfo.predicted.color;
            projectionDisabled =
                    dayMainUsageStatusInfo.predicted.level == AlertLevel.UNDETERMINED;
            startTime = AppUtils.getStartOfDayForZone(tz);
            endTime = (Calendar) startTime.clone();
            // Adding one calendar day rather than a fixed 24 hours keeps the end at midnight even
            // across a daylight saving change.
            endTime.add(Calendar.DATE, 1); // roll to tomorrow's same time
            startLabelId = R.string.startDayLabel;
            endLabelId = R.string.endDayLabel;
            quota = recUsagePerDay;
        } else {
            // Any other stat mode is unsupported
            mainUsageValue = 0;
            mainLeftValue = 0;
            predictedUsageValueInMBytes = -1;
            date100HitTimeInMillis = -1;
            predictedUsageColor = -1;
            projectionDisabled = false;
            startLabelId = endLabelId = -1;
            startTime = endTime = null;
            quota = 0;
        }

        // ***** Draw graph depending on current edition ****************************

        if ((period == Period.PLAN) || (period == Period.DAY)) {
            // Disable projection if undetermined: use the undetermined color
            // on a black background.
            final int projectionColor =
                    projectionDisabled ? undeterminedColor : predictedUsageColor;
            // White background normally, black when the projection is undetermined, paired with
            // projectionColor above.
            final int projectionDisabledBkColor =
                    projectionDisabled ? Color.BLACK : Color.WHITE;

            // For the day graph, counting cannot start before the start of
            // the day, and the day status is used.
            PeriodUsageStatusInfo statusInfo = mainUsageStatusInfo;
            // For the day graph, counting cannot start before midnight: if the plan started
            // counting yesterday, the day start is used instead; for example a count start at
            // 22:00 the previous day becomes 00:00 today.
            if (period != Period.PLAN) {
                startPlanCountingTimeInMillis = Math.max(startTime.getTimeInMillis(), startPlanCountingTimeInMillis);
                statusInfo = dayMainUsageStatusInfo;
            }

            boolean inverseColor = settings.isUseWhiteText();

            // alertLevel is read from the chosen status but neither graph style below uses it;
            // both use the projection level.
            AlertLevel alertLevel = statusInfo.used.level;
            final AlertLevel projectionAlertLevel =
                    statusInfo.predicted.level;

            // The graph style is a per period and per network type setting; a value other than ONE
            // or TWO leaves both graphs untouched.
            int graphStyle = settings.getReportGraphStyle(period, netType);
            if (graphStyle == SettingsManager.ReportGraphStyle.ONE) {
                // Draw "pro" style bar graph
                ProUsageGraph proGraph =
                        (ProUsageGraph)rootView.findViewById(R.id.proGraph);
                // Style ONE hands everything to the ProUsageGraph view, including localized start
                // and end labels and both time bounds, which draws it itself.
                proGraph.setData(period, mainUsageValue, mainLeftValue, predictedUsageValueInMBytes, date100HitTimeInMillis, quota, projectionColor, projectionDisabledBkColor, predictedUsageColor,
                        context.getString(startLabelId), context.getString(endLabelId), startTime, endTime, startPlanCountingTimeInMillis, inverseColor);
            } else if (graphStyle == SettingsManager.ReportGraphStyle.TWO) {

                // Style TWO labels the bar with the projected alert level; UNDETERMINED or any
                // other level shows "?".
                final String alertString;
                switch (projectionAlertLevel) {
                case OK:
                    alertString = context.getString(R.string.statusOk);
                    break;
                case WARNING:
                    alertString = context.getString(R.string.statusWarning);
                    break;
                case CRITICAL:
                    alertString = context.getString(R.string.statusCritical);
                    break;
                default:
                    alertString = "?";
                }

                TextView tvStatus = (TextView) rootView.findViewById(R.id.usageBarLeftLabel);
                // Colored with projectionColor, so an undetermined projection appears in the
                // undetermined color.
                tvStatus.setTextColor(projectionColor);
                tvStatus.setText(alertString);

                // Compute quota percentage
                double quotaUsagePercentage =
                        (double) mainUsageValue / quota * 100;

                FreeProgressBar freeProgressBar =
                        (FreeProgressBar) rootView.findViewById(R.id.usageBarGraph);
                // The usage bar gets the projection level for both of its level arguments, so its
                // color follows the projection rather than current usage.
                freeProgressBar.setUsage(mainUsageValue, quotaUsagePercentage,
                        projectionAlertLevel, projectionAlertLevel);
                ((TextView) rootView.findViewById(R.id.usageBarRightLabel)).setText(AppUtils.humanizeSizeBinary(quota));

                // Compute time bar percentage
                long startTimeInMillis = startTime.getTimeInMillis();
                // For the day graph the duration is one calendar day; for the plan it is the whole
                // plan span.
                long endTimeInMillis = endTime.getTimeInMillis();
                // 157680000000 ms is 5 × 365 × 86400000, five 365-day years; longer plans hide the
                // time bar.
                long durationInMillis = endTimeInMillis - startTimeInMillis;
                // Hide time bar when period duration > 5 years, because in
                // this case the scale width would be awful small.
                boolean usageBarGraphVisible =
                        durationInMillis <= 157680000000L;

                // Compute and set time bar percentage.
                if (usageBarGraphVisible) {
                    // Share of the period already elapsed, for example 6 hours into a 24-hour day
                    // gives 25.0; the time bar uses the usage bar's color for the projected level,
                    // with gray as a fallback.
                    double timePercentage =
                            (double) (System.currentTimeMillis() - startTimeInMillis) /
                            durationInMillis * 100;
                    ((FreeProgressBar) rootView.findViewById(R.id.timeBarGraph))
                            .setPercent(
                                    timePercentage,
                                    freeProgressBar.getColorForLevel(
                                            projectionAlertLevel,
                                            Color.GRAY));
                    ((TextView) rootView.findViewById(R.id.timeBarLeftLabel)).setText(R.string.freeTimeBarLeftLabel);

                    String dateRightLabel;
                    if (period == Period.PLAN) {
                        // For a plan the right label is the plan end date in long form.
                        dateRightLabel = AppUtils.formatLongDate(endTime);
                        // Hide year if it is the current year
                        int yr = endTime.get(Calendar.YEAR);
                        // In portrait, when the end year is the current year, the first year token
                        // with its surrounding separators (and an optional " de" before it) is
                        // removed from the formatted date to shorten the label.
                        if (yr == Calendar.getInstance().get(Calendar.YEAR) && AppUtils.isPortrait(context)) {
                            dateRightLabel = dateRightLabel.replaceFirst(
                                    String.format("( de)?[\\.,/-]? ?%d[\\./-]?",
                                            yr),
                                    "");
                        }
                        // Complete with a period if German
                        if (AppUtils.getLocale().equals(Locale.GERMAN)) {
                            // A period is appended to the date when the app locale is German.
                            dateRightLabel += ".";
                        }
                    } else {
                        // For a day the period always ends at midnight, so a fixed string is used
                        // instead of a date.
                        dateRightLabel = context.getString(R.string.nmsmidnight);
                    }
                    ((TextView) rootView.findViewById(R.id.timeBarRightLabel)).setText(dateRightLabel);
                }
                ((TableRow) rootView.findViewById(R.id.timeBar)).setVisibility(usageBarGraphVisible ? TextView.VISIBLE : TextView.GONE);
            }
        } else {
            // Graph is only shown for plan and day periods
            ((ProUsageGraph) rootView.findViewById(R.id.proGraph)).setVisibility(ProUsageGraph.GONE);
        }
    }

    /**
     * Helper routine used to take the latest plan usage and recommended day
     * usage (assumed to be already updated), and display it as text.
     * 
     * @param rawUsage
     *            Measured usage.
     * @param billedUsage
     *            Billable usage.
     * @param quota
     *            Quota (in bytes) for the plan.
     * @param usedPercent
     *            Percentage of the quota used.
     * @param predictedBytes
     *            Current predicted usage, negative if undetermined.
     * @param predictedPercent
     *            Percentage matching {@code predictedBytes}, negative if
     *            undetermined.
     * @param recPeriodUsagePerDay
     *            Current recommended usage per day.
     * @param deltaRecPeriodUsagePerDay
     *            Delta between current per-day usage and the recommended day
     *            usage.
     * @param predDayUsageInBytes
     *            Current predicted day usage, negative if undetermined.
     * @param detailedStatus
     *            Text message shown in details section for the plan period.
     * @param connected
     *            If data connection is currently up or down.
     */
    private void populateUsageDetails(final View rootView,
            final Period period, NetworkType netType,
            final RawUsage rawUsage, final BilledUsage billedUsage,
            final long quota, final double usedPercent,
            final long predictedBytes,
            final double predictedPercent, final long recPeriodUsagePerDay,
            final long deltaRecPeriodUsagePerDay, final long predDayUsageInBytes,
            final CharSequence detailedStatus, boolean connected) {

        // Up to three lines of text are built: the first always set, the second and third left
        // null when they do not apply and then hidden.
        CharSequence usageDetailText;
        CharSequence usageDetailText2 = null;
        CharSequence usageDetailText3 = null;

        // billableUsage is the plan total for the network type regardless of the period shown; it
        // drives the quota-exceeded check in every period.
        long billableUsage;
        switch (netType) {
        case LOCAL:
            billableUsage =
                    billedUsage.rxPlan + billedUsage.txPlan;
            break;
        case ROAMING:
            billableUsage =
                    billedUsage.rxRoamingPlan + billedUsage.txRoamingPlan;
            break;
        default:
            // Wifi and any other type have no billed quota, so only LOCAL and ROAMING are accepted
            // here.
            throw new AppException("3gwp.ReportViewCtlr", "Unsupported usage type (%s)", netType);
        }

        // Connection figures are taken only for LOCAL; for roaming they stay 0 and the cxInfo line
        // below is not updated.
        long cxInfoStartTime = 0;
        int cxInfoTxType = 0;
        final long now = System.currentTimeMillis();
        // Period starts below are computed in the zone that applies to this network type now.
        TimeZone zone = settings.getTimeZoneForUsageNow(netType);
        switch (period) {
        case DAY:
            if (netType == NetworkType.LOCAL) {
                cxInfoStartTime = rawUsage.cxDurationDay;
                cxInfoTxType = rawUsage.cxCountDay;
            }

            Calendar startDayTime = AppUtils.getStartOfDayForZone(zone);
            long elapsedMillis =
                    now - startDayTime.getTimeInMillis();
            // Time since midnight in that zone, formatted short for the first detail line.
            String elapsedTime =
                    AppUtils.humanizeDurationShort(context, elapsedMillis);
            
            long billableDayUsage;
            if (netType == NetworkType.LOCAL) {
                billableDayUsage = billedUsage.rxDay + billedUsage.txDay;
            } else {
                billableDayUsage = billedUsage.rxRoamingDay + billedUsage.txRoamingDay;
            }
            usageDetailText =
                    AppUtils.getHtmlMessageFormat(context, R.string.toDayReport,
                            AppUtils.humanizeSizeBinary(billableDayUsage),
                            elapsedTime);

            // Once the plan quota is passed, the second line shows the excess, for example 1.2 GiB
            // billed on a 1 GiB quota shows the 0.2 GiB over.
            if (billableUsage > quota) {
                usageDetailText2 =
                        AppUtils.getHtmlMessageFormat(context,
                                R.string.quotaAlreadyExceeded,
                                AppUtils.humanizeSizeBinary(billableUsage -
                                        quota));
            } else {
                // Today's usage as a percentage of the recommended daily amount, for example 50 MB
                // of 200 MB gives 25; a recommendation of 0 or less reports 100 to avoid dividing
                // by zero.
                final float recUsageRatio =
                        (recPeriodUsagePerDay > 0) ? (billableDayUsage *
                                100f / recPeriodUsagePerDay) : 100;
                // Amount still allowed today, clamped at 0 when the recommendation is already used
                // up, for example 200 MB minus 50 MB leaves 150 MB.
                final long delta =
                        Math.max(recPeriodUsagePerDay - billableDayUsage, 0);
                usageDetailText2 =
                        AppUtils.getHtmlMessageFormat(context,
                                R.string.recommendedDailyUsage, recUsageRatio,
                                AppUtils.humanizeSizeDecimal(recPeriodUsagePerDay),
                                AppUtils.humanizeSizeDecimal(delta));
            }
            // A negative predicted day usage is not a size: its magnitude is passed as a duration
            // to the "no prediction" message.
            if (predDayUsageInBytes < 0) {
                usageDetailText3 = context.getString(R.string.nmsUsageInfoNoPrediction,
                        AppUtils.humanizeDurationShort(context, -predDayUsageInBytes));
            }
            break;

        case WEEK:
            if (netType == NetworkType.LOCAL) {
                cxInfoStartTime = rawUsage.cxDurationWeek;
                cxInfoTxType = rawUsage.cxCountWeek;
            }

            // Time elapsed since the start of the week
            elapsedMillis =
                    now - AppUtils.getStartOfWeekForZone(zone).getTimeInMillis();
            elapsedTime = 
                    AppUtils.humanizeDurationShort(context, elapsedMillis);
            // Elapsed days
            float dayAverage =
                    elapsedMillis / 8.64E07F;

            long billableWeekUsage;
            if (netType == NetworkType.LOCAL) {
                billableWeekUsage = billedUsage.rxWeek + billedUsage.txWeek;
            } else {
                billableWeekUsage = billedUsage.rxRoamingWeek + billedUsage.txRoamingWeek;
            }
            // The last argument is the average per day so far, for example 500 MB over 2.5 days
            // gives 200 MB; the weekday name is passed for the message.
            usageDetailText =
                    AppUtils.getHtmlMessageFormat(context, R.string.thisWeekReport,
                            AppUtils.getWeekdayName(),
                            AppUtils.humanizeSizeBinary(billableWeekUsage),
                            elapsedTime,
                            AppUtils.humanizeSizeDecimal((long) (billableWeekUsage / dayAverage)));
            // Week and month details show no recommended usage, only the excess when the plan
            // quota is already passed.
            if (billableUsage > quota) {
                usageDetailText2 =
                        AppUtils.getHtmlMessageFormat(context,
                                R.string.quotaAlreadyExceeded,
                                AppUtils.humanizeSizeBinary(billableUsage -
                                        quota));
            }
            break;

        case MONTH:
            if (netType == NetworkType.LOCAL) {
                cxInfoStartTime = rawUsage.cxDurationMonth;
                cxInfoTxType = rawUsage.cxCountMonth;
            }

            // Time elapsed since the start of the month
            elapsedMillis =
                    now - AppUtils.getFirstDayOfMonthForZone(zone).getTimeInMillis();
            elapsedTime = 
                    AppUtils.humanizeDurationShort(context, elapsedMillis);
            // Elapsed days
            dayAverage =
                    elapsedMillis / 8.64E07F;
            
            long billableMonthUsage;
            if (netType == NetworkType.LOCAL) {
                billableMonthUsage = billedUsage.rxMonth + billedUsage.txMonth;
            } else {
                billableMonthUsage = billedUsage.rxRoamingMonth + billedUsage.txRoamingMonth;
            }
            // First line holds billed month usage, elapsed time and average daily usage so far,
            // computed as in the week case.
            usageDetailText =
                    AppUtils.getHtmlMessageFormat(context, R.string.thisMonthReport,
                            AppUtils.humanizeSizeBinary(billableMonthUsage),
                            elapsedTime,
                            AppUtils.humanizeSizeDecimal((long) (billableMonthUsage / dayAverage)));
            if (billableUsage > quota) {
                usageDetailText2 =
                        AppUtils.getHtmlMessageFormat(context,
                                R.string.quotaAlreadyExceeded,
                                AppUtils.humanizeSizeBinary(billableUsage -
                                        quota));
            }
            break;

        case PLAN:
            if (netType == NetworkType.LOCAL) {
                cxInfoStartTime = rawUsage.cxDurationPlan;
                cxInfoTxType = rawUsage.cxCountPlan;
            }

            // Current plan bounds
            long startCycle, endCycle;
            if (netType == NetworkType.LOCAL) {
                // Plan bounds are read from the settings of the matching network type, the quota
                // calendar for local and the roaming calendar for roaming.
                startCycle = settings.getQuotaStartCalendar().getTimeInMillis();
                endCycle = settings.getQuotaEndCalendar().getTimeInMillis();
            } else {
                startCycle = settings.getRoamingStartCalendar().getTimeInMillis();
                endCycle = settings.getRoamingEndCalendar().getTimeInMillis();
            }
            // Hide projection if period is too large (> 5 years)
            if (endCycle - startCycle <=
                    157680000000L) {

                // A non-negative percentage means the projection is determined; the second line
                // then shows the projected percentage and bytes.
                if (predictedPercent >= 0) {
                    usageDetailText2 =
                            AppUtils.getHtmlMessageFormat(context, R.string.projection,
                                    predictedPercent,
                                    AppUtils.humanizeSizeDecimal(predictedBytes));
                    // When the projection exceeds the quota but usage has not yet reached it, a
                    // third line shows how far the recommended daily usage is from current usage
                    // and the recommended value itself.
                    if ((predictedPercent > 100) && (usedPercent < 100)) {
                        // Show projection correction information
                        String recUsagePerDayStr =
                                AppUtils.humanizeSizeDecimal(recPeriodUsagePerDay);
                        String deltaRecUsagePerDayInKBDecimalStr =
                                AppUtils.humanizeSizeDecimal(
                                        Math.abs(deltaRecPeriodUsagePerDay));
                        usageDetailText3 =
                                AppUtils.getHtmlMessageFormat(context,
                                        R.string.projectionRecommendedUsage,
                                        deltaRecUsagePerDayInKBDecimalStr,
                                        recUsagePerDayStr);
                    }
                } else {
                    // As with the day prediction, a negative predicted value is shown as a
                    // duration by negating it.
                    usageDetailText2 = context.getString(R.string.nmsUsageInfoNoPrediction,
                            AppUtils.humanizeDurationShort(context, -predictedBytes));
                }
            }

            // For the plan period the first line is the detailed status text prepared by the
            // sender.
            usageDetailText = detailedStatus;
            break;
        default:
            usageDetailText = null;
        }
        
        TextView tvDetail1 = (TextView)rootView.findViewById(R.id.detail1);
        TextView tvDetail2 = (TextView)rootView.findViewById(R.id.detail2);
        TextView tvDetail3 = (TextView)rootView.findViewById(R.id.detail3);
        // The first line is set even when null, which clears any earlier text.
        tvDetail1.setText(usageDetailText);
        // Optional lines are hidden when absent so no stale text from a previous period remains
        // visible.
        if (usageDetailText2 != null) {
            tvDetail2.setVisibility(View.VISIBLE);
            tvDetail2.setText(usageDetailText2);
        } else {
            tvDetail2.setVisibility(View.GONE);
        }
        if (usageDetailText3 != null) {
            tvDetail3.setVisibility(View.VISIBLE);
            tvDetail3.setText(usageDetailText3);
        } else {
            tvDetail3.setVisibility(View.GONE);
        }

        if (netType == NetworkType.LOCAL) {
            // Assign connected/disconnected icon and connection info
            final TextView txCxInfo = (TextView)rootView.findViewById(R.id.cxInfo); 
            // Places the connected or disconnected icon to the left of the text with 2 pixels of
            // padding.
            txCxInfo.setCompoundDrawablePadding(2);
            txCxInfo.setCompoundDrawablesWithIntrinsicBounds(connected ? connectedIcon : disconnectedIcon, null, null, null);
            // The message depends on the connection count: 0 gives the no-connection text, 1 gives
            // the single-connection text with the duration, and more give the count with the
            // duration.
            txCxInfo.setText(cxInfoTxType == 0 ? AppUtils.getHtml(context, R.string.cxInfoNoCx) : 
                (cxInfoTxType == 1 ? AppUtils.getHtml(context, R.string.cxInfoOneCx, AppUtils.humanizeDuration(context, cxInfoStartTime)) :
                    AppUtils.getHtml(context, R.string.cxInfoManyCx, cxInfoTxType, AppUtils.humanizeDuration(context, cxInfoStartTime))));
        }
    }

    /**
     * Shows the header fields of {@code root} in white.
     */
    private static void setHeaderTextWhite(final LinearLayout root) {
        // Update header fields
        ((TextView) root.findViewById(R.id.tvStatsHdrUsed)).setTextColor(-1);
        ((TextView) root.findViewById(R.id.tvStatsHdrTotal)).setTextColor(-1);
    }


    /**
     * Refreshes the time zone labels of the local, roaming and wifi sections.
     */
    public final void refreshTimeZones() {
        // Lets the time zone labels follow a settings change without a full report update; does
        // nothing while no container is attached.
        if (container != null) {
            TimeZone tz = settings.getPlanTimeZone();
            setTimeZoneLabel((LinearLayout) container.findViewById(R.id.llLocal), tz);
            setTimeZoneLabel((LinearLayout) container.findViewById(R.id.llRoaming), settings.getRoamingTimeZone());
            setTimeZoneLabel((LinearLayout) container.findViewById(R.id.llWifi), tz);
        }
    }

    /**
     * Sections without a speed graph in their layout are skipped; speedSamples must hold an entry
     * at the ordinal of every network type passed.
     */
    private void showSpeedGraph(final View rootView, final NetworkType netType) {
    	final SpeedGraph speedGraph =
    			(SpeedGraph)rootView.findViewById(R.id.speedGraph);
    	if (speedGraph != null) {
    		speedGraph.setDataSource(speedSamples[netType.ordinal()]);
    	}
    }

    /** Getter routine. */
    public final ViewGroup getContainer() {
        // Null until setContainer is called, which is the signal the other methods use to skip
        // work.
        return container;
    }

    /** Setter routine. */
    public final void setContainer(ViewGroup container) {
        // Attaching a container enables report updates; setting it back to null stops them.
        this.container = container;
    }

    /** Getter routine. */
    public final Period getPeriod() {
        return period;
    }

    /**
     * Return details display flags based on view state: 1 = graph, 2 = text,
     * 4 = table, 8 = speed.
     * 
     * @return -1 if details view hasn't been created yet, or non-negative
     *         display flag otherwise.
     */
    public final int getDisplayFlags(NetworkType netType) {
        // -1 tells callers the details view does not exist yet, which is distinct from 0, meaning
        // no toggle is checked.
        if (container == null) {
            return -1;
        } else {
        	// LOCAL and ROAMING have their own headers; any other network type reads the wifi
        	// header.
        	int section = 0;
            switch (netType) {
            	case LOCAL: section = R.id.llLocalHeader; break;
            	case ROAMING: section = R.id.llRoamingHeader; break;
            	default: section = R.id.llWifiHeader; break;
            }
            View sectionHeader = container.findViewById(section);
            // Each checked toggle sets its own bit, for example graph and speed checked gives 1 |
            // 8 = 9; a missing toggle counts as unchecked.
            int result = 0;
            ToggleButton tbShowGraph = (ToggleButton) sectionHeader.findViewById(R.id.tbShowGraph);
            if ((tbShowGraph != null) && tbShowGraph.isChecked()) {
                result |= 1;
            }
            ToggleButton tbShowText = (ToggleButton) sectionHeader.findViewById(R.id.tbShowText);
            if ((tbShowText != null) && tbShowText.isChecked()) {
                result |= 2;
            }
            ToggleButton tbShowTable = (ToggleButton) sectionHeader.findViewById(R.id.tbShowTable);
            if ((tbShowTable != null) && tbShowTable.isChecked()) {
                result |= 4;
            }
            ToggleButton tbShowSpeed = (ToggleButton) sectionHeader.findViewById(R.id.tbShowSpeed);
            if ((tbShowSpeed != null) && tbShowSpeed.isChecked()) {
                result |= 8;
            }
            return result;
        }
    }

    /**
     * Calculate number of speed graphs currently shown, over all network
     * types.
     */
    public final int countSpeedGraphsShown() {
        // Counts each network type whose header has the speed toggle checked; with no container
        // every flag is -1, so the result is 0.
        int count = 0;
        for (NetworkType netType : NetworkType.values()) {
            int displayFlags = getDisplayFlags(netType);
            // The -1 check is needed because -1 has every bit set and would otherwise count as
            // showing the speed graph.
            if ((displayFlags != -1) &&
                    ((displayFlags & 8) != 0)) {
                count++;
            }
        }
        return count;
    }

}
