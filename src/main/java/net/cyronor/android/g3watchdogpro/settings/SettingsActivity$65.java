/*
 * Click handler that forwards the button it was built with to SettingsActivity.access$6200.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.Button;

final class SettingsActivity$65 implements View.OnClickListener {
  SettingsActivity$65(SettingsActivity settingsactivity, Button button) {
    activity = settingsactivity;
    this.button = button;
  }

  @Override
  public final void onClick(View view) {
    SettingsActivity.access$6200(activity, button);
  }

  final SettingsActivity activity;
  final Button button;
}
