/*
 * Action callback that, when invoked, calls exportToFile on the reports activity it was built with
 * and keeps no other state.
 */
package net.cyronor.android.g3watchdogpro.report;

import net.cyronor.android.g3watchdogpro.util.ActionCallback;

final class ExportActionListener implements ActionCallback {
	final UsageReportsActivity activity;

	ExportActionListener(UsageReportsActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onAction() {
		activity.exportToFile();
	}
}
