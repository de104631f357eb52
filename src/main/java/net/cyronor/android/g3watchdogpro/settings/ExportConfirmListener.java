/*
 * When a dialog is confirmed, fetches the usage history and the wifi usage store for the current
 * profile and hands them to a history fixer that runs in the background. The intent kept here is
 * launched from an ExportDoneCallback, not from this listener.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.content.DialogInterface;
import android.content.Intent;

import net.cyronor.android.g3watchdogpro.db.DbHistoryFixer;
import net.cyronor.android.g3watchdogpro.usage.UsageHistory;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageDaoDbImpl;

final class ExportConfirmListener implements DialogInterface.OnClickListener {
	final SettingsActivity settings;
	final int requestCode;
	final Intent intent;

	ExportConfirmListener(final SettingsActivity settings,
			final int requestCode, final Intent intent) {
        this.settings = settings;
        this.requestCode = requestCode;
        this.intent = intent;
    }

    /**
     * The which argument is not read, so any dialog button wired to this listener starts the fix.
     */
    public final void onClick(DialogInterface dialog, int which) {
    	// Fix the history in background, then launch the intent.
    	UsageHistory history = UsageHistory.getInstance(settings, settings.profileKey);
		WifiUsageDaoDbImpl wifiUsageDao = WifiUsageDaoDbImpl.getInstance(settings,
				settings.profileKey);
    	// requestCode is passed through unchanged to fixInBackground.
    	DbHistoryFixer.getInstance(history, settings.usageSettings, wifiUsageDao).fixInBackground(
    		settings, null, requestCode, new ExportDoneCallback(this));
    }
}
