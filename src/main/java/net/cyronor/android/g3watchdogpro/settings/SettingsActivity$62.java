package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

import net.cyronor.android.g3watchdogpro.sms.SmsHelper;

/**
 * Click handler that passes the activity to SmsHelper.openMarketListing.
 */
final class SettingsActivity$62 implements View.OnClickListener {
  SettingsActivity$62(SettingsActivity settingsactivity) {
    activity = settingsactivity;
  }

  @Override
  public final void onClick(View view) {
    SmsHelper.openMarketListing(activity);
  }

  final SettingsActivity activity;
}
