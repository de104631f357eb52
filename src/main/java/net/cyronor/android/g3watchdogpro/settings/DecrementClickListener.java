/*
 * Lowers the activity's shared counterValue by one on each click and shows the new value in
 * counterView, never going below 1.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

/**
 * Decreases the counter value, down to 1.
 */
final class DecrementClickListener implements View.OnClickListener {

	DecrementClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View v) {
		// At 1 the click does nothing.
		if (activity.counterValue > 1) {
			--activity.counterValue;
			activity.counterView.setText(Integer.toString(activity.counterValue));
		}
	}

	final SettingsActivity activity;
}
