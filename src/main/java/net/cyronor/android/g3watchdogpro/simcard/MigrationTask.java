/*
 * Runs a SIM migration off the UI thread, showing an hourglass before it starts and an alert after
 * it finishes. The background step holds the network monitor service's lock while the migration
 * runs. On success it also reloads the monitor's state and broadcasts that the SIM was migrated.
 * Afterwards the UI step removes the hourglass, asks the tabs to refresh and shows the result
 * message, with the activity's shared cancel listener attached to the alert.
 */
package net.cyronor.android.g3watchdogpro.simcard;

import android.content.Intent;
import android.os.AsyncTask;

import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.util.AppUtils;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

final class MigrationTask extends AsyncTask<Void, Void, OperationResult> {
	//--------------------------------------------------------------------------
	// Constructors/Initializers
	//--------------------------------------------------------------------------

	MigrationTask(SimMigrationActivity activity, long oldImsi, long newImsi) {
		this.activity = activity;
		this.oldImsi = oldImsi;
		this.newImsi = newImsi;
	}

	//--------------------------------------------------------------------------
	// Event Handlers
	//--------------------------------------------------------------------------

	@Override protected final OperationResult doInBackground(Void... nones) {
		return runMigration();
	}

	@Override protected final void onPostExecute(OperationResult result) {
		// Any failure to remove the hourglass is swallowed, so the refresh broadcast and the
		// result alert still happen.
		try {
			AppUtils.dismissHourglass();
		} catch (Exception e) {}

		// Ask main activity to reload usage tab
		activity.sendBroadcast(new Intent("net.cyronor.android.g3watchdogpro.ACTION_REFRESH_TABS"));

		AppUtils.alertDialog(this.activity, this.activity.cancelListener,
				result.message);
	}

	@Override protected final void onPreExecute() {
		AppUtils.showHourglass(this.activity);
	}

	//--------------------------------------------------------------------------
	// Other Methods
	//--------------------------------------------------------------------------

	/**
	 * Migrates data, <b>synchronously</b>.
	 */
	private OperationResult runMigration() {
		OperationResult result;

		// Hold the NetMonitorService's lock while migrating
		synchronized (NetMonitorService.getMonitorLock()) {
			result = SimMigrator.migrateSimCard(activity, this.oldImsi, this.newImsi);
			if (result.success) {
				NetworkMonitor2.getInstance(activity).reloadState();

				// Tell others that usage info was migrated at the DB level
				this.activity.sendBroadcast(new Intent("net.cyronor.android.g3watchdogpro.ACTION_SIM_MIGRATED"));
			}//if
		}//sync

		return result;
	}//runMigration

	//--------------------------------------------------------------------------
	// Instance Fields
	//--------------------------------------------------------------------------

	final SimMigrationActivity activity;
	final long oldImsi, newImsi;
}//end MigrationTask
