/*
 * Dialog click handler that ends the import activity with result code 2, whichever button was
 * pressed.
 */
package net.cyronor.android.g3watchdogpro.migration;

import android.content.DialogInterface;

/**
 * Listener that finishes the import activity.
 */
final class CloseClickListener implements DialogInterface.OnClickListener {
	final ImportActivity activity;

	CloseClickListener(ImportActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The result code is set before finish() so the caller receives it.
		activity.setResult(2);
		activity.finish();

	}
}
