package net.cyronor.android.g3watchdogpro;

import android.view.View;

/** Internal class that implements the {@link View.OnClickListener} interface. */
final class CancelClickListener implements View.OnClickListener {
	final WelcomeActivity activity;

	CancelClickListener(final WelcomeActivity theActivity) {
		this.activity = theActivity;
	}

	@Override
	public final void onClick(final View v) {
		// Shares the cancel path with the home icon, so both return RESULT_CANCELED.
		this.activity.cancelAndFinish();
	}
}
