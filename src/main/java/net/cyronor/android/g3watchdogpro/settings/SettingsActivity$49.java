package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.TextView;

/**
 * Click handler that gives haptic feedback and shows or hides a text view.
 */
final class SettingsActivity$49 implements View.OnClickListener {
  SettingsActivity$49(SettingsActivity settingsactivity, TextView textview) {
    activity = settingsactivity;
    this.textview = textview;
  }

  @Override
  public final void onClick(View view) {
    view.performHapticFeedback(0);
    view = textview;
    byte byte0;
    // 8 is View.GONE and 0 is View.VISIBLE, so a hidden view is shown and any other state,
    // INVISIBLE included, becomes GONE.
    if (view.getVisibility() == 8)
      byte0 = 0;
    else
      byte0 = 8;
    view.setVisibility(byte0);
  }

  final SettingsActivity activity;
  final TextView textview;
}
