/*
 * Adds a snapshot's rx and tx deltas to the local usage counters for the billing cycle, day, week
 * and month. It adds whatever deltas the snapshot holds when called, so any earlier rule that
 * zeroed or reduced them changes what is counted.
 */
package net.cyronor.android.g3watchdogpro.rule;

import android.util.Log;

import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.net.UsageSnapshot;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.usage.Usage;

/**
 * Rule: ACTION: add the traffic delta to the local usage counters.
 */
public final class UpdateLocalUsageRule implements ActionRule {

	@Override
	public final boolean isApplicable(Usage usage, UsageSnapshot snapshot) {
		
		// Checking the previous type as well lets the delta count when the connection has just
		// left the local state; a snapshot that moved from local to roaming also meets
		// UpdateRoamingUsageRule's condition.
		boolean conditionsOk =  (snapshot.cnxType == NetMonitorService.ConnectionType.CONNECTED_LOCAL 
				|| snapshot.previousCnxType == NetMonitorService.ConnectionType.CONNECTED_LOCAL);
		

		// otherwise only apply when traffic was registered outside of a connected state
		return conditionsOk
				|| (!NetworkMonitor2.isConnectedState(snapshot.cnxType) && (snapshot.rxDelta > 0 || snapshot.txDelta > 0));
	}

	@Override
	public final void apply(Usage usage, UsageSnapshot snapshot) {

		// update total traffic counters
		usage.localRxCycle += snapshot.rxDelta;
		usage.localRxDay += snapshot.rxDelta;
		usage.localRxWeek += snapshot.rxDelta;
		usage.localRxMonth += snapshot.rxDelta;
		usage.localTxCycle += snapshot.txDelta;
		usage.localTxDay += snapshot.txDelta;
		usage.localTxWeek += snapshot.txDelta;
		usage.localTxMonth += snapshot.txDelta;

		if (Log.isLoggable("3gwp.BillingRule", Log.DEBUG)) Log.d("3gwp.BillingRule", "UpdateActionRule: Added traffic delta to local usage");
	}

	@Override
	public final String describe() {
		return null;
	}
	
}
