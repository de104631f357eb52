/*
 * Five alert conditions, from NEVER and ALWAYS through to the warning and quota levels.
 */
package net.cyronor.android.g3watchdogpro.settings;

public enum AlertCondition {
  NEVER,
  ALWAYS,
  IF_3G_ON,
  OVER_WARNING,
  OVER_QUOTA,
}
