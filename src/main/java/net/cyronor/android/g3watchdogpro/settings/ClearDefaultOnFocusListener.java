/*
 * Empties the default text field when it gains focus while it still holds the default text.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

final class ClearDefaultOnFocusListener implements View.OnFocusChangeListener {
	final SettingsActivity settings;

	ClearDefaultOnFocusListener(SettingsActivity settings) {
		this.settings = settings;
	}

	public final void onFocusChange(View v, boolean hasFocus) {
		// Text the user has changed is kept, and losing focus does not put the default back.
		if (hasFocus && settings.defaultText.equals(settings.defaultTextEdit.getText().toString())) {
			settings.defaultTextEdit.setText("");
		}
	}
}
