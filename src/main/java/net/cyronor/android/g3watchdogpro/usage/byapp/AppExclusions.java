package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.cyronor.android.g3watchdogpro.R;

/**
 * Picker of the apps whose local usage the billing rules leave out; the chosen packages are kept
 * by {@link LocalExcludedApps} (setting "ruleLocalExcludeApps").
 */
public final class AppExclusions {

	private final Context context;
	private final AppUsageManager usage;
	private final LocalExcludedApps excludedApps;

	private AppExclusions(Context context, AppUsageManager usage) {
		this.context = context;
		this.usage = usage;
		this.excludedApps = LocalExcludedApps.getInstance(context, usage);
	}

	/** The context must be an activity when editExcludedApps is called, to show the dialog. */
	public static AppExclusions getInstance(Context context, AppUsageManager usage) {
		return new AppExclusions(context, usage);
	}

	/** Labels of the excluded apps, sorted and comma-separated; empty when none is excluded. */
	public String getExcludedAppList() {
		return excludedApps.getAppNames();
	}

	/**
	 * Shows the monitored apps with the excluded ones checked. OK stores the checked packages,
	 * leaves the box checked when at least one app is excluded and shows the list in the label;
	 * Cancel changes nothing.
	 */
	public void editExcludedApps(final CheckBox excludeAppsBox) {
		final boolean wasChecked = !excludeAppsBox.isChecked();
		List apps = usage.getAppsWithUsage();
		Collections.sort(apps, new Comparator() {
			@Override
			public int compare(Object a, Object b) {
				return ((AppUsage) a).getPrimaryLabel().compareToIgnoreCase(((AppUsage) b).getPrimaryLabel());
			}
		});
		final String[] packages = new String[apps.size()];
		String[] labels = new String[apps.size()];
		final boolean[] checked = new boolean[apps.size()];
		for (int i = 0; i < packages.length; i++) {
			AppUsage app = (AppUsage) apps.get(i);
			packages[i] = app.packageName;
			labels[i] = app.getPrimaryLabel();
			checked[i] = excludedApps.isExcluded(app.packageName);
		}
		new AlertDialog.Builder(context)
			.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checked[which] = isChecked;
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					for (int i = 0; i < packages.length; i++) {
						if (checked[i]) {
							excludedApps.includeApp(packages[i]);
						} else {
							excludedApps.removeApp(packages[i]);
						}
					}
					excludeAppsBox.setChecked(excludedApps.hasApps());
					String names = getExcludedAppList();
					((TextView) excludeAppsBox.getRootView().findViewById(R.id.etRuleExcludedAppList)).setText(
							names.length() == 0 ? context.getText(R.string.ruleExcludeAppsNone) : names);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					excludeAppsBox.setChecked(wasChecked);
				}
			})
			.show();
	}
}
