/*
 * Action callback that, when invoked, calls requestRefreshWithDialog on the reports activity and
 * keeps no other state.
 */
package net.cyronor.android.g3watchdogpro.report;

import net.cyronor.android.g3watchdogpro.util.ActionCallback;

final class RefreshActionListener implements ActionCallback {
	final UsageReportsActivity activity;

	RefreshActionListener(UsageReportsActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onAction() {
		activity.requestRefreshWithDialog();
	}
}
