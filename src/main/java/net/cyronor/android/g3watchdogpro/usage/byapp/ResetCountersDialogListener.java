/*
 * Resets the selected period's counters for the network type being viewed, dispatching on both to
 * one usage loader method, then refreshes the list and shows a short toast.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.content.DialogInterface;
import android.widget.Toast;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;

final class ResetCountersDialogListener implements DialogInterface.OnClickListener {

	final UsageByAppActivity activity;

	ResetCountersDialogListener(UsageByAppActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Period period = activity.getSelectedPeriod();
		// A period or network type without a case here resets nothing, yet the refresh and toast
		// below still run.
		switch (period) {
		case PLAN:
			// LOCAL, ROAMING and WIFI each map to their own reset method, and the same three-way
			// split repeats for every period.
			switch (activity.usageType) {
			case LOCAL:
				activity.usageLoader.resetPlanLocalUsage(true);
				break;
			case ROAMING:
				activity.usageLoader.resetPlanRoamingUsage(true);
				break;
			case WIFI:
				activity.usageLoader.resetPlanWifiUsage(true);
				break;
			}
			break;
		case DAY:
			switch (activity.usageType) {
			case LOCAL:
				activity.usageLoader.resetDayLocalUsage(true);
				break;
			case ROAMING:
				activity.usageLoader.resetDayRoamingUsage(true);
				break;
			case WIFI:
				activity.usageLoader.resetDayWifiUsage(true);
				break;
			}
			break;
		case WEEK:
			switch (activity.usageType) {
			case LOCAL:
				activity.usageLoader.resetWeekLocalUsage(true);
				break;
			case ROAMING:
				activity.usageLoader.resetWeekRoamingUsage(true);
				break;
			case WIFI:
				activity.usageLoader.resetWeekWifiUsage(true);
				break;
			}
			break;
		case MONTH:
			switch (activity.usageType) {
			case LOCAL:
				activity.usageLoader.resetMonthLocalUsage(true);
				break;
			case ROAMING:
				activity.usageLoader.resetMonthRoamingUsage(true);
				break;
			case WIFI:
				activity.usageLoader.resetMonthWifiUsage(true);
				break;
			}
			break;
		}
		// Runs after the reset so the list is reloaded with the cleared counters.
		UsageByAppActivity.refreshGroup(activity, activity.getSelectedPeriod(), activity.sortOrder, activity.hideZeroUsage);
		Toast.makeText(activity, R.string.countersReset,
				Toast.LENGTH_SHORT).show();
	}

}
