package net.cyronor.android.g3watchdogpro.migration;

import android.content.DialogInterface;

import java.util.TimeZone;

/**
 * Listener that starts the import using the default time zone.
 */
final class RetryImportClickListener implements DialogInterface.OnClickListener {

	final ImportActivity activity;

	RetryImportClickListener(ImportActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Takes the device default zone at click time, not the zone of the previous attempt.
		ImportActivity.startImport(activity, TimeZone.getDefault());
	}
}
