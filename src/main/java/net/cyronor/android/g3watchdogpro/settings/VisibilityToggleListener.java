/*
 * On click, gives haptic feedback and flips a text view between shown and gone.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

final class VisibilityToggleListener implements View.OnClickListener {
	final SettingsActivity settings;
	final TextView text;

	VisibilityToggleListener(SettingsActivity settings, TextView text) {
		this.settings = settings;
		this.text = text;
	}

	public final void onClick(View aview) {
		aview.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		int visibility = View.GONE;
		// Only GONE turns into VISIBLE; a text view that is INVISIBLE is treated like a visible
		// one and becomes GONE.
		if (text.getVisibility() == View.GONE) {
			visibility = View.VISIBLE;
		}
		text.setVisibility(visibility);
	}
}
