/*
 * Check box handler that makes one section visible (0) while checked and sets it to View.GONE (8)
 * while unchecked.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;
import android.widget.LinearLayout;

final class SettingsActivity$64 implements CompoundButton.OnCheckedChangeListener {
  SettingsActivity$64(SettingsActivity settingsactivity, LinearLayout linearlayout) {
    activity = settingsactivity;
    section = linearlayout;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
    LinearLayout linearlayout = section;
    byte byte0;
    if (flag)
      byte0 = 0;
    else
      byte0 = 8;
    linearlayout.setVisibility(byte0);
  }

  final SettingsActivity activity;
  final LinearLayout section;
}
