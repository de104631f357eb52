/*
 * Dialog button handler that finishes the MainActivity it was built with on any click, whichever
 * dialog or button fired it.
 */
package net.cyronor.android.g3watchdogpro;

import android.content.DialogInterface;

/** Internal class that implements the {@link DialogInterface.OnClickListener} interface. */
final class ExitClickListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	ExitClickListener(final MainActivity theActivity) {
		this.activity = theActivity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.activity.finish();
	}
}
