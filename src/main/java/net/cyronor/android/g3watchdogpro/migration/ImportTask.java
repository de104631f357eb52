package net.cyronor.android.g3watchdogpro.migration;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.AppUtils;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

/**
 * AsyncTask running the import in the background, showing a <code>ProgressDialog</code>
 * meanwhile.
 */
final class ImportTask extends AsyncTask {
	final ImportActivity activity;
	/** Progress dialog shown while import is running. */
	private ProgressDialog progressDialog;
	final TimeZone zone;

	/**
	 * Sole ctor.
	 * 
	 * @param activity
	 *            the current <code>ImportActivity</code>.
	 * @param zone
	 *            the TimeZone used for the import
	 */
	ImportTask(ImportActivity activity, TimeZone zone) {
		this.activity = activity;
		this.zone = zone;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		// Runs off the UI thread. The migrator is stored on the activity so it stays reachable
		// there.
		activity.migrator = new Migrator(activity, zone); 
		return activity.migrator.run();
	}

	/**
	 * Displays an alert dialog with the result of the import.
	 */
	@Override
	protected final void onPostExecute(final Object result) {
		final OperationResult opResult = (OperationResult) result;

		// Dismiss the progress dialog first
		try {
			progressDialog.dismiss();
		} catch (Exception ignore) {
		}

		AppUtils.alertDialog(activity,
				new ImportResultListener(this, opResult),
				AppUtils.truncate(opResult.message));
	}

	@Override
	protected final void onPreExecute() {
		// Indeterminate progress; it stays open until onPostExecute dismisses it.
		progressDialog = ProgressDialog.show(activity, activity.getString(R.string.migImporting),
				activity.getString(R.string.migImportingMsg), true);
	}
}
