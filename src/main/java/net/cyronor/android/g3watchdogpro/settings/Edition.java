package net.cyronor.android.g3watchdogpro.settings;

public enum Edition {
  PRO, FREE
}
