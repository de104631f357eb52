package net.cyronor.android.g3watchdogpro.prediction;

import java.util.Calendar;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

/**
 * Common interface for usage projections.
 */
public interface UsagePredictor {
    /**
     * Returns predictor name.
     */
    String getName();

    /**
     * Predicts amount of traffic that'll be monitored at end of the quota period.
     *
     * @param type               Network type for which usage projection is made.
     * @param currentCombinedUsage Usage monitored since counting started.
     * @param quotaOverage       Extra usage taken into account by some predictors.
     * @param quotaStartDate     Start date of the quota period.
     * @param quotaEndDate       End date of the quota period.
     * @param quotaStartCountingDateMs When monitored usage count actually started.
     * @param tz                 Time zone, used for date calculation.
     * @return Projected usage, or a negative value (minus the time still to be monitored)
     * when too little time has been monitored.
     */
    long projectUsage(NetworkType type, long currentCombinedUsage, long quotaOverage,
                      Calendar quotaStartDate, Calendar quotaEndDate,
                      long quotaStartCountingDateMs, TimeZone tz);

    /**
     * Predicts usage at the end of the current day.
     *
     * @param type Network type for which usage projection is made.
     * @param currentCombinedUsage Usage monitored since counting started.
     * @param periodStartDate When monitored usage count actually started.
     * @param tz Time zone, used for date calculation.
     */
    long projectUsageForPeriod(NetworkType type, long currentCombinedUsage,
                               long periodStartDate, TimeZone tz);

    /**
     * Predict date at which quota is reached.
     *
     * @param type                Network type for which date prediction is performed.
     * @param currentCombinedUsage Usage monitored since counting started.
     * @param quotaOverage        Quota to reach.
     * @param quotaPeriodDurationMs Length of the quota period, in ms.
     * @param quotaStartCountingDateMs When monitored usage count actually started.
     * @param miscExtraUsage      Extra usage taken into account by some predictors.
     * @param tz                  Time zone, used for date calculation.
     * @return Null if no prediction possible, Calendar object with expected date otherwise.
     */
    Calendar predictDate(NetworkType type, long currentCombinedUsage, long quotaOverage,
                         long quotaPeriodDurationMs, long quotaStartCountingDateMs, long miscExtraUsage,
                         TimeZone tz);

    /**
     * Notifies the predictor that local usage changed.
     */
    void onLocalUsageChanged();

    /**
     * Notifies the predictor that roaming usage changed.
     */
    void onRoamingUsageChanged();

    /**
     * Notifies the predictor that the local period was reset.
     */
    void onLocalPeriodReset();

    /**
     * Notifies the predictor that local data was added.
     */
    void onLocalDataAdded();

    /**
     * Notifies the predictor that the roaming period was reset.
     */
    void onRoamingPeriodReset();

    /**
     * Notifies the predictor that roaming data was added.
     */
    void onRoamingDataAdded();
}
