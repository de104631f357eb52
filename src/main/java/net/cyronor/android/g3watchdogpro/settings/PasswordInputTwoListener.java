/*
 * Touch listener that, on the first touch of the view it is attached to, switches the second edit
 * text to the stored input type and then detaches itself.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.MotionEvent;
import android.view.View;

final class PasswordInputTwoListener
    implements android.view.View.OnTouchListener {
    final SettingsActivity activity;
    final int inputType;

    PasswordInputTwoListener(SettingsActivity settingsActivity, int type) {
        activity = settingsActivity;
        inputType = type;
    }

    public final boolean onTouch(View view, MotionEvent event) {
        activity.secondEditText.setInputType(inputType);
        activity.secondEditText.setOnTouchListener(null);
        // Returning false lets the touch go on to the view's normal handling.
        return false;
    }
}
