/*
 * Button handler shared by the migration dialogs: whichever button it is attached to closes the
 * migration activity and ends the flow without touching any data.
 */
package net.cyronor.android.g3watchdogpro.simcard;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {
	//--------------------------------------------------------------------------
	// Constructors/Initializers
	//--------------------------------------------------------------------------

	CancelListener(SimMigrationActivity activity) {
		this.activity = activity;
	}

	//--------------------------------------------------------------------------
	// Event Handlers
	//--------------------------------------------------------------------------

	@Override public final void onClick(DialogInterface dlg, int selBtnIdx) {
		// The dialog and the pressed-button index are ignored, so every cancel button and the
		// final result alert end the activity in the same way.
		activity.finish();
	}

	//--------------------------------------------------------------------------
	// Instance Fields
	//--------------------------------------------------------------------------

	final SimMigrationActivity activity;
}//end CancelListener
