package net.cyronor.android.g3watchdogpro.billing;

import android.content.Context;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.NetInterfaces;
import net.cyronor.android.g3watchdogpro.net.TrafficTotals;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.usage.Usage;

/** A rule that ignores traffic from a 2G local network interface*/
public final class Ignore2gRule implements BillingRule {

	/** application context*/
	private Context context;
	
	/** set up */
	public Ignore2gRule(Context context) {
		this.context=context;
	}
	
	/** applies to local traffic on a 2G network*/
	@Override
	public final boolean appliesTo(Usage totals,TrafficTotals delta) {
		// Only local mobile traffic is affected. Any network type that NetInterfaces does not
		// count as fast counts as 2G here, and roaming traffic is never touched.
		return 	delta.mobileCounter==ConnectionState.CONNECTED_LOCAL
		    &&  !NetInterfaces.isMobileConnectionFast(NetInterfaces.getNetworkSubtype(context));
	}
	
	/** apply rule*/
	@Override
	public final void apply(final Usage totals, final TrafficTotals delta) {
		// Received and sent bytes are both dropped.
		delta.txBytes=delta.rxBytes=0;
		if(Log.isLoggable("3gwp.BillingRule",Log.DEBUG)) Log.d("3gwp.BillingRule","Ignore2gRule: Ignored 2G local traffic");
	}

	@Override
	public final String getDescription() {
		return context.getString(R.string.billingRuleIgnore2g);
	}
}
