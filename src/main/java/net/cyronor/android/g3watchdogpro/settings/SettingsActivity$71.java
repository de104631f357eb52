/*
 * Time picker callback that stores the chosen time as minutes since midnight and shows it through
 * formatMinutes.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

final class SettingsActivity$71 implements TimePickerDialog.OnTimeSetListener {
  SettingsActivity$71(SettingsActivity settingsactivity, TextView textview) {
    activity = settingsactivity;
    this.textview = textview;
  }

  @Override
  public final void onTimeSet(TimePicker timepicker, int i, int j) {
    // Hour i and minute j combine as i*60+j, so 14:30 becomes 870.
    activity.timeMinutes = i * 60 + j;
    textview.setText(SettingsActivity.formatMinutes(activity.timeMinutes));
  }

  final SettingsActivity activity;
  final TextView textview;
}
