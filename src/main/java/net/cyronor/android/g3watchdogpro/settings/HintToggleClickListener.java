/*
 * Toggles a hint text between shown and hidden on each click, with long-press haptic feedback on
 * the clicked view.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

final class HintToggleClickListener implements View.OnClickListener {

	public void onClick(final View v) {
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		// Any state other than GONE, including INVISIBLE, counts as shown, so the click hides it.
		hintView.setVisibility(hintView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
	}

	HintToggleClickListener(final SettingsActivity activity, final TextView hintView) {
		this.activity = activity;
		this.hintView = hintView;
	}

	final SettingsActivity activity;
	final TextView hintView;
}
