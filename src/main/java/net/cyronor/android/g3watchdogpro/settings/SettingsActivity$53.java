/*
 * Copies the IMSI spinner's selected item into the activity's forcedImsi on every selection,
 * whether or not forceImsi is set. A value cleared by the check box listener comes back on the
 * next selection.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

final class SettingsActivity$53 implements AdapterView.OnItemSelectedListener {
  SettingsActivity$53(SettingsActivity settingsactivity, Spinner spinner) {
    activity = settingsactivity;
    imsiSpinner = spinner;
  }

  @Override
  public final void onItemSelected(AdapterView<?> adapterview, View view, int i, long l) {
    activity.forcedImsi = (String) imsiSpinner.getSelectedItem();
  }

  @Override
  public final void onNothingSelected(AdapterView<?> adapterview) {
  }

  final SettingsActivity activity;
  final Spinner imsiSpinner;
}
