package net.cyronor.android.g3watchdogpro;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** Internal class that implements the {@link DialogInterface.OnClickListener} interface. */
final class GoToMarketListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	GoToMarketListener(final MainActivity theActivity) {
		this.activity = theActivity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Opens the Market page of this app, where it can be bought, then finishes.
		final Uri marketUri = Uri.parse(String.format("market://details?id=%s", this.activity.getPackageName()));
		try {
			this.activity.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
		} catch (final Exception e) {
			// No Market on this device: nothing to open.
		}
		this.activity.finish();
	}
}
