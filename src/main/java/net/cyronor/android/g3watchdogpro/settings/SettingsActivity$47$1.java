/*
 * Callback from the date picker: it stores the chosen calendar as the activity's selected date and
 * shows it, formatted as a medium date, on the enclosing listener's button.
 */
package net.cyronor.android.g3watchdogpro.settings;

import java.util.Calendar;

import net.cyronor.android.g3watchdogpro.util.Util2;

final class SettingsActivity$47$1 implements net.cyronor.android.g3watchdogpro.settings.SettingsActivity.DateSetListener {

  @Override
  public final void onDateSet(Calendar calendar) {
    SettingsActivity$47 picker = parent;
    picker.activity.selectedDate = calendar;
    picker.dateButton.setText(Util2.formatMediumDate(calendar));
  }

  SettingsActivity$47$1(SettingsActivity$47 settingsactivity47) {
    parent = settingsactivity47;
  }

  final SettingsActivity$47 parent;
}
