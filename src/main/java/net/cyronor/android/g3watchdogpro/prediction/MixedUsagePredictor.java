package net.cyronor.android.g3watchdogpro.prediction;

import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.UsageProvider;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageProvider;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Mixed usage predictor for :
 * <ul>
 * <li>projectUsage()</li>
 * <li>projectUsageForPeriod()</li>
 * <li>predictDate()</li>
 * </ul>
 * Globally a mix of amnesic usage predictor and moving average one.
 */
public class MixedUsagePredictor extends MovingAveragePredictor {
    private static final String LOG_TAG = "3gwp.MixedUsagePred";

    /**
     * Stats for all three network types are loaded by the superclass constructor.
     */
    public MixedUsagePredictor(UsageProvider usageProvider, WifiUsageProvider quotas, int periodDays) {
        super(usageProvider, quotas, periodDays);
    }

    public final String getName() {
        return "Mixed usage predictor";
    }

    public final Calendar predictDate(NetworkType nt, long currentCombinedUsage, long quotaOverage,
                                      long quotaPeriodDurationMs, long quotaStartCountingDateMs, long miscExtraUsage, TimeZone tz) {

        final long now = System.currentTimeMillis();
        final long elapsedMs = now - quotaStartCountingDateMs;
        // quotaPeriodDurationMs is the period length in ms. With less than 1% elapsed, the rate since
        // counting is too short to use.
        if (elapsedMs < 1L * quotaPeriodDurationMs / 100L) {
            // Counting started less than 1% of the period ago
            logPrediction(nt, "not enough monitored time for amnesic prediction --> fall back moving average prediction.");
            return super.predictDate(nt, currentCombinedUsage, quotaOverage, quotaPeriodDurationMs, quotaStartCountingDateMs,
                miscExtraUsage, tz);
        }

        final double RUa = currentCombinedUsage;  // Usage since counting started
        final double elapsedMsDouble = elapsedMs;

        // Use moving average monitored data
        final Sums s = statsFor(nt);
        final double RUma = s.totalUsage;
        final double Wms = s.windowMs;

        // With no usage in history or since counting, the quota is never reached.
        if (RUma == 0 && RUa == 0) {
            logPrediction(nt, "no reference usage (RUma==RUa==0), infinite projected date --> null");
            return null;
        }

        // Solve 2nd-degree polynomial equation a*x² + b*x + c = 0, x being the time from now
        // at which usage reaches the quota:
        //      a  == (RUma/Wms - RUa/elapsed) / periodDuration
        //      b  == RUa/elapsed
        //      c  == currentUsage - quota
        final double a = (Wms > 0 ? RUma / (Wms * quotaPeriodDurationMs) : 0) - RUa / (quotaPeriodDurationMs * elapsedMsDouble);
        final double b = RUa / elapsedMsDouble;
        final double c = currentCombinedUsage - quotaOverage;

        double x;
        if (a == 0) {
            if (b == 0) {
                logPrediction(nt, "b==0, infinite projected date --> null");
                return null;
            }
            // Linear case, when the history and current rates are equal. Example: 1000 MB left at
            // 100 MB/day gives 10 days.
            x = -c / b;
        } else {
            final double d = b * b - c * (4 * a);    // Discriminant
            if (d < 0) {
                logPrediction(nt, "no solution, discriminant < 0 --> null");
                return null;
            }
            if (d == 0) {
                // Double root.
                x = -b / (a * 2);
            } else {
                final double sqrt = Math.sqrt(d);
                final double x1 = ((-b) - sqrt) / (2 * a);
                final double x2 = ((-b) + sqrt) / (a * 2);
                // Not yet reached: keep the smaller non-negative root. Already exceeded: keep the
                // larger negative root, i.e. a date in the past.
                if (currentCombinedUsage <= quotaOverage) {
                    // Quota not reached yet: take the smaller root if it is not negative
                    assert x1 > 0 || x2 > 0;
                    if (x1 < x2) {
                        x = (x1 >= 0 ? x1 : x2);    // = x1 if >= 0
                    } else {
                        x = (x2 >= 0 ? x2 : x1);    // = x2 if >= 0
                    }
                } else {
                    // Quota already exceeded: take the larger root if it is negative
                    assert x1 < 0 || x2 < 0;
                    if (x1 > x2) {
                        x = (x1 < 0 ? x1 : x2);    // = x1 if < 0
                    } else {
                        x = (x2 < 0 ? x2 : x1);    // = x2 if < 0
                    }
                }
                logPrediction(nt, "solutions x1=%s, x2=%s => x=%s", x1, x2, x);
            }
        }

        // x is ms from now; it is truncated toward zero.
        final long predictedUtcTimeMs = (long) x + now;
        final Calendar result = Calendar.getInstance(tz);
        result.setTimeInMillis(predictedUtcTimeMs);
        logPrediction(nt, "periodQuota=%s; OK --> 100%% date: %s",
            Util2.formatFileSizeCompact(quotaOverage),
            Util2.formatDateTimeLongTime(result));

        return result;
    }

    /**
     * The message is formatted only when debug logging is enabled for this tag.
     */
    private static void logPrediction(NetworkType nt, String format, Object... args) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.println(Log.DEBUG, LOG_TAG, String.format("getPredicted100PercentUsageDate(type=%s): %s", nt,
                String.format(format, args)));
        }
    }

    /**
     * Computes predicted usage with the moving average solution if counting just started,
     * otherwise by weighing the moving average projection against the projection of the usage
     * since counting started.
     */
    @Override protected final long computeUsage(NetworkType nt, Calendar calendar, long avg_base_usage, long quotaPeriodDurationMs,
                                                long projectionStartDate, long miscExtraUsage, TimeZone tz) {
        final long nowMs = System.currentTimeMillis();
        // Less than 1% of the period since counting started: use the moving average alone.
        if (nowMs - projectionStartDate < 1L * quotaPeriodDurationMs / 100L) {
            return super.computeUsage(nt, calendar, avg_base_usage, quotaPeriodDurationMs, projectionStartDate, miscExtraUsage, tz);
        }

        final Sums s = statsFor(nt);
        final long projectedMs = calendar.getTimeInMillis() - nowMs;

        assert projectedMs >= 0;

        final long elapsedMs = nowMs - projectionStartDate;

        // Monitored values for the N last days
        final long rxTxUsageFromMmsMs = s.totalUsage;
        final long mmsWindowTotMs = s.windowMs;

        // Projection of the usage since counting started
        final long RdhWith0 = (long) ((double) projectedMs / elapsedMs * avg_base_usage);

        // Projection of the moving average usage, weighted by the share of the period still to come
        final long RdhWith1;
        final double w1;
        if (mmsWindowTotMs > 0) {
            RdhWith1 = (long) (rxTxUsageFromMmsMs * ((double) projectedMs / mmsWindowTotMs));
            // Weight of the history projection is the share of the quota period still to come.
            // Example: 20 of 30 days left gives w1 ≈ 0.67 and w0 ≈ 0.33.
            w1 = (double) projectedMs / quotaPeriodDurationMs;
        } else {
            // No history window: only the projection since counting counts.
            RdhWith1 = 0;
            w1 = 0.0;
        }
        final double w0 = 1.0 - w1;

        final long rHd = (long) (w1 * RdhWith1 + RdhWith0 * w0);
        long usage = rHd + avg_base_usage;

        return usage;
    }
}
