package net.cyronor.android.g3watchdogpro.migration;

import android.content.DialogInterface;

/**
 * Called when the 'can't access Market' dialog shown by {@link MarketClickListener} is
 * dismissed; finishes the current Activity.
 */
final class FinishAfterMarketListener implements DialogInterface.OnClickListener {
	final MarketClickListener previousListener;

	FinishAfterMarketListener(MarketClickListener previousListener) {
		this.previousListener = previousListener;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Uses the same result code 1 as a successful market launch.
		previousListener.activity.setResult(1);
		previousListener.activity.finish();
	}

}
