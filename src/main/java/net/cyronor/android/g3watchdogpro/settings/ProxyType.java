/*
 * The two proxy types, PLAIN and TRANSPARENT.
 */
package net.cyronor.android.g3watchdogpro.settings;

public enum ProxyType {
  PLAIN,
  TRANSPARENT
}
