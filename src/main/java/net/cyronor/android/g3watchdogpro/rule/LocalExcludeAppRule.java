package net.cyronor.android.g3watchdogpro.rule;

import android.content.Context;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.UsageSnapshot;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.usage.byapp.ExcludedAppsTracker;

/**
 * Removes the local traffic of excluded apps from the traffic delta.
 */
public class LocalExcludeAppRule implements BillingRule2 {

	private Context context;
	private final ExcludedAppsTracker excludedApps;

	public LocalExcludeAppRule(Context context, ExcludedAppsTracker excludedApps) {
		this.context = context;
		this.excludedApps = excludedApps;
	}

	/** apply rule if we have valid deltas, local usage type and list of excluded apps */
	@Override
	public final boolean isApplicable(Usage usage, UsageSnapshot snapshot) {
		// No exclusion is applied in the COUNTERS_SET state, whatever the connection type or the
		// excluded apps list.
		if (snapshot.counterState == NetMonitorService.CounterState.COUNTERS_SET) return false;

		NetMonitorService.ConnectionType cnxType = snapshot.cnxType;

		// NOT_CONNECTED and UNDETERMINED are treated as local, so excluded apps' traffic is
		// removed even when no connection is confirmed.
		return (excludedApps.hasExcludedApps() &&
				(cnxType == NetMonitorService.ConnectionType.CONNECTED_LOCAL ||
						cnxType == NetMonitorService.ConnectionType.NOT_CONNECTED ||
						cnxType == NetMonitorService.ConnectionType.UNDETERMINED));
	}

	@Override
	public final void apply(Usage usage, UsageSnapshot snapshot) {
		// gather total traffic counters for excluded apps -- these are substracted from the deltas below
		long[] excl = excludedApps.getUsageDelta();
		// excl[0] holds rx bytes and excl[1] tx bytes, and both must be non-negative; this check
		// only runs when assertions are enabled.
		assert(excl[0] >= 0 && excl[1] >= 0);

		// substract the apps' rx bytes from the global total local rx bytes
		snapshot.rxDelta  -= excl[0];
		// The excluded apps' delta can exceed the global delta; for example, 1000 minus 1500 gives
		// -500, which is stored as 0 so usage never decreases.
		if (snapshot.rxDelta < 0) {
			if (Log.isLoggable("3gwp.localExclAppRule", Log.VERBOSE)) Log.v("3gwp.localExclAppRule", "delta rx usage for excluded apps > global delta rx usage => global rx set to 0");
			snapshot.rxDelta = 0; // safety first
		}
		// substract the apps' tx bytes from the global total local tx bytes
		snapshot.txDelta  -= excl[1];
		if (snapshot.txDelta < 0) {
			if (Log.isLoggable("3gwp.localExclAppRule", Log.VERBOSE)) Log.v("3gwp.localExclAppRule", "delta tx usage for excluded apps > global delta tx usage => global tx set to 0");
			snapshot.txDelta = 0; // safety first
		}
		if (Log.isLoggable("3gwp.localExclAppRule", Log.DEBUG)) Log.d("3gwp.localExclAppRule", String.format("LocalExcludeAppRule: ignored local usage of apps: %s", excludedApps.getAppNames()));
	}

	@Override
	public final String describe() {
		// Returns null when no apps are excluded.
		return	(excludedApps.hasExcludedApps()) ? 
				context.getString(R.string.billingRuleExcludeApps, excludedApps.getAppNames()) : null;
	}

}
