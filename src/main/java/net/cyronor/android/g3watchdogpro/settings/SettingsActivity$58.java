package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stores the selected spinner item's id, cast to int, as the activity's period type.
 */
final class SettingsActivity$58 implements AdapterView.OnItemSelectedListener {
  SettingsActivity$58(SettingsActivity settingsactivity) {
    activity = settingsactivity;
  }

  @Override
  public final void onItemSelected(AdapterView<?> adapterview, View view, int i, long l) {
    activity.periodType = (int) l;
  }

  @Override
  public final void onNothingSelected(AdapterView<?> adapterview) {
  }

  final SettingsActivity activity;
}
