/*
 * Adds the received and transmitted bytes of a roaming traffic delta to all four roaming usage
 * periods (plan, day, week and month) in one step, so the periods grow together. The rule matches
 * when either the mobile or the wifi counter reports roaming. It makes no check on the delta's
 * source.
 */
package net.cyronor.android.g3watchdogpro.billing;

import android.util.Log;

import net.cyronor.android.g3watchdogpro.net.TrafficTotals;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.usage.Usage;

/** implements the automatic updating of roaming usage amounts from delta network traffic*/
public final class UpdateRoamingActionRule implements ActionRule {

	/** applies to roaming traffic*/
	@Override
	public final boolean appliesTo(Usage totals,TrafficTotals delta) {
		// No byte count is tested here, so a zero delta still matches and simply adds nothing.
		return	delta.mobileCounter == ConnectionState.CONNECTED_ROAMING
		||		delta.wifiCounter == ConnectionState.CONNECTED_ROAMING;
	}
	
	/** apply rule*/
	@Override
	public final void apply(final Usage totals, final TrafficTotals delta) {
		totals.rxRoamingPlan+=delta.rxBytes;
		totals.rxRoamingDay+=delta.rxBytes;
		totals.rxRoamingWeek+=delta.rxBytes;
		totals.rxRoamingMonth+=delta.rxBytes;
		totals.txRoamingPlan+=delta.txBytes;
		totals.txRoamingDay+=delta.txBytes;
		totals.txRoamingWeek+=delta.txBytes;
		totals.txRoamingMonth+=delta.txBytes;
		if(Log.isLoggable("3gwp.BillingRule",Log.DEBUG)) Log.d("3gwp.BillingRule","UpdateActionRule: Added traffic delta to roaming usage");
	}
	
	@Override
	public final String getDescription() { return null; }
}
