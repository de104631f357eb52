/*
 * Opens a market search for the first package name reported by the network disabler, and shows an
 * alert if starting it throws.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisabler;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

final class MarketLinkClickListener implements View.OnClickListener {
	final SettingsActivity activity;
	final NetworkDisabler packageInfo;

	MarketLinkClickListener(SettingsActivity activity, NetworkDisabler packageInfo) {
		this.activity = activity;
		this.packageInfo = packageInfo;
	}

	public final void onClick(View v) {
		Intent intent = new Intent("android.intent.action.VIEW",
				Uri.parse(String.format("market://search?q=pname:%s",
						packageInfo.getPackageNames()[0])));
		// Only startActivity sits in the try, so any exception it throws becomes the
		// cantAccessMarket alert; the URI is built before it.
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			AppUtils.showAlertById(activity, R.string.cantAccessMarket);
		}
	}
}
