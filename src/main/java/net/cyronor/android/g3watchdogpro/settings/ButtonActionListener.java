/*
 * Forwards a click to the settings screen's init method, passing the button given at construction
 * rather than the clicked view.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.Button;

final class ButtonActionListener implements View.OnClickListener {
	final SettingsActivity settings;
	final Button button;

	ButtonActionListener(SettingsActivity settings, Button button) {
		this.settings = settings;
		this.button = button;
	}

	public final void onClick(View v) {
		settings.init(button);
	}
}
