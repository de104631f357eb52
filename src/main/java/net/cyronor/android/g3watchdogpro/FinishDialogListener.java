/*
 * Dialog button handler that finishes its MainActivity on any click, ignoring which dialog and
 * which button fired.
 */
package net.cyronor.android.g3watchdogpro;

import android.content.DialogInterface;

/** Internal class that implements the {@link DialogInterface.OnClickListener} interface. */
final class FinishDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	FinishDialogListener(final MainActivity theActivity) {
		this.activity = theActivity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.activity.finish();
	}
}
