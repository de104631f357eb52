package net.cyronor.android.g3watchdogpro;

import android.app.Activity;
import android.view.View;

/** Internal class that implements the {@link View.OnClickListener} interface. */
final class NextClickListener implements View.OnClickListener {
	final WelcomeActivity activity;

	NextClickListener(final WelcomeActivity theActivity) {
		this.activity = theActivity;
	}

	@Override
	public final void onClick(final View v) {
		// Return ok and finish.
		this.activity.setResult(Activity.RESULT_OK);
		// The result is set before finish() so that the caller receives RESULT_OK.
		this.activity.finish();
	}
}
