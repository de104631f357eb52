/*
 * Opens the date/time dialog on the activity's roaming start date, with the time part shown, and
 * feeds the picked value back through DateSetCallback.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.Button;

final class DateButtonClickListener implements View.OnClickListener {
  DateButtonClickListener(SettingsActivity activity, Button button) {
    this.activity = activity;
    this.button = button;
  }

  @Override
  public final void onClick(View v) {
    // The callback keeps this listener so it can later reach both the activity's date field and
    // the button whose label shows it.
    activity.showDateTimeDialog(activity.roamingStartDate, true, new DateSetCallback(this));
  }

  final SettingsActivity activity;
  final Button button;
}
