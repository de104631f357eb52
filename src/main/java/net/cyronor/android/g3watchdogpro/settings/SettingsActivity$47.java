/*
 * Button click that opens the activity's date picker, seeded with the currently selected date. The
 * picker's result comes back through SettingsActivity$47$1, which updates the shared selected date
 * and this listener's dateButton.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.Button;

final class SettingsActivity$47 implements android.view.View.OnClickListener {
  final SettingsActivity activity;
  final Button dateButton;

  SettingsActivity$47(SettingsActivity settingsactivity, Button button) {
    activity = settingsactivity;
    dateButton = button;
  }

  @Override
  public final void onClick(View view) {
    SettingsActivity parentActivity = activity;
    parentActivity.showDatePicker(parentActivity.selectedDate, new SettingsActivity$47$1(this));
  }
}
