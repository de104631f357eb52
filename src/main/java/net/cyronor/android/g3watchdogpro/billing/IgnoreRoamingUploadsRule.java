/*
 * Zeroes the transmitted byte count of a traffic delta when the mobile counter is roaming, not
 * connected or undetermined, and leaves received bytes as they are. Both the check and the change
 * read and write only the delta; the usage totals passed in are never touched.
 */
package net.cyronor.android.g3watchdogpro.billing;

import android.content.Context;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.TrafficTotals;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.usage.Usage;

/** A rule that ignores outgoing traffic while roaming*/
public final class IgnoreRoamingUploadsRule implements BillingRule {

	/** application context*/
	private Context context;
	
	/** set up */
	public IgnoreRoamingUploadsRule(Context context) {
		this.context=context;
	}
	
	/** applies to roaming, not connected or undetermined connection states*/
	@Override
	public final boolean appliesTo(Usage totals,TrafficTotals delta) {
		ConnectionState connType = delta.mobileCounter;
		// NOT_CONNECTED and UNDETERMINED also match, so uploads seen with no confirmed connection
		// state are dropped as well.
		return connType==ConnectionState.CONNECTED_ROAMING || connType==ConnectionState.NOT_CONNECTED
				|| connType==ConnectionState.UNDETERMINED;
	}
	
	/** apply rule*/
	@Override
	public final void apply(final Usage totals, final TrafficTotals delta) {
		delta.txBytes=0;
		if(Log.isLoggable("3gwp.BillingRule",Log.DEBUG)) Log.d("3gwp.BillingRule","IgnoreUploadsRule: Ignored transmitted local traffic");
	}

	@Override
	public final String getDescription() { return context.getString(R.string.billingRuleIgnoreUploads); }
}
