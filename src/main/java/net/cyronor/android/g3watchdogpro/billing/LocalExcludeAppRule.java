/*
 * Subtracts the traffic counted for excluded apps from a local traffic delta, one direction at a
 * time, and clamps each result at zero. appliesTo lets the rule run only when the manager has apps
 * and the mobile counter is local, not connected or undetermined. apply then reads the manager's
 * totals and changes the delta in place, leaving the usage totals alone.
 */
package net.cyronor.android.g3watchdogpro.billing;

import android.content.Context;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.TrafficTotals;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.service.MonitorEvent;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.usage.byapp.ExcludedAppsManager;

/** a rule that subtracts the local usage of excluded apps*/
public class LocalExcludeAppRule implements BillingRule {

	/** application context*/
	private Context context;
	
	/** set up*/
	public LocalExcludeAppRule(Context context,ExcludedAppsManager appUsage) {
		this.context=context;
		this.appUsage=appUsage;
	}
	
	@Override
	public final boolean appliesTo(Usage totals,TrafficTotals delta) {
		// A delta whose source is COUNTERS_SET is never reduced by this rule.
		if(delta.source==MonitorEvent.COUNTERS_SET) return false;
		ConnectionState connType = delta.mobileCounter;
		return appUsage.hasApps()
		&& (connType==ConnectionState.CONNECTED_LOCAL || connType==ConnectionState.NOT_CONNECTED
				|| connType==ConnectionState.UNDETERMINED);
	}	

	/** substract usage of ignored apps from delta of observed local usage*/
	@Override
	public final void apply(Usage totals,TrafficTotals delta) {
		// Index 0 is subtracted from the received bytes and index 1 from the transmitted bytes.
		long[] txrx = appUsage.getTotals();
		assert txrx[0]>=0 && txrx[1]>=0;
		
		long diff = delta.rxBytes-txrx[0];
		// The result is clamped at zero. With a delta rx of 500 and an excluded-app rx of 700, the
		// delta rx becomes 0, not -200.
		if(diff<0) {
			if(Log.isLoggable("3gwp.localExclAppRule",Log.VERBOSE))
				Log.v("3gwp.localExclAppRule","delta rx usage for excluded apps > global delta rx usage => global rx set to 0");
			diff=0;
		}
		delta.rxBytes=diff;
	
		diff = delta.txBytes-txrx[1];
		if(diff<0) {
			if(Log.isLoggable("3gwp.localExclAppRule",Log.VERBOSE))
				Log.v("3gwp.localExclAppRule","delta tx usage for excluded apps > global delta tx usage => global tx set to 0");
			diff=0;
		}
		delta.txBytes=diff;

		if(Log.isLoggable("3gwp.localExclAppRule",Log.DEBUG)) {
			Log.d("3gwp.localExclAppRule",String.format(
				"LocalExcludeAppRule: ignored local usage of apps: %s",appUsage.getAppNames())); 
		}
		
	}

	@Override
	public final String getDescription() {
		// Returns null when no apps are excluded, so callers of getDescription must allow for a
		// missing text.
		if(appUsage.hasApps()) return context.getString(R.string.billingRuleExcludeApps,appUsage.getAppNames());
		else return null;
	}
	
	private final ExcludedAppsManager appUsage;
}
