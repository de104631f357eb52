package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stores the selected spinner item's id, cast to int, as the activity's range type.
 */
final class SettingsActivity$59 implements AdapterView.OnItemSelectedListener {
  SettingsActivity$59(SettingsActivity settingsactivity) {
    activity = settingsactivity;
  }

  @Override
  public final void onItemSelected(AdapterView<?> adapterview, View view, int i, long l) {
    activity.rangeType = (int) l;
  }

  @Override
  public final void onNothingSelected(AdapterView<?> adapterview) {
  }

  final SettingsActivity activity;
}
