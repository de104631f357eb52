/*
 * Notifier that receives the result of the background history fix and then starts the export
 * intent held by its ExportConfirmListener.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.content.Context;

import net.cyronor.android.g3watchdogpro.db.Notifier;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

final class ExportDoneCallback implements Notifier {
	final ExportConfirmListener parent;

	ExportDoneCallback(ExportConfirmListener parent) {
		this.parent = parent;
	}

	public final void showMessage(final Context context,
			final OperationResult result) {
		// The result is not inspected; the intent is started whatever it holds.
		parent.settings.startExportIntent(parent.intent);
	}
}
