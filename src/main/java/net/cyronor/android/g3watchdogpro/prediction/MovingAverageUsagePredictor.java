package net.cyronor.android.g3watchdogpro.prediction;

import java.util.Calendar;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.usage.BilledUsageStore;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.TimedCount;
import net.cyronor.android.g3watchdogpro.usage.UsageDao;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

public class MovingAverageUsagePredictor implements UsagePredictor {
  
  /**
   * The fields are set before doUpdateMonitorEstimates, which reads both stores and the estimate
   * objects.
   */
  public MovingAverageUsagePredictor(BilledUsageStore billUsageStore, UsageDao usageDao, int monitoredDaysCount) {
    assert(billUsageStore != null);
    billedUsageStore = billUsageStore;
    assert(usageDao != null);
    usageHistory = usageDao;
    localEstimate = new UsageEstimate();
    roamingEstimate = new UsageEstimate();
    wifiEstimate = new UsageEstimate();
    quarterlyDaysCount = -1;
    assert(monitoredDaysCount > 0);
    if (monitoredDaysCount != quarterlyDaysCount) {
      quarterlyDaysCount = monitoredDaysCount;
      doUpdateMonitorEstimates(NetworkType.LOCAL);
      doUpdateMonitorEstimates(NetworkType.ROAMING);
      doUpdateMonitorEstimates(NetworkType.WIFI);
    }
  }
  
  @Override
  public String getPeriodName() {
    return "Moving average usage predictor";
  }

  @Override
  public final long calculateProjectedUsage(NetworkType networkType, long startUsage, long usageSoFar, Calendar quotaStartDate, Calendar quotaEndDate, long quotaStartCountingDateMs, TimeZone timeZone) {
    // Projects to the quota end date, using the whole quota span as the period length.
    return projectUsageAt(networkType, quotaEndDate, startUsage, quotaEndDate.getTimeInMillis() - quotaStartDate.getTimeInMillis(), quotaStartCountingDateMs, usageSoFar, timeZone);
  }
  
  @Override
  public final long calculateStart(NetworkType networkType, long usageSoFar, long billingStartDateMs, TimeZone timeZone) {
    // Project up to the last millisecond of today
    Calendar startOfDay = AppUtils.getStartOfDay(timeZone);
    // The last millisecond of today: start of tomorrow minus 1 ms.
    startOfDay.add(Calendar.DATE, 1);
    startOfDay.add(Calendar.MILLISECOND, -1);
    // A one-day length makes the 1% threshold 864,000 ms (14.4 min).
    return projectUsageAt(networkType, startOfDay, usageSoFar, 24 * 3600 * 1000, billingStartDateMs, usageSoFar, timeZone);
  }
  
  /**
   * Compute the date at which the quota is reached, using the moving average projection approach.
   * 
   * @return null if there is no reference usage or not enough monitored time
   */
  @Override
  public Calendar computePeriodBoundary(NetworkType networkType, long usageSoFar, 
                                        long periodQuota, long quotaLengthMs, 
                                        long startDateUtcMs, long referenceUsage, TimeZone readableTimeZone) {
    Calendar result = null;
    long now = System.currentTimeMillis();
    // Count elapsed time from the latest of start of today and period start
    long truncatedDateTimeReferenceMs = Math.max(AppUtils.getStartOfDay(readableTimeZone).getTimeInMillis(), startDateUtcMs);
    long elapsedCurrentPeriodPortionOfMs = (now - truncatedDateTimeReferenceMs);
    UsageEstimate bme = getEstimate(networkType);
    // Rate = (estimate bytes + referenceUsage) / (estimate span + elapsed time).
    long ACTPTP = bme.periodMillis + elapsedCurrentPeriodPortionOfMs;
    long ACPY = bme.usageBytes + referenceUsage;
    // We need at least 1% of the period as monitoring time, or too big error margin
    long minPeriodPortionOfMsForEstimation = 1 * quotaLengthMs / 100;
    // Zero usage gives no rate, and the division below would be by zero.
    if (ACPY == 0) {
      result = null;
    }
    else if (ACTPTP < minPeriodPortionOfMsForEstimation) {
      result = null;
    }
    else {
      // Remaining quota divided by the rate. For example, 2,000 MB over 20 days is 100 MB/day, so
      // 600 MB left gives 6 days from now. Over quota this is negative, which is a date in the
      // past.
      long longExtrapolation = (long)((double)ACTPTP * (periodQuota - usageSoFar) / ACPY);
      result = Calendar.getInstance(readableTimeZone);
      // longExtrapolation computed in millis, so we must set the calendar using its millis value
      result.setTimeInMillis(now + longExtrapolation);
    }
    return result;
  }
  
  @Override
  public final void load() {
    doUpdateMonitorEstimates(NetworkType.ROAMING);
  }

  @Override
  public final void reset() {
    doUpdateMonitorEstimates(NetworkType.LOCAL);
  }

  @Override
  public final void advance() {
    doUpdateMonitorEstimates(NetworkType.ROAMING);
  }

  @Override
  public final void rollOver() {
    doUpdateMonitorEstimates(NetworkType.LOCAL);
  }

  @Override
  public final void flush() {
    doUpdateMonitorEstimates(NetworkType.LOCAL);
  }

  @Override
  public final void save() {
    doUpdateMonitorEstimates(NetworkType.ROAMING);
  }
  
  /**
   * LOCAL and ROAMING come from billed usage; every other type comes from usage history. Both use
   * quarterlyDaysCount days.
   */
  private void doUpdateMonitorEstimates(NetworkType networkType) {
    UsageEstimate bme = getEstimate(networkType);
    TimedCount timedCount;
    switch (networkType) {
      case LOCAL:
      case ROAMING:
        timedCount = billedUsageStore.getTimedCount(networkType, quarterlyDaysCount);
        break;
      default:
        timedCount = usageHistory.getAverageUsage(quarterlyDaysCount);
    }
    bme.usageBytes = (timedCount.timeMs * timedCount.count);
    // count is scaled as days: 90 gives 7,776,000,000 ms.
    bme.periodMillis = (timedCount.count * 86400000L);
  }

  /** Projects usage at targetDate from the average usage rate; negative while not enough time was monitored. */
  protected long projectUsageAt(NetworkType networkType, Calendar targetDate, long startUsage, long quotaLengthMs, long startDateUtcMs, long usageSoFar, TimeZone readableTimeZone) {
    long result = 0;
    long now = System.currentTimeMillis();
    // Count elapsed time from the latest of start of today and period start
    long truncatedDateTimeReferenceMs = Math.max(AppUtils.getStartOfDay(readableTimeZone).getTimeInMillis(), startDateUtcMs);
    long elapsedCurrentPeriodPortionOfMs = (now - truncatedDateTimeReferenceMs);
    UsageEstimate bme = getEstimate(networkType);
    long ACTPTP2 = elapsedCurrentPeriodPortionOfMs + bme.periodMillis;
    long ACPY2 = usageSoFar + bme.usageBytes;
    // We need at least 1% of the period as monitoring time, or too big error margin
    long minPeriodPortionOfMsForEstimation = 1 * quotaLengthMs / 100;         
    // A negative result is the missing monitoring time in ms, not bytes.
    if (ACTPTP2 < minPeriodPortionOfMsForEstimation) {
      // Return a negative amount depending on how far we are from enough monitoring time
      result = -(minPeriodPortionOfMsForEstimation - ACTPTP2);
    }
    else {          
      long timeSinceNow = targetDate.getTimeInMillis() - now;
      // targetDate must not be before now.
      assert(timeSinceNow >= 0);
      double RUY = (double)ACPY2 / ACTPTP2;
      // A rate in bytes per ms, applied from now. For example, 3,000 MB over 30 days, projected 10
      // days ahead, adds 1,000 MB to startUsage.
      result = (long)(RUY * (double)timeSinceNow) + startUsage;
    }
    return result;
  }


  /**
   * Any type other than LOCAL or ROAMING uses the Wi-Fi estimate. The stored object is returned,
   * so writes through it update the estimate.
   */
  protected final UsageEstimate getEstimate(NetworkType networkType) {
    switch (networkType) {
      case LOCAL:
        return localEstimate;
      case ROAMING:
        return roamingEstimate;
      default:
        return wifiEstimate;
    }
  }

  // the billed usage store
  private BilledUsageStore billedUsageStore;
  // the usage history DAO
  private UsageDao usageHistory;
  // moving average usage estimates per network type
  protected UsageEstimate localEstimate, roamingEstimate, wifiEstimate;

  private int quarterlyDaysCount;
}
