/*
 * Six counter types, with used, left and predicted values for each plan and day.
 */
package net.cyronor.android.g3watchdogpro.settings;

  public enum PlanCounterType {
    PLAN_USED,
    PLAN_LEFT,
    PLAN_PREDICTED,
    DAY_USED,
    DAY_LEFT,
    DAY_PREDICTED,
    ;
}
