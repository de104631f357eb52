package net.cyronor.android.g3watchdogpro.migration;

import android.content.DialogInterface;

/**
 * Listener that finishes the import activity, without anything additional to do.
 */
final class ExitClickListener implements DialogInterface.OnClickListener {
	final ImportActivity activity;

	ExitClickListener(ImportActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Result 2, the same code used by CloseClickListener and ImportResultListener.
		activity.setResult(2);
		activity.finish();
	}

}
