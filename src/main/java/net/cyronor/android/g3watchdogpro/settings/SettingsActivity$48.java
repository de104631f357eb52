package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;

import net.cyronor.android.g3watchdogpro.report.UsageReportsActivity;

/**
 * Keeps the activity's volume unit choice and its scale factor in step with a spinner.
 */
final class SettingsActivity$48 implements AdapterView.OnItemSelectedListener {
  SettingsActivity$48(SettingsActivity settingsactivity) {
    activity = settingsactivity;
  }

  @Override
  public final void onItemSelected(AdapterView<?> adapterview, View view, int i, long l) {
    // The item id is compared with the stored selection, so picking the same unit again skips the
    // multiplier lookup and leaves unitScale untouched.
    if (l != (long) activity.unitSelection) {
      activity.unitSelection = (int) l;
      activity.unitScale = UsageReportsActivity.volumeUnitMultiplier(activity.unitSelection);
    }
  }

  @Override
  public final void onNothingSelected(AdapterView<?> adapterview) {
  }

  final SettingsActivity activity;
}
