package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stores the selected spinner item's id, cast to int, as the activity's graph style.
 */
final class SettingsActivity$57 implements AdapterView.OnItemSelectedListener {
  SettingsActivity$57(SettingsActivity settingsactivity) {
    activity = settingsactivity;
  }

  @Override
  public final void onItemSelected(AdapterView<?> adapterview, View view, int i, long l) {
    activity.graphStyle = (int) l;
  }

  @Override
  public final void onNothingSelected(AdapterView<?> adapterview) {
  }

  final SettingsActivity activity;
}
