/*
 * On each click, plays long-press haptic feedback on the clicked view and flips the target text
 * view between shown and GONE.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

/**
 * Click listener that toggles the visibility of a view between VISIBLE and
 * GONE.
 */
final class ToggleVisibilityClickListener2 implements View.OnClickListener {

	ToggleVisibilityClickListener2(SettingsActivity activity, TextView overLimitOptionsLayout) {
		this.activity = activity;
		this.view = overLimitOptionsLayout;
	}

	public void onClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		// Any state other than GONE, including INVISIBLE, counts as shown, so an invisible view
		// becomes GONE rather than visible.
		int visibility = (view.getVisibility() != View.GONE) ? View.GONE : View.VISIBLE;
		view.setVisibility(visibility);
	}

	final SettingsActivity activity;

	final TextView view;
}
