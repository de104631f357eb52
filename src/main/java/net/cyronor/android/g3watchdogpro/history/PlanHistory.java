/*
 * Gives history access for plan usage by passing the plan period and the plan key names to
 * UsageHistory. It keeps the settings it is given and labels roaming as "roamingPlan", while local
 * and any other type get "plan".
 */
package net.cyronor.android.g3watchdogpro.history;

import android.content.Context;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;

/**
 * Manages access to plan usage records.
 */
public final class PlanHistory extends UsageHistory {
	private static final Period PERIOD = Period.PLAN;

	//
	private SettingsManager settings;

	//
	public PlanHistory(Context context, SettingsManager settings) {
		super(context, PERIOD, "rxQuota", "txQuota",
			"rxRoamingPlan", "txRoamingPlan", "rxPlan", "txPlan");
		this.settings = settings;
	}

	@Override
	public final String getPeriodLabel(NetworkType networkType) {
		// Only ROAMING gets its own label; LOCAL and the default case both return "plan".
		switch(networkType) {
		case LOCAL:
			return "plan";
		case ROAMING:
			return "roamingPlan";
		default:
			return "plan";
		}
	}
}
