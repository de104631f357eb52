/*
 * Seek bar handler that maps progress to a day count and relabels the text view on every change,
 * whether the user or code made it.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.SeekBar;
import android.widget.TextView;

final class SettingsActivity$54 implements SeekBar.OnSeekBarChangeListener {
  SettingsActivity$54(SettingsActivity settingsactivity, TextView textview) {
    activity = settingsactivity;
    this.textview = textview;
  }

  @Override
  public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
    // Progress is zero-based while days start at one: progress 0 stores 1 day and progress 6
    // stores 7.
    activity.dayCount = i + 1;
    textview.setText(activity.formatDayCount(activity.dayCount));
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
