/*
 * Positive-button handler for the final yes/no confirmation. It carries the old and new IMSI
 * chosen earlier and, when pressed, starts the background migration from the old IMSI to the new
 * one.
 */
package net.cyronor.android.g3watchdogpro.simcard;

import android.content.DialogInterface;

final class ConfirmMigrationListener implements DialogInterface.OnClickListener {
	//--------------------------------------------------------------------------
	// Constructors/Initializers
	//--------------------------------------------------------------------------

	ConfirmMigrationListener(SimMigrationActivity activity, long oldImsi, long newImsi) {
		this.activity = activity;
		this.oldImsi = oldImsi;
		this.newImsi = newImsi;
	}

	//--------------------------------------------------------------------------
	// Event Handlers
	//--------------------------------------------------------------------------

	@Override public final void onClick(DialogInterface dlg, int selBtnIdx) {
		// execute() returns at once; the task shows its own progress indicator and result alert,
		// so nothing else happens here after the click.
		new MigrationTask(this.activity, this.oldImsi, this.newImsi)
			.execute();
		// async
	}

	//--------------------------------------------------------------------------
	// Instance Fields
	//--------------------------------------------------------------------------

	final SimMigrationActivity activity;
	final long oldImsi, newImsi;
}//end ConfirmMigrationListener
