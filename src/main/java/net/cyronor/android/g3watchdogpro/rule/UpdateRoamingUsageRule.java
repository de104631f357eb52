/*
 * Adds a snapshot's rx and tx deltas to the roaming usage counters for the billing cycle, day,
 * week and month, using the deltas as they stand when called.
 */
package net.cyronor.android.g3watchdogpro.rule;

import android.util.Log;

import net.cyronor.android.g3watchdogpro.net.UsageSnapshot;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.usage.Usage;

public final class UpdateRoamingUsageRule implements ActionRule {

	@Override
	public final boolean isApplicable(Usage usage, UsageSnapshot snapshot) {
		// The previous type counts too, so traffic from an interval that ended roaming, for
		// example roaming then local, still goes to the roaming counters.
		return (snapshot.cnxType == NetMonitorService.ConnectionType.CONNECTED_ROAMING
				|| snapshot.previousCnxType == NetMonitorService.ConnectionType.CONNECTED_ROAMING);
	}

	/**
	 * Adds the traffic delta to the roaming usage counters.
	 */
	@Override
    public final void apply(Usage usage, UsageSnapshot snapshot) {

		// update total traffic counters
		usage.roamingRxCycle += snapshot.rxDelta;
		// Each period counter gets the same delta; for an rxDelta of 500, all four roaming rx
		// counters grow by 500.
		usage.roamingRxDay += snapshot.rxDelta;
		usage.roamingRxWeek += snapshot.rxDelta;
		usage.roamingRxMonth += snapshot.rxDelta;
		usage.roamingTxCycle += snapshot.txDelta;
		usage.roamingTxDay += snapshot.txDelta;
		usage.roamingTxWeek += snapshot.txDelta;
		usage.roamingTxMonth += snapshot.txDelta;

		if (Log.isLoggable("3gwp.BillingRule", Log.DEBUG)) Log.d("3gwp.BillingRule", "UpdateActionRule: Added traffic delta to roaming usage");
    }

	@Override
	public final String describe() {
		return null;
	}
	
}
