package net.cyronor.android.g3watchdogpro;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;

/** Internal class that implements the {@link AsyncTask} interface. */
final class InitTask extends AsyncTask<Boolean, Boolean, Void> {
	/**
	 * Forces AppUsageManager creation off the UI thread behind a progress dialog, then restarts
	 * the service and finishes the activity.
	 */
	final MainActivity activity;
	final boolean refreshFlag;
	final boolean restartFlag;
	private ProgressDialog progressDialog;

	/** Our constructor. Both flags are always set. */
	InitTask(final MainActivity theActivity, final boolean theRefreshFlag, final boolean theRestartFlag) {
		this.activity = theActivity;
		this.refreshFlag = true;
		this.restartFlag = true;
	}

	/** Performs the long running task, in background (worker) thread. */
	@Override
	protected final Void doInBackground(final Boolean... values) {
		// Force first-time initialization of the app usage manager.
		AppUsageManager.getInstance(this.activity, this.activity.settings);

		return null;
	}
	
	/** Called when doInBackground() ends, in the GUI thread context. */
	@Override
	protected final void onPostExecute(final Void unused) {
		try {
			this.progressDialog.dismiss();
		} catch (final Exception e) {
			// Just in case the dialog was already dismissed.
		}

		// The service restarts only after background initialization has returned, so the
		// AppUsageManager already exists by then.
		this.activity.restartService(this.refreshFlag, this.restartFlag);

		this.activity.finish();
	}

	@Override
	protected final void onPreExecute() {
		// Shown on the UI thread before doInBackground starts, and dismissed in onPostExecute.
		this.progressDialog = ProgressDialog.show(this.activity, this.activity.getString(R.string.appName),
				this.activity.getString(R.string.pleaseWaitFirstInit),
				true/*indeterminate*/);
	}
}
