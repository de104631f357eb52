/*
 * Callback that runs once the history fixer finishes. It logs a "Settings Saved" event, then hands
 * the parent's intent to SettingsActivity.access$5900.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.content.Context;

import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer;
import net.cyronor.android.g3watchdogpro.util.Analytics;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

final class SettingsActivity$74$1 implements DbHistoryFixer.ResultHandler
{

	@Override
	public final void onResult(Context context, OperationResult result)
	{
		// The context and result passed in are not read, so these two steps run the same way
		// whatever the fixer reports.
		Analytics.logEvent((Context) parent.activity, "Settings Saved");
		SettingsActivity.access$5900(parent.activity, parent.intent);
	}

	SettingsActivity$74$1(SettingsActivity$74 settingsactivity74)
	{
		parent = settingsactivity74;
	}

	final SettingsActivity$74 parent;
}
