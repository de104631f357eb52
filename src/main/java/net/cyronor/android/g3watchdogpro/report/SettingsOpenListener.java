/*
 * Action callback that, when invoked, builds an explicit intent for SettingsActivity and hands it
 * to the activity's openSettings instead of starting it here.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.Intent;

import net.cyronor.android.g3watchdogpro.settings.SettingsActivity;
import net.cyronor.android.g3watchdogpro.util.ActionCallback;

final class SettingsOpenListener implements ActionCallback {
	final UsageReportsActivity activity;

	SettingsOpenListener(UsageReportsActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onAction() {
		activity.openSettings(new Intent(activity, SettingsActivity.class));
	}
}
