/*
 * On the first touch of the password field, restores its saved input type and then detaches
 * itself.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.MotionEvent;
import android.view.View;

final class InputTypeRestoreTouchListener implements View.OnTouchListener {

	public boolean onTouch(final View v, final MotionEvent event) {
		activity.passwordField.setInputType(inputType);
		activity.passwordField.setOnTouchListener(null);
		// Returning false leaves the touch unconsumed, so the field still handles it normally.
		return false;
	}

	InputTypeRestoreTouchListener(final SettingsActivity activity, final int inputType) {
		this.activity = activity;
		this.inputType = inputType;
	}

	final SettingsActivity activity;
	final int inputType;
}
