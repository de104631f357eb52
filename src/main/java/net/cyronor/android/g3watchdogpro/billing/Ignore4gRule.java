package net.cyronor.android.g3watchdogpro.billing;

import android.content.Context;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.NetInterfaces;
import net.cyronor.android.g3watchdogpro.net.TrafficTotals;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.usage.Usage;

/** A rule that ignores traffic from a 4G local network interface*/
public final class Ignore4gRule implements BillingRule {

	/** application context*/
	private Context context;
	
	/** set up */
	public Ignore4gRule(Context context) {
		this.context=context;
	}
	
	/** applies to local traffic on a 4G network*/
	@Override
	public final boolean appliesTo(Usage totals,TrafficTotals delta) {
		// Only local mobile traffic is affected, and only while NetInterfaces reports a 4G network.
		// The network type is read when this check runs.
		return 	delta.mobileCounter==ConnectionState.CONNECTED_LOCAL
		    &&  NetInterfaces.isOn4G(context);
	}
	
	/** apply rule*/
	@Override
	public final void apply(final Usage totals, final TrafficTotals delta) {
		// Received and sent bytes are both dropped.
		delta.txBytes=delta.rxBytes=0;
		if(Log.isLoggable("3gwp.BillingRule",Log.DEBUG)) Log.d("3gwp.BillingRule","Ignore4gRule: Ignored 4G local traffic");
	}

	@Override
	public final String getDescription() {
		return context.getString(R.string.billingRuleIgnore4g);
	}
}
