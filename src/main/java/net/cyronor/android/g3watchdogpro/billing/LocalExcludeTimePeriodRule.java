/*
 * Applies the inherited week-end, night and day checks to local, not-connected or undetermined
 * traffic. When any of them matches, both directions of the delta are zeroed. The hours are
 * checked in the plan time zone, which is taken from the settings instance.
 */
package net.cyronor.android.g3watchdogpro.billing;

import android.content.Context;
import android.util.Log;

import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.net.TrafficTotals;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.Usage;

/** a rule that ignores local data usage during the excluded time periods*/
public final class LocalExcludeTimePeriodRule extends ExclTimePeriodRule {

	/** set up*/
	public LocalExcludeTimePeriodRule(Context context,boolean excludeWeekEnds,String nightInterval,String dayInterval) {
		super(context,excludeWeekEnds,nightInterval,dayInterval);
	}
	
	@Override
	protected final boolean matchesConnection(ConnectionState connType) {
		return connType==ConnectionState.CONNECTED_LOCAL || connType==ConnectionState.NOT_CONNECTED
				|| connType==ConnectionState.UNDETERMINED;
	}
	
	/** zero delta local usage*/
	@Override
	public final void apply(Usage totals,TrafficTotals delta) {
		// Both directions are zeroed, so no traffic in an excluded period reaches the local
		// totals.
		delta.txBytes=delta.rxBytes=0;
		if(Log.isLoggable(tag,Log.DEBUG)) Log.d(tag,"LocalExcludeTimePeriodRule: Ignored local traffic");
	}
	
	@Override
	protected final TimeZone getTimeZone() {
		// Fetched on every appliesTo and getDescription call rather than stored in the rule.
		return SettingsManager.requireInstance().getPlanTimeZone();
	}

}
