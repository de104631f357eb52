/*
 * Check box handler that switches quota entry between a fixed state and an editable state. When
 * checked, it sets the quota to 0, forces the unit to index 2 in both the activity fields and the
 * spinner, disables those inputs and hides six sections. When unchecked, it re-enables the inputs
 * and shows the sections.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import net.cyronor.android.g3watchdogpro.report.UsageReportsActivity;

final class SettingsActivity$50 implements CompoundButton.OnCheckedChangeListener {
  SettingsActivity$50(SettingsActivity settingsactivity, Spinner spinner, LinearLayout linearlayout, LinearLayout linearlayout1, LinearLayout linearlayout2, LinearLayout linearlayout3, LinearLayout linearlayout4, LinearLayout linearlayout5) {
    activity = settingsactivity;
    unitSpinner = spinner;
    section1 = linearlayout;
    section2 = linearlayout1;
    section3 = linearlayout2;
    section4 = linearlayout3;
    section5 = linearlayout4;
    section6 = linearlayout5;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
    byte byte0;
    byte byte1;
    byte byte2;
    // The unit spinner selection is set first and the multiplier is taken from the same index, so
    // the two stay consistent. Unchecking does not restore the earlier quota or unit.
    if (flag) {
      activity.quotaField.setText("0");
      activity.unitIndex = 2;
      unitSpinner.setSelection(activity.unitIndex);
      activity.unitMultiplier = UsageReportsActivity.volumeUnitMultiplier(activity.unitIndex);
    }
    activity.quotaField.setEnabled(!flag);
    unitSpinner.setEnabled(!flag);
    // Checked maps to 8 (View.GONE) and unchecked to 0 (View.VISIBLE). All six sections share this
    // one value.
    if (flag)
      byte0 = 8;
    else
      byte0 = 0;
    byte1 = byte0;
    section1.setVisibility(byte1);
    byte2 = byte0;
    section2.setVisibility(byte2);
    section3.setVisibility(byte2);
    section4.setVisibility(byte2);
    section5.setVisibility(byte2);
    section6.setVisibility(byte2);
  }

  final SettingsActivity activity;
  final LinearLayout section1;
  final LinearLayout section2;
  final LinearLayout section3;
  final LinearLayout section4;
  final LinearLayout section5;
  final LinearLayout section6;
  final Spinner unitSpinner;
}
