package net.cyronor.android.g3watchdogpro.simcard;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2.SimCardInfo;

/**
 * Maps the tapped row of the SIM picker back to its snapshot and asks for confirmation.
 */
final class SimSelectListener implements DialogInterface.OnClickListener
{
	//--------------------------------------------------------------------------
	// Constructors/Initializers
	//--------------------------------------------------------------------------

	SimSelectListener(final SimMigrationActivity act, final SimCardInfo[] sims, final long newImsi)
	{
		activity = act;
		this.sims = sims;
		this.imsi = newImsi;
	}

	//--------------------------------------------------------------------------
	// Event Handlers
	//--------------------------------------------------------------------------

	@Override public final void onClick(DialogInterface dlg, int selIdx) {
		// selIdx is the row position, the same as the index into sims. Its IMSI is passed as the
		// old IMSI.
		activity.confirmMigration(sims[selIdx].imsi, imsi);
	}

	//--------------------------------------------------------------------------
	// Instance Fields
	//--------------------------------------------------------------------------

	final SimMigrationActivity activity;
	final SimCardInfo sims[];
	final long imsi;
}//end SimSelectListener
