package net.cyronor.android.g3watchdogpro.usage.byapp;

/**
 * Possible result of killing background processes for an app.
 */
enum KillStatus {
  /** App not running. */
  NOT_RUNNING,
  /** App still uses data after its background processes were killed. */
  UNKILLABLE,
  /** An error occured while attempting to restrict app (exception raised). */
  KILL_ERROR
}
