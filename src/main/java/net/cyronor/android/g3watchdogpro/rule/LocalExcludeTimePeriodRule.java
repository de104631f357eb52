/*
 * Specialises TimePeriodRule for local traffic: it tells the base class which connection types
 * count as local and which time zone to use, and zeroes both deltas when applied. The enabled flag
 * and the start and end time strings pass straight to the base class.
 */
package net.cyronor.android.g3watchdogpro.rule;

import android.content.Context;
import android.util.Log;

import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.net.UsageSnapshot;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.Usage;

public final class LocalExcludeTimePeriodRule extends TimePeriodRule {

	public LocalExcludeTimePeriodRule(Context context, boolean enabled, String startTime, String endTime) {
	    super(context, enabled, startTime, endTime);
    }

	@Override
	protected final boolean isExcludedType(NetMonitorService.ConnectionType cnxType) {
	    return (cnxType == NetMonitorService.ConnectionType.CONNECTED_LOCAL ||
	    		cnxType == NetMonitorService.ConnectionType.NOT_CONNECTED ||
				cnxType == NetMonitorService.ConnectionType.UNDETERMINED);
    }

    @Override
	public final void apply(Usage usage, UsageSnapshot snapshot) {
    
		snapshot.txDelta = 0;
		snapshot.rxDelta = 0;

		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "LocalExcludeTimePeriodRule: Ignored local traffic");
    }

	@Override
	protected final TimeZone getTimeZone() {
	    // The time zone is fetched from the plan settings on every call, so a changed plan time
	    // zone takes effect without building a new rule.
	    return SettingsManager.requireInstance().getPlanTimeZone();
	}

}
