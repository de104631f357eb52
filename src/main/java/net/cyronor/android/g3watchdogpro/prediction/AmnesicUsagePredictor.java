/*
 * Extrapolates usage linearly from the rate seen since counting started, using no stored history.
 * projectUsage scales that rate to the end of the quota period, projectUsageForPeriod to the end
 * of today, and predictDate solves for when usage reaches the quota. Both projections return minus
 * the milliseconds still to monitor when under 1% of their span has elapsed. The change
 * notifications do nothing, so an instance holds no state.
 */
package net.cyronor.android.g3watchdogpro.prediction;

import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Usage predictor that only uses the usage monitored since counting started, ignoring any history.
 */
public final class AmnesicUsagePredictor implements UsagePredictor {

    private static final String LOG_TAG = "3gwp.AmnesicUsagePred";

    public AmnesicUsagePredictor() {
        /* This space intentionally left blank */
    }

    public String getName() {
        return "Amnesic usage predictor";
    }

    public long projectUsage(NetworkType nt, long currentCombinedUsage, long quotaOverage,
        Calendar quotaStartDate, Calendar quotaEndDate, long quotaStartCountingDateMs, TimeZone tz) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, String.format("calcProjectedUsageForQuota: " +
                "quotaStartDate=%s, quotaEndDate=%s, quotaStartCountingDateMs=%s",
                Util2.formatMediumDateTime(quotaStartDate),
                Util2.formatMediumDateTime(quotaEndDate),
                Util2.formatMediumDateTime(quotaStartCountingDateMs, quotaStartDate.getTimeZone())
            ));
        }

        // Elapsed time runs from the counting start, not the period start, so the rate covers only
        // time that was actually monitored.
        final long now = System.currentTimeMillis();
        final long periodElapsedMs = now - quotaStartCountingDateMs;
        final long periodStartUtcMs = quotaStartDate.getTimeInMillis();
        final long periodEndUtcMs = quotaEndDate.getTimeInMillis();
        final long periodDurationMs = periodEndUtcMs - periodStartUtcMs;
        // At least 1% of the period must have been monitored
        final long minBaseDays = periodDurationMs * 1L / 100L;
        if (periodElapsedMs < minBaseDays) {
            // A negative result means too little data. With that 7.2-hour minimum and 5 hours
            // elapsed, it returns -7,920,000.
            return -(minBaseDays  - periodElapsedMs);
        }
        // The span runs from the counting start to the period end, so the result is total usage
        // including what is already counted. For example, 100 MB over 3 days in a 30-day span
        // projects 1000 MB.
        final long periodRemainingTimeMs = periodEndUtcMs - quotaStartCountingDateMs;
        return (long) ((double) periodRemainingTimeMs * currentCombinedUsage / periodElapsedMs);
    }

    public long projectUsageForPeriod(NetworkType nt, long currentCombinedUsage, long periodStartDate, TimeZone tz) {
        final Calendar c = Util2.truncateToDay(tz);
        // Last millisecond of today in tz, computed as local midnight plus 86,400,000 ms minus 1.
        final long endOfDayMs = c.getTimeInMillis() + 86400000L - 1;
        final long nowMs = System.currentTimeMillis();
        final long elapsedMs = nowMs - periodStartDate;

        // At least 1% of a day must have been monitored
        if (elapsedMs < 864000L) {
            return -(864000L - elapsedMs);
        }
        // For example, counting from 08:00, it is now 12:00 with 40 MB used. The 16 hours to day
        // end over 4 hours elapsed projects about 160 MB.
        return (long) ((double)(endOfDayMs - periodStartDate) * currentCombinedUsage / elapsedMs);
    }

    public Calendar predictDate(NetworkType nt, long currentCombinedUsage, long quotaOverage, long quotaPeriodDurationMs,
                                long quotaStartCountingDateMs, long miscExtraUsage, TimeZone tz) {
        Calendar result = null;
        // Zero usage gives no rate, so null is returned instead of dividing by zero.
        if (currentCombinedUsage != 0) {
            final long now = System.currentTimeMillis();
            final long periodElapsedMs = now - quotaStartCountingDateMs;
            // Elapsed time is scaled by quota over usage and added to the counting start. For
            // example, 25% of the quota used in 10 days lands 40 days after the start. Unlike the
            // projections, there is no minimum-elapsed check here.
            final long date100 = quotaStartCountingDateMs
                + (long) (periodElapsedMs * ((double) quotaOverage / currentCombinedUsage));
            result = Calendar.getInstance(tz);
            result.setTimeInMillis(date100);
        }
        return result;
    }

    /**
     * The predictions read only their arguments and the clock, so these hooks have nothing to
     * refresh.
     */
    public void onLocalUsageChanged() {
        /* Amnesic usage predictor doesn't listen to these */
    }

    public void onRoamingUsageChanged() {
        /* Amnesic usage predictor doesn't listen to these */
    }

    @Override public void onLocalPeriodReset() {
        /* ... don't listen to these. */
    }

    @Override public void onLocalDataAdded() {
        /* ... don't listen to these. */
    }

    @Override public void onRoamingPeriodReset() {
        /* ... don't listen to these. */
    }

    @Override public final void onRoamingDataAdded() {
            /* ... don't listen to these. */
    }
}
