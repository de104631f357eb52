/*
 * Action callback that, when invoked, calls requestReloadAllPeriods on the reports activity and
 * keeps no other state.
 */
package net.cyronor.android.g3watchdogpro.report;

import net.cyronor.android.g3watchdogpro.util.ActionCallback;

final class ReloadActionListener implements ActionCallback {
	final UsageReportsActivity activity;

	ReloadActionListener(UsageReportsActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onAction() {
		activity.requestReloadAllPeriods();
	}
}
