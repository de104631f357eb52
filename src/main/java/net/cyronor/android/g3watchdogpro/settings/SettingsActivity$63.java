package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

import net.cyronor.android.g3watchdogpro.R;

/**
 * Click handler for the SMS report check box; by this point the click has already toggled the
 * box's state.
 */
final class SettingsActivity$63 implements View.OnClickListener {
  SettingsActivity$63(SettingsActivity settingsactivity) {
    activity = settingsactivity;
  }

  @Override
  public final void onClick(View view) {
    // Only a box that is now checked needs the SMS permission. If checkSmsPermission, given the
    // lSendReportSms string, returns false, the box is turned back off.
    if (activity.smsReportCheck.isChecked()) {
      SettingsActivity settingsactivity = activity;
      if (!settingsactivity.checkSmsPermission(R.string.lSendReportSms))
        settingsactivity.smsReportCheck.setChecked(false);
    }
  }

  final SettingsActivity activity;
}
