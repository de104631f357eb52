/*
 * Reset periods, in day, week and month units.
 */
package net.cyronor.android.g3watchdogpro.settings;

public enum ResetPeriod {
  DAY,
  WEEK,
  MONTH
}
