/*
 * Makes a text field's input type take effect only on the first touch: the listener applies the
 * stored type once, then removes itself from the field.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.MotionEvent;
import android.view.View;

final class SettingsActivity$44 implements View.OnTouchListener {
  SettingsActivity$44(SettingsActivity settingsactivity, int i) {
    activity = settingsactivity;
    inputType = i;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    activity.inputField.setInputType(inputType);
    activity.inputField.setOnTouchListener(null);
    // Returning false leaves the touch unconsumed, so the field still handles it normally, for
    // example by taking focus.
    return false;
  }

  final SettingsActivity activity;
  final int inputType;
}
