/*
 * Opens a per-app action menu when a usage row is tapped. The row id is the app's uid; the special
 * id -100 shows a description instead. Otherwise the uid is resolved to a package name and checked
 * against the package manager, and a vanished package triggers a list refresh. For a live package,
 * the menu offers only the actions that apply to that uid and to the network type being viewed. It
 * hands off to AppActionDialogListener, which reads the view and package name left in this
 * listener's fields.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.AppFlags;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

final class AppItemClickListener implements AdapterView.OnItemClickListener {

	final UsageByAppActivity activity; // to access outer activity
	/**
	 * This field and packageName are overwritten on every tap, so the action listener sees the row
	 * and package of the latest tap.
	 */
	View selectedView; // to update display of selected item
	String packageName; // needed by action listeners

	AppItemClickListener(UsageByAppActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int pos,
			long id) {
		selectedView = view; // side effect to support dialog interaction
		if (id == -100L)
			UsageByAppActivity.showUfoDescription(activity);
		else {
			packageName = activity.usageLoader.getAppLabel((int) id);
			// Only uids that isPackageUid accepts are checked. For those, a null from
			// getPackagesForUid or any exception drops the name and sends control to the refresh
			// branch.
			try {
				// check that the package still exists
				if (packageName != null && UsageByAppActivity.isPackageUid((int) id)
						&& activity.getPackageManager().getPackagesForUid((int) id) == null)
					packageName = null; // no package left for this uid
			} catch (Exception e) {
				packageName = null; // can't get package name
			}
			if (packageName == null) {
				if (Log.isLoggable("3gwp.UsageByAppActivty", Log.WARN))
					Log.w("3gwp.UsageByAppActivty", String.format(
							"displayUsageList.onItemClick: package (id=%d) vanished",
							id));
				UsageByAppActivity.refreshGroup(activity, activity.getSelectedPeriod(), activity.sortOrder, activity.hideZeroUsage); // refresh list
			} else {
				// find app usage to get display label
				AppUsage appUsage = activity.usageLoader
						.findAppByPackage(packageName);
				if (appUsage != null) {
					// States the expectation that an app found by package name is neither
					// uninstalled nor the -100 entry.
					assert (!appUsage.uninstalled && appUsage.uid != -100);
					String label = appUsage.getPrimaryLabel();
					Context context = activity;
					List<String> items = new ArrayList<String>();
					Map<Integer, AppAction> actions = new Hashtable<Integer, AppAction>();
					// i advances both lists in step, so each action's key equals its label's
					// position in the menu. For example, if the app cannot be launched but has a
					// package uid, APP_INFO gets key 0.
					int i = 0;
					if (UsageByAppActivity.canLaunch(activity,
							appUsage.uid, packageName)) {
						actions.put(i, AppAction.APP_OPEN);
						items.add(context.getString(R.string.ubaAppOpen));
						i++;
					}
					if (UsageByAppActivity.isPackageUid(appUsage.uid)) {
						actions.put(i, AppAction.APP_INFO);
						items.add(context.getString(R.string.ubaAppInfo));
						i++;
					}
					if (activity.usageType == NetworkType.LOCAL) {// show
																	// "include/exclude
																	// app" only
																	// for local
																	// connection
						actions.put(i, AppAction.EXCLUDE_APP);
						// The label offers the opposite of the current state: include when already
						// excluded, exclude otherwise.
						items.add(context
								.getString(activity.appUsageHelper
										.isExcluded(packageName) ? R.string.ubaIncludeApp
										: R.string.ubaExcludeApp));
						i++;
					}
					// show "restrict/allow on mobile" unless viewing WIFI usage
					if (UsageByAppActivity.isUidSelectable(appUsage.uid)
							&& activity.usageType != NetworkType.WIFI) {
						actions.put(i, AppAction.RESTRICT_MOBILE_BG_DATA);
						items.add(context
								.getString(activity.backgroundDataHelper
										.isPackageWatched(packageName) ? R.string.ubaAllowOnMobile
										: R.string.ubaRestrictToWifi));
						i++;
					}
					if (!items.isEmpty()) { // paranoia!
						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity);
						builder.setTitle(AppFlags.debug ? String.format(
								"%s (%d)", label, appUsage.uid) : label);
						Drawable icon = UsageByAppActivity.getAppIcon(activity, appUsage);
						if (icon != null)
							builder.setIcon(icon);
						builder.setItems(
								items.toArray(new CharSequence[0]),
								new AppActionDialogListener(this, actions,
										context, label));
						// Any dialog the activity already holds is dismissed before its field is
						// replaced by the new one.
						activity.dismissDialog();
						activity.dialog = builder.create();
						if (icon != null)
							activity.dialog.setIcon(icon);
						activity.dialog.show();
					}
				}
			}
		}
	}

}
