/*
 * Holds one setting row: its IMSI, name and string value.
 */
package net.cyronor.android.g3watchdogpro.settings;

public final class SettingRow {
  public SettingRow(SettingsDao dao) {
    this.dao = dao;
    }
  public long imsi;
  public String name;
  public String value;
  final SettingsDao dao;
  }
