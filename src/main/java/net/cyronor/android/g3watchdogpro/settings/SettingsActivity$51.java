/*
 * Check box handler that hides two sections while it is checked. It hides two more sections while
 * either it or the activity's mobile check box is checked.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;
import android.widget.LinearLayout;

final class SettingsActivity$51 implements CompoundButton.OnCheckedChangeListener {
  SettingsActivity$51(SettingsActivity settingsactivity, LinearLayout linearlayout, LinearLayout linearlayout1, LinearLayout linearlayout2, LinearLayout linearlayout3) {
    activity = settingsactivity;
    section1 = linearlayout;
    section2 = linearlayout1;
    section3 = linearlayout2;
    section4 = linearlayout3;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
    byte byte1 = 8;
    LinearLayout linearlayout = section1;
    byte byte0;
    // Sections 1 and 2 follow this box alone: checked gives 8 (View.GONE), unchecked gives 0
    // (View.VISIBLE).
    byte0 = !flag ? (byte) 0 : 8;
    linearlayout.setVisibility(byte0);
    linearlayout = section2;
    if (!flag)
      byte0 = 0;
    else
      byte0 = 8;
    linearlayout.setVisibility(byte0);
    boolean hideSections;
    // Sections 3 and 4 are shown only when both boxes are unchecked. If either one is checked,
    // they are set to GONE (byte1 is 8).
    if (!activity.mobileCheckBox.isChecked() && !flag)
      hideSections = false;
    else
      hideSections = true;
    LinearLayout linearlayout1 = section3;
    linearlayout1.setVisibility(hideSections ? 8 : 0);
    linearlayout = section4;
    linearlayout.setVisibility(!hideSections ? 0 : byte1);
  }

  final SettingsActivity activity;
  final LinearLayout section1;
  final LinearLayout section2;
  final LinearLayout section3;
  final LinearLayout section4;
}
