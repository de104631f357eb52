/*
 * On click, gives haptic feedback and asks the settings screen to toggle a section, passing the
 * stored button value and a value picked from the current visibility of a watched view.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.HapticFeedbackConstants;
import android.view.View;

final class ToggleSectionClickListener implements View.OnClickListener {
	final View toggledView;
	final SettingsActivity settings;
	/**
	 * onValue and offValue are passed as given; the watched view's visibility is read at click
	 * time, not at construction.
	 */
	final int onValue, offValue, button;

	ToggleSectionClickListener(SettingsActivity settings,
			View toggledView, int onValue, int offValue, int button) {
		this.settings = settings;
		this.toggledView = toggledView;
		this.onValue = onValue;
		this.offValue = offValue;
		this.button = button;
	}

	public final void onClick(View aview) {
		aview.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		// A visible section passes onValue, otherwise offValue; INVISIBLE counts as hidden.
		int value = toggledView.getVisibility() == View.VISIBLE ? onValue : offValue;
		settings.toggleSection(button, value);
	}
}
