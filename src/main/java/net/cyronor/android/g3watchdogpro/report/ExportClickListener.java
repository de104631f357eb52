/*
 * Dialog click handler that starts a background repair of the usage history. It gets the history
 * and plan database singletons for the activity's settings and loads usage rules from the settings
 * and rules config. It then runs the DbHistoryFixer singleton with the activity's backup manager,
 * argument 0 and the shared static listener.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdogpro.db.DbHistoryFixer;
import net.cyronor.android.g3watchdogpro.rules.UsageRules;
import net.cyronor.android.g3watchdogpro.usage.PlanDb;
import net.cyronor.android.g3watchdogpro.usage.UsageHistory;

final class ExportClickListener implements DialogInterface.OnClickListener {
	final UsageReportsActivity activity;

	ExportClickListener(UsageReportsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick( DialogInterface dialog, int id) {
		UsageHistory history = UsageHistory.getInstance(this.activity, this.activity.settings);
		PlanDb pdb = PlanDb.getInstance(this.activity, this.activity.settings);
		DbHistoryFixer fixer = DbHistoryFixer.getInstance(history,
				UsageRules.load(this.activity, this.activity.settings, this.activity.rulesConfig), pdb);
		fixer.fixInBackground(this.activity, this.activity.backupManager, 0, DbHistoryFixer.listener);
	}
}
