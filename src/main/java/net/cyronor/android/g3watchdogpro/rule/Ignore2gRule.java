/*
 * Zeroes a snapshot's upload and download deltas when the device is on a local connection whose
 * network type NetInterfaces does not count as fast. Only the snapshot changes, so the traffic is
 * dropped only if this runs before an action rule such as UpdateLocalUsageRule adds the deltas to
 * usage.
 */
package net.cyronor.android.g3watchdogpro.rule;

import android.content.Context;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.NetInterfaces;
import net.cyronor.android.g3watchdogpro.net.UsageSnapshot;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.usage.Usage;

/**
 * Rule IGNORE-TRAFFIC for 2G connections: ignores local traffic on 2G networks.
 */
public final class Ignore2gRule implements BillingRule2 {

	private Context context;

	public Ignore2gRule(Context context) {
		this.context = context;
	}

	@Override
	public final boolean isApplicable(Usage usage, UsageSnapshot snapshot) {
		// The network type is read through the context at call time, not taken from the snapshot.
		return (snapshot.cnxType == NetMonitorService.ConnectionType.CONNECTED_LOCAL &&
				!NetInterfaces.isFastNetworkType(NetInterfaces.getNetworkType(context)));
	}

	@Override
	public final void apply(Usage usage, UsageSnapshot snapshot) {
		snapshot.txDelta = 0;
		snapshot.rxDelta = 0;

		if (Log.isLoggable("3gwp.BillingRule", Log.DEBUG)) Log.d("3gwp.BillingRule", "Ignore2gRule: Ignored 2G local traffic");
	}

	@Override
	public final String describe() {
		return context.getString(R.string.billingRuleIgnore2g);
	}

}
