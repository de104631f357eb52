/*
 * Dialog button handler that, on click, shows a second alert built from R.string.migNoSimCard,
 * whose button then finishes this listener's MainActivity.
 */
package net.cyronor.android.g3watchdogpro;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdogpro.util.AppUtils;

/** Internal class that implements the {@link DialogInterface.OnClickListener} interface. */
final class NoSimCardListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	NoSimCardListener(final MainActivity theActivity) {
		this.activity = theActivity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Passes this listener as the parent, so FinishActivityListener can reach the activity
		// through it.
		AppUtils.alertDialog(this.activity, new FinishActivityListener(this), R.string.migNoSimCard);
	}
}
