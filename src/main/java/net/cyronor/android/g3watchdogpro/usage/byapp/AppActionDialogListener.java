/*
 * Carries out the action picked from an app's context menu. The dialog position is looked up in
 * the position-to-action map built alongside the menu labels. The chosen action then runs against
 * the package name and row view that the item click listener stored just before showing the
 * dialog. Exclusion and mobile background restriction toggle state held by helpers on the
 * activity, under the network monitor lock, and then show or hide the row's matching tag.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

final class AppActionDialogListener implements DialogInterface.OnClickListener {

	/**
	 * Source of the activity, the package name and the selected row view; these are read when the
	 * menu choice is made, not copied at construction.
	 */
	final AppItemClickListener itemListener;
	final Map<Integer, AppAction> actions;
	final Context context;
	final String label;

	AppActionDialogListener(AppItemClickListener itemListener,
			Map actions,
			Context context, String label) {
		this.itemListener = itemListener;
		this.actions = actions;
		this.context = context;
		this.label = label;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichItem) {
		dialog.dismiss();
		AppAction action = actions.get(whichItem);
		switch (action) {
		case APP_OPEN:
			itemListener.activity.launchApp(itemListener.packageName);
			break;
		case APP_INFO:
			UsageByAppActivity.showAppDetails(itemListener.activity, itemListener.packageName);
			break;
		case EXCLUDE_APP:
			// exclude/include from local usage display; update corresponding
			// "excluded" label visibility
			int state;
			// Holding the monitor lock makes the check-and-toggle on the exclusion list one step
			// with respect to other code that synchronizes on the same lock.
			synchronized (NetMonitorService.getMonitorLock()) {
				if (itemListener.activity.appUsageHelper
						.isExcluded(itemListener.packageName)) {
					itemListener.activity.appUsageHelper
							.removeApp(itemListener.packageName);
					state = View.GONE;
				} else {
					// A false return means the helper did not accept the package, so the tag stays
					// hidden and only a warning is logged.
					if (itemListener.activity.appUsageHelper
							.includeApp(itemListener.packageName)) {
						AppUtils.infoDialog(context,
								R.string.ubaExcludeAppWarn, label);
						state = View.VISIBLE;
					} else {
						Log.w("3gwp.UsageByAppActivty",
								String.format(
										"Can't exclude unknown package (%s) => ignored.",
										itemListener.packageName));
						state = View.GONE;
					}
				}
				((TextView) itemListener.selectedView
						.findViewById(R.id.appExcludedTag)).setVisibility(state);
				// notify that the settings changed
				itemListener.activity.sendBroadcast(new Intent(
						"net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED"));
			}
			break;
		case RESTRICT_MOBILE_BG_DATA:
			String msg;
			// Same toggle pattern as exclusion: a watched package is released with a toast, and an
			// unwatched one is added with a two-part warning dialog. Unlike exclusion, no settings
			// broadcast is sent here.
			synchronized (NetMonitorService.getMonitorLock()) {
				if (itemListener.activity.backgroundDataHelper
						.isPackageWatched(itemListener.packageName)) {
					itemListener.activity.backgroundDataHelper
							.removeApp(itemListener.packageName);
					msg = itemListener.activity.getString(
							R.string.ubaAllowOnMobileInfo, label);
					Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
					state = View.GONE;
				} else {
					if (itemListener.activity.backgroundDataHelper
							.addApp(itemListener.packageName)) {
						msg = itemListener.activity
								.getString(R.string.ubaRestrictToWifiWarn)
								+ "\n\n"
								+ itemListener.activity
										.getString(R.string.ubaRestrictToWifiWarn2);
						AppUtils.infoDialog(context, msg, label);
						state = View.VISIBLE;
					} else {
						Log.w("3gwp.UsageByAppActivty",
								String.format(
										"Can't restrict unknown package (%s) to WiFi => ignored.",
										itemListener.packageName));
						state = View.GONE;
					}
				}
				((TextView) itemListener.selectedView
						.findViewById(R.id.appRestrictedTag)).setVisibility(state);
			}
			break;
		default:
			break;
		}
	}

}
