/*
 * Prediction modes, including UNKNOWN and a MIXED mode.
 */
package net.cyronor.android.g3watchdogpro.settings;

public enum PredictionMode {
  UNKNOWN, AMNESIC, MOVING_AVERAGE, MIXED
}
