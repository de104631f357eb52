/*
 * Gives history access for monthly usage by passing the month period and the month key names to
 * UsageHistory, and labels every network type "month".
 */
package net.cyronor.android.g3watchdogpro.history;

import android.content.Context;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;

/**
 * Manages access to month usage records.
 */
public final class MonthHistory extends UsageHistory {
	private static final Period PERIOD = Period.MONTH;

	//
	public MonthHistory(Context context) {
		// Key names come in pairs: local, roaming and plan. The plan pair repeats the local names.
		super(context, PERIOD, "rxMonth", "txMonth",
			"rxRoamingMonth", "txRoamingMonth", "rxMonth", "txMonth");
	}

	//
	@Override
	public final String getPeriodLabel(NetworkType networkType) {
		return "month";
	}
}
