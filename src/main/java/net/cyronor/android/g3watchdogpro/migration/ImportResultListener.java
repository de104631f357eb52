package net.cyronor.android.g3watchdogpro.migration;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

/**
 * Listener to be passed to the dialog alert that displays the result of the import.
 * <p>
 * If the import was successful, the just-installed flag is cleared; in any case the
 * import activity is finished.
 */
final class ImportResultListener implements DialogInterface.OnClickListener {
	final ImportTask task;
	final OperationResult result;

	ImportResultListener(ImportTask task, OperationResult result) {
		this.task = task;
		this.result = result;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The just-installed flag is only cleared when data was actually migrated. The activity
		// finishes with result 2 in every case.
		if (result.migrated) SettingsManager.requireInstance().clearJustInstalled();
		task.activity.setResult(2);
		task.activity.finish();
	}

}
