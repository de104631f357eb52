/*
 * Raises the activity's shared counterValue by one on each click and shows the new value in
 * counterView, never going above 30.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

/**
 * Increases the counter value, up to 30.
 */
final class IncrementClickListener implements View.OnClickListener {

	IncrementClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View v) {
		// At 30 the click does nothing.
		if (activity.counterValue < 30) {
			++activity.counterValue;
			activity.counterView.setText(Integer.toString(activity.counterValue));
		}
	}

	final SettingsActivity activity;
}
