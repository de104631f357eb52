/*
 * Receives the date picked in the dialog for the roaming start button and writes it back to the
 * activity and the button label.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.Button;

import java.util.Calendar;

final class DateSetCallback implements DateSelectedListener {
  DateSetCallback(DateButtonClickListener parent) {
    this.parent = parent;
  }

  @Override
  public final void onDateSet(Calendar cal) {
    // The assignment inside the argument first stores cal as the activity's roamingStartDate, then
    // formats that same object for the button text.
    parent.button.setText(SettingsActivity.formatDateTime(parent.activity.roamingStartDate = cal));
  }

  final DateButtonClickListener parent;
}
