/*
 * Zeroes a snapshot's upload and download deltas when the device is on a local connection and
 * NetInterfaces reports an LTE network. Usage counters are not touched here, so the traffic is
 * dropped only if this runs before an action rule such as UpdateLocalUsageRule adds the deltas.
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
 * Rule IGNORE-TRAFFIC for 4G/LTE connections: ignores local traffic on 4G/LTE networks.
 */
public final class Ignore4gRule implements BillingRule2 {

	private Context context;

	public Ignore4gRule(Context context) {
		this.context = context;
	}

	@Override
	public final boolean isApplicable(Usage usage, UsageSnapshot snapshot) {
		// The LTE check queries the current network through the context, so it reflects the moment
		// of evaluation rather than the snapshot.
		return (snapshot.cnxType == NetMonitorService.ConnectionType.CONNECTED_LOCAL
				&& NetInterfaces.isLteNetwork(context));
	}

	@Override
	public final void apply(Usage usage, UsageSnapshot snapshot) {
    	// ignore
    	snapshot.txDelta = 0;
    	snapshot.rxDelta = 0;
    	
    	if (Log.isLoggable("3gwp.BillingRule", Log.DEBUG)) 
			Log.d("3gwp.BillingRule", "Ignore4gRule: Ignored 4G local traffic");
	}

	@Override
	public final String describe() {
		return context.getString(R.string.billingRuleIgnore4g);
	}

}
