/*
 * Dialog button handler that starts a background history fix and defers the next settings step
 * until the fix completes. It builds the raw usage and Wi-Fi usage DAOs on the activity's data
 * source. It passes them with the settings to DbHistoryFixer, then runs fixInBackground with the
 * stored mode. Completion reaches SettingsActivity$74$1, which uses the intent held here.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.content.DialogInterface;
import android.content.Intent;

import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer;
import net.cyronor.android.g3watchdogpro.usage.RawUsageDaoImpl;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageDaoDbImpl;

final class SettingsActivity$74 implements android.content.DialogInterface.OnClickListener {

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// The button index (which) is ignored, so whichever button this listener is attached to
		// starts the same fix.
		RawUsageDaoImpl rawdao = RawUsageDaoImpl.getInstance(activity, activity.dataSource);
		WifiUsageDaoDbImpl wifidao = WifiUsageDaoDbImpl.getInstance(activity, activity.dataSource);
		DbHistoryFixer.getInstance(rawdao, activity.settings, wifidao).fixInBackground(activity, null, mode, new SettingsActivity$74$1(this));
	}

	final SettingsActivity activity;
	final int mode;
	final Intent intent;


	SettingsActivity$74(SettingsActivity owner, int fixMode, Intent resultIntent)
	{
		activity = owner;
		mode = fixMode;
		intent = resultIntent;
	}
}
