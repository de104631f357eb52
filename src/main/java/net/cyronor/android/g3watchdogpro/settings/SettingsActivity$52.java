/*
 * Keeps the forced-IMSI flag and value on the activity in step with a check box and the IMSI
 * spinner.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;
import android.widget.Spinner;

final class SettingsActivity$52 implements CompoundButton.OnCheckedChangeListener {
  SettingsActivity$52(SettingsActivity settingsactivity, Spinner spinner) {
    activity = settingsactivity;
    imsiSpinner = spinner;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
    activity.forceImsi = flag;
    SettingsActivity settingsactivity = activity;
    String s;
    // When the box is on, the spinner's selected item is cast to String. When it is off, the
    // stored IMSI is cleared to an empty string.
    if (flag)
      s = (String) imsiSpinner.getSelectedItem();
    else
      s = "";
    settingsactivity.forcedImsi = s;
  }

  final SettingsActivity activity;
  final Spinner imsiSpinner;
}
