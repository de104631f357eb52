/*
 * Dialog button handler that calls SimCardHelper2.hasImsiChanged with the activity and the fixed
 * value -4, ignores what it returns, and then starts the activity's license check.
 */
package net.cyronor.android.g3watchdogpro;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;

/** Internal class that implements the {@link DialogInterface.OnClickListener} interface. */
final class SimResetListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	SimResetListener(final MainActivity theActivity) {
		this.activity = theActivity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		SimCardHelper2.hasImsiChanged(this.activity, -4L);

		this.activity.checkLicense();
	}
}
