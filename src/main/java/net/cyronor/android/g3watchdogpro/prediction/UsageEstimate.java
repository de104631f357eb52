package net.cyronor.android.g3watchdogpro.prediction;

/**
 * Usage estimate as a [usage-bytes, period-ms] pair.
 */
public final class UsageEstimate {

  // Usage in bytes for a given estimate 
  long usageBytes;
  // Period duration in ms for a given estimate
  long periodMillis;
  
  /**
   * Only created inside this package. Both fields start at 0 until they are updated.
   */
  protected UsageEstimate() {
  }
  
}
