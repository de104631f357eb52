/*
 * Four possible sources for an APN setting, one of which is UNKNOWN.
 */
package net.cyronor.android.g3watchdogpro.settings;

public enum ApnSource {
  UNKNOWN,
  APNDROID,
  JUICEDEFENDER,
  BUILTIN;
  }
