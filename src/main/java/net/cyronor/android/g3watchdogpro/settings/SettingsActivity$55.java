package net.cyronor.android.g3watchdogpro.settings;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Seek bar handler that stores progress directly as an hour count and relabels the text view on
 * every change, whether the user or code made it.
 */
final class SettingsActivity$55 implements SeekBar.OnSeekBarChangeListener {
  SettingsActivity$55(SettingsActivity settingsactivity, TextView textview) {
    activity = settingsactivity;
    this.textview = textview;
  }

  @Override
  public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
    // There is no offset here, unlike the day bar, so progress 0 stores 0 hours.
    activity.hoursValue = i;
    textview.setText(activity.formatHourCount(activity.hoursValue));
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekbar) {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekbar) {
  }

  final SettingsActivity activity;
  final TextView textview;
}
