/*
 * Nine usage metrics, with used, left and predicted values for mobile, roaming and Wi-Fi.
 */
package net.cyronor.android.g3watchdogpro.settings;

public enum UsageMetric {
  MOBILE_USED,
  MOBILE_LEFT,
  MOBILE_PREDICTED,
  ROAMING_USED,
  ROAMING_LEFT,
  ROAMING_PREDICTED,
  WIFI_USED,
  WIFI_LEFT,
  WIFI_PREDICTED,
  ;

}
