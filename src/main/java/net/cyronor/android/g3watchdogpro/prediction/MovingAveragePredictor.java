package net.cyronor.android.g3watchdogpro.prediction;

import java.util.Calendar;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.usage.UsageProvider;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageProvider;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Projects usage from the average daily usage of the last N days (moving average)
 * plus the usage monitored so far today.
 */
public class MovingAveragePredictor implements UsagePredictor {
    /**
     * Length of the history window in ms and the usage over that window.
     */
    protected static final class Sums {
        long windowMs;
        long totalUsage;
    }

    /**
     * Window (in days) to consider for current moving average.
     */
    private int periodDays;

    private UsageProvider usage;
    private WifiUsageProvider quotas;

    protected Sums local = new Sums();
    protected Sums roaming = new Sums();
    protected Sums wifi = new Sums();

    public MovingAveragePredictor(UsageProvider usageProvider, WifiUsageProvider quotas, int periodDays) {
        assert usageProvider != null;
        this.usage = usageProvider;

        assert quotas != null;
        this.quotas = quotas;

        // Set to -1 first so the comparison below always succeeds and all three stats are loaded
        // at construction.
        this.periodDays = -1;
        assert periodDays > 0;
        if (periodDays != this.periodDays) {
            this.periodDays = periodDays;
            refreshStats(NetworkType.LOCAL);
            refreshStats(NetworkType.ROAMING);
            refreshStats(NetworkType.WIFI);
        }
    }

    public String getName() {
        return "Moving average usage predictor";
    }

    /**
     * {@inheritDoc}
     * <p>
     * Total usage: current + predicted usage for remaining time.
     */
    public final long projectUsage(NetworkType nt, long currentCombinedUsage, long quotaOverage,
                                   Calendar quotaStartDate, Calendar quotaEndDate,
                                   long quotaStartCountingDateMs, TimeZone tz) {
        final long maxOutputMs = quotaEndDate.getTimeInMillis();
        final long minOutputMs = quotaStartDate.getTimeInMillis();

        // Full quota period length, used only for the 1% threshold in computeUsage.
        final long spanMs = maxOutputMs - minOutputMs;

        return computeUsage(nt, quotaEndDate, currentCombinedUsage, spanMs, quotaStartCountingDateMs, quotaOverage, tz);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Predicts usage at the end of the current day.
     */
    public final long projectUsageForPeriod(NetworkType nt, long currentCombinedUsage, long periodStartDate, TimeZone tz) {
        final Calendar endOfDay = Util2.truncateToDay(tz); // Midnight (00:00)
        endOfDay.add(Calendar.DATE, 1);
        endOfDay.add(Calendar.MILLISECOND, -1);
        // Fixed 24 h, used only for the 1% threshold. Current usage is passed both as the base
        // usage and as miscExtraUsage, so today's usage is also added to the history sum.
        final long periodMs = 86400000L;
        return computeUsage(nt, endOfDay, currentCombinedUsage, periodMs, periodStartDate, currentCombinedUsage, tz);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Prediction is performed using the <i>average</i> usage of the N last days plus the usage
     * monitored today, instead of just the current usage.
     */
    public Calendar predictDate(NetworkType nt, long currentCombinedUsage, long quotaOverage, long quotaPeriodDurationMs,
                                long quotaStartCountingDateMs, long miscExtraUsage, TimeZone tz) {
        final long nowMs = System.currentTimeMillis();

        final long lastDateMonitored = quotaStartCountingDateMs;
        final long startMs = Util2.truncateToDay(tz).getTimeInMillis();   // 00:00 on day start
        // Today's part of the window runs from the later of midnight and counting start up to now.
        final long windowRefMsAtEnd = nowMs - Math.max(startMs, lastDateMonitored);

        final Sums s = statsFor(nt);
        // Monitored values for the N last days
        final long avg_windowMs = s.windowMs + windowRefMsAtEnd;
        final long avg_rxTxUsage = s.totalUsage + miscExtraUsage;

        // If usage is 0 => cannot predict
        if (avg_rxTxUsage == 0) {
            return null;
        }

        // If less than 1% of the period monitored => cannot predict
        if (avg_windowMs < 1L * quotaPeriodDurationMs / 100L) {
            return null;
        }

        // Time needed to use the remaining quota at the average rate
        final long projectedPeriodMs = (long) ((double) avg_windowMs * (quotaOverage - currentCombinedUsage) / avg_rxTxUsage);

        final long spanMs = nowMs + projectedPeriodMs;
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(spanMs);
        return c;
    }

    public final void onLocalUsageChanged() {
        refreshStats(NetworkType.LOCAL);
    }

    public final void onRoamingUsageChanged() {
        refreshStats(NetworkType.ROAMING);
    }

    @Override public final void onLocalPeriodReset() {
        refreshStats(NetworkType.LOCAL);
    }

    @Override public final void onLocalDataAdded() {
        refreshStats(NetworkType.LOCAL);
    }

    @Override public final void onRoamingPeriodReset() {
        refreshStats(NetworkType.ROAMING);
    }

    @Override public final void onRoamingDataAdded() {
        refreshStats(NetworkType.ROAMING);
    }

    /**
     * Reloads the Sums for one network type from the last periodDays days of samples.
     */
    private void refreshStats(NetworkType nt) {
        final Sums s = statsFor(nt);
        UsageProvider.Sample v;
        switch (nt) {
            case LOCAL:
            case ROAMING:
                v = usage.getSample(nt, periodDays);
                break;
            // Every type other than LOCAL and ROAMING reads from the Wi-Fi provider.
            default:    // WIFI
                v = quotas.getSample(periodDays);
        }
        // Example: 7 days at 100 MB/day gives totalUsage 700 MB and windowMs 604,800,000.
        s.totalUsage = v.value * v.index;      // average daily usage times number of days
        s.windowMs = v.index * 86400000L;      // compute days span from sample index
    }

    protected final Sums statsFor(NetworkType nt) {
        switch (nt) {
            case LOCAL:
                return local;
            case ROAMING:
                return roaming;
            default:    // WIFI
                return wifi;
        }
    }

    /**
     * Computes usage up until <tt>calendar</tt>, using history data for the last days
     * to compute average daily usage.
     *
     * @param nt Network type for which usage projection is made.
     * @param calendar Target date (End of quota definition).
     * @param avg_base_usage         Total current usage in the monitored period.
     * @param quotaPeriodDurationMs  Length of the quota period, in ms.
     * @param projectionStartDate    When monitored usage count actually started.
     * @param miscExtraUsage         Usage added to the history usage.
     * @param tz                     Time zone, used for date calculation.
     */
    protected long computeUsage(NetworkType nt, Calendar calendar, long avg_base_usage, long quotaPeriodDurationMs,
                                long projectionStartDate, long miscExtraUsage, TimeZone tz) {
        // Example: 700 MB history over 7 days plus 50 MB today over 12 h is 750 MB over 7.5 days,
        // i.e. 100 MB/day. With 10 days to the target and a base of 300 MB, the result is 1300 MB.
        final long nowMs = System.currentTimeMillis();
        final long startMs = Util2.truncateToDay(tz).getTimeInMillis();    // 00:00 on day start
        final long windowRefMsAtEnd = nowMs - Math.max(startMs, projectionStartDate);
        final Sums s = statsFor(nt);
        // Monitored values for the N last days
        final long avg_windowMs = windowRefMsAtEnd + s.windowMs;
        final long avg_rxTxUsage = s.totalUsage + miscExtraUsage;

        // If less than 1% of the period monitored => return minus the time still missing
        final long minWindowMs = 1L * quotaPeriodDurationMs / 100L;
        if (avg_windowMs < minWindowMs) {
            // A negative value is the ms still needed to reach 1% of the period.
            return -(minWindowMs - avg_windowMs);
        }
        final long projectedMs = calendar.getTimeInMillis() - nowMs;
        // The target is expected at or after now. An earlier target makes the projected part
        // negative.
        assert projectedMs >= 0;

        // Projection: Use daily usage up until N last days, to extrapolate R(d) until end Q.
        long projectedUsage = (long) (projectedMs * ((double) avg_rxTxUsage / avg_windowMs));
        return projectedUsage + avg_base_usage;
    }
}
