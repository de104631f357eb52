package net.cyronor.android.g3watchdogpro.history;

import android.content.Context;

import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

public final class WeeklyHistory extends UsageHistory {

	private static final Usage.Period PERIOD = Usage.Period.WEEK;

	public WeeklyHistory(Context context) {
		// The wifi columns reuse rxWeek/txWeek, but they are read from the wifiUsage table.
		super(context, PERIOD, "rxWeek", "txWeek", "rxRoamingWeek", "txRoamingWeek", "rxWeek", "txWeek");
	}

	/**
	 * Returns the SQL label that identifies the current (or last) week
	 * @return "week"
	 * @see net.cyronor.android.g3watchdogpro.history.UsageHistory#getPeriodLabel(NetworkType)
	 */
	@Override
	public final String getPeriodLabel(NetworkType networkType) {		
		// Every network type, including WIFI, gets this same label.
		return "week";
	}
}
