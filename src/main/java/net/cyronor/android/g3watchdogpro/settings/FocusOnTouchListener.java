package net.cyronor.android.g3watchdogpro.settings;

import android.view.MotionEvent;
import android.view.View;

/**
 * Listener that requests focus on a view when it is touched.
 */
final class FocusOnTouchListener implements View.OnTouchListener {

	FocusOnTouchListener(SettingsActivity activity) {
		this.activity = activity;
	}

	public final boolean onTouch(View v, MotionEvent event) {
		v.requestFocusFromTouch();
		// Returning false leaves the touch unconsumed, so the view still handles it as usual.
		return false;
	}

	final SettingsActivity activity;
}
