package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

/**
 * When the password field gains focus and still holds the default password text, the field is
 * emptied so typing starts fresh.
 */
final class SettingsActivity$60 implements View.OnFocusChangeListener {
  SettingsActivity$60(SettingsActivity settingsactivity) {
    activity = settingsactivity;
  }

  @Override
  public final void onFocusChange(View view, boolean flag) {
    // Losing focus does nothing, and any text other than the default is kept.
    if (flag && activity.defaultPassword.equals(activity.passwordField.getText().toString()))
      activity.passwordField.setText("");
  }

  final SettingsActivity activity;
}
