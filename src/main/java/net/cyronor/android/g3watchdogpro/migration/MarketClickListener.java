package net.cyronor.android.g3watchdogpro.migration;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

/**
 * Opens the market search page for 'g3watchdog', then finishes the import activity.
 */
final class MarketClickListener implements DialogInterface.OnClickListener {
	final ImportActivity activity;

	MarketClickListener(ImportActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface di, int which) {
		Uri marketUri = Uri.parse(String.format("market://search?q=pname:%s",
				"net.cyronor.android.g3watchdog"));
		try {
			// Result 1 is set both after a successful market launch and after the failure alert is
			// dismissed.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
			activity.setResult(1);
			activity.finish();
		} catch (Exception ex) {
			// Displays the alert, then when clicked on OK, finishes the activity.
			AppUtils.alertDialog(this.activity,
					new FinishAfterMarketListener(this), R.string.cantAccessMarket);
		}
	}
}
