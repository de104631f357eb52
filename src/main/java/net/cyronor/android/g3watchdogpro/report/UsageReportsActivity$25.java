/*
 * Confirmation handler that starts a background repair of the usage history. It gets the raw and
 * Wi-Fi usage DAO instances for the activity's settings and builds billing rules from the settings
 * and rule configuration. It hands all three to DbHistoryFixer, which then runs with the
 * activity's backup manager and the default handler.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer;
import net.cyronor.android.g3watchdogpro.rule.BillingRules;
import net.cyronor.android.g3watchdogpro.usage.RawUsageDaoImpl;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageDaoDbImpl;

final class UsageReportsActivity$25 implements DialogInterface.OnClickListener
{

	UsageReportsActivity$25(UsageReportsActivity usagereportsactivity)
	{
		activity = usagereportsactivity;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int i)
	{
		RawUsageDaoImpl rawusagedaoimpl = RawUsageDaoImpl.getInstance(activity, activity.settings);
		WifiUsageDaoDbImpl wifiusagedaodbimpl = WifiUsageDaoDbImpl.getInstance(activity, activity.settings);
		DbHistoryFixer dbhistoryfixer = DbHistoryFixer.getInstance(rawusagedaoimpl, BillingRules.create(activity, activity.settings, activity.ruleConfig), wifiusagedaodbimpl);
		dbhistoryfixer.fixInBackground(activity, activity.backupManager, 0, DbHistoryFixer.defaultHandler);
	}

	final UsageReportsActivity activity;
}
