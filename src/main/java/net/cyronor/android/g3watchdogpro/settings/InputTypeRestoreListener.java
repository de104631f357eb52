/*
 * Gives a one-shot touch handler that restores the activity's input field to a saved input type
 * the first time the field is touched.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.MotionEvent;
import android.view.View;

final class InputTypeRestoreListener implements View.OnTouchListener {
    InputTypeRestoreListener(SettingsActivity activity, int inputType) {
      this.activity = activity;
      this.inputType = inputType;
    }
    @Override
    public final boolean onTouch(View arg0, MotionEvent arg1) {
      // The change always goes to activity.inputEdit, whatever view actually received the touch.
      activity.inputEdit.setInputType(inputType);
      // Removing itself makes the restore happen only on the first touch.
      activity.inputEdit.setOnTouchListener(null);
      return false;  // Let the view handle the touch as usual.
      
    }
    final SettingsActivity activity;
    final int inputType;
  }
