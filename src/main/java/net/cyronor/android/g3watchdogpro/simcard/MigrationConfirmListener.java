/*
 * Handles OK on the introductory dialog by working out which old SIM to migrate from. With more
 * than one candidate SIM in the plan, it shows a pick list whose choice goes to SimSelectListener.
 * With exactly one candidate, it skips the list and goes straight to the activity's confirmation
 * dialog. Either path ends in confirmMigration with the old IMSI and the plan's current IMSI.
 */
package net.cyronor.android.g3watchdogpro.simcard;

import android.app.AlertDialog;
import android.content.DialogInterface;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2.SimCardInfo;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

final class MigrationConfirmListener implements DialogInterface.OnClickListener {
	//--------------------------------------------------------------------------
	// Constructors/Initializers
	//--------------------------------------------------------------------------

	MigrationConfirmListener(SimMigrationActivity activity, SimMigrator.SimMigrationPlan info) {
		this.activity = activity;
		this.info = info;
	}

	//--------------------------------------------------------------------------
	// Event Handlers
	//--------------------------------------------------------------------------

	@Override public final void onClick(DialogInterface dlg, int selBtnIdx) {
		final SimMigrationActivity act = this.activity;
		final long newImsi = info.imsi;

		// "Which SIM did you have before switching to the current SIM?"
		SimCardInfo[] otherSims = info.otherSims;
		int lim = otherSims.length;
		// Only a single candidate skips the list. The else branch reads otherSims[0], so the plan
		// needs at least one entry, which the activity asserts on startup.
		if (lim > 1) {
			final String[] namedImsis = new String[lim];
			for (int i = 0; i < lim; ++i) {
				SimCardInfo sim = otherSims[i];
				// Each row is built from the card's IMSI and humanized plan counter. Row i
				// corresponds to otherSims[i], and SimSelectListener relies on that order.
				namedImsis[i] = act.getString(R.string.dbSimMigrateImsiDesc,
						sim.imsi, AppUtils.humanizeSizeShort(sim.subscriptionNumber));
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(act)
				.setIcon(R.drawable.app_icon)
				.setTitle(R.string.dbSimMigrateSelectSim)
				.setItems(namedImsis, new SimSelectListener(act, otherSims, newImsi))
				.setNegativeButton(R.string.cancel, act.cancelListener)
				;
			builder.create().show();
		} else {
			act.confirmMigration(otherSims[0].imsi, newImsi);
		}

	}

	//--------------------------------------------------------------------------
	// Instance Fields
	//--------------------------------------------------------------------------

	final SimMigrationActivity activity;
	final SimMigrator.SimMigrationPlan info;
}//end MigrationConfirmListener
