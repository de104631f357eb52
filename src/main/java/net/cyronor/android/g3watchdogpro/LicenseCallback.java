/*
 * Receives license check results for MainActivity. On allow, it dismisses the activity's progress
 * dialog and continues startup. On a denial or any application error, it dismisses the dialog and
 * shows dialog 0.
 */
package net.cyronor.android.g3watchdogpro;

import android.util.Log;

import com.android.vending.licensing.LicenseCheckerCallback;

/** Internal class that implements the {@link LicenseCheckerCallback} interface. */
final class LicenseCallback implements LicenseCheckerCallback {
	final MainActivity activity;

	LicenseCallback(final MainActivity theActivity) {
		this.activity = theActivity;
	}
	
	@Override
	public final void allow() {
		// Each callback does nothing once the activity is finishing, so a late result leaves a
		// closing activity's dialog alone.
		if (!this.activity.isFinishing()) {
			this.activity.progressDialog.dismiss();

			this.activity.continueStartup();
		}
	}
	
	@Override
	public final void dontAllow() {
		if (!this.activity.isFinishing()) {
			this.activity.progressDialog.dismiss();

			this.activity.showDialog(0);
		}
	}
	
	@Override
	public final void applicationError(final LicenseCheckerCallback.ApplicationErrorCode responseCode) {
		if (!this.activity.isFinishing()) {
			Log.e("3gwp.Main", String.format("Licensing error code = %s", responseCode.name()));

			// Whatever the error, handle it as not licensed.
			dontAllow();
		}
	}
}
