package net.cyronor.android.g3watchdogpro.billing;

import android.util.Log;

import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.net.TrafficTotals;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.usage.Usage;

/** implements the automatic updating of usage amounts from delta network traffic*/
public final class UpdateActionRule implements ActionRule {

	/** applies to local traffic, or to non-zero traffic while not in a connected state*/
	@Override
	public final boolean appliesTo(Usage totals,TrafficTotals delta) {
		// A local state on either counter always updates the totals. A non-connected state updates
		// them only when some bytes were seen.
		return	delta.mobileCounter == ConnectionState.CONNECTED_LOCAL 
		||		delta.wifiCounter == ConnectionState.CONNECTED_LOCAL ||
				(	!NetworkMonitor2.isConnectedState(delta.mobileCounter)
				&& (delta.rxBytes>0 || delta.txBytes>0)
				);
	}
	
	/** apply rule*/
	@Override
	public final void apply(final Usage totals, final TrafficTotals delta) {
		// The delta is added as it stands, so a rule that trims delta must run before this one to
		// affect the totals. All four windows get the same amount.
		totals.rxPlan+=delta.rxBytes;
		totals.rxDay+=delta.rxBytes;
		totals.rxWeek+=delta.rxBytes;
		totals.rxMonth+=delta.rxBytes;
		totals.txPlan+=delta.txBytes;
		totals.txDay+=delta.txBytes;
		totals.txWeek+=delta.txBytes;
		totals.txMonth+=delta.txBytes;
		if(Log.isLoggable("3gwp.BillingRule",Log.DEBUG)) Log.d("3gwp.BillingRule","UpdateActionRule: Added traffic delta to local usage");
	}
	
	@Override
	public final String getDescription() { return null; }
}
