/*
 * Drops the upload part of a snapshot's traffic delta for local, disconnected or undetermined
 * connections, while rxDelta is left as is. Usage counters are not changed here; only rules that
 * later read txDelta, such as UpdateLocalUsageRule, see the effect.
 */
package net.cyronor.android.g3watchdogpro.rule;

import android.content.Context;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.UsageSnapshot;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.usage.Usage;

/**
 * Ignores transmitted (upload) traffic on local connections.
 */
public final class IgnoreUploadsRule implements BillingRule2 {

	private Context context;

	public IgnoreUploadsRule(Context context) {
		this.context = context;
	}

	@Override
	public final boolean isApplicable(Usage usage, UsageSnapshot snapshot) {

		NetMonitorService.ConnectionType cnxType = snapshot.cnxType;
		// These are the same states as in IgnoreRoamingUploadsRule except that CONNECTED_LOCAL
		// replaces CONNECTED_ROAMING, so both rules can apply to a disconnected or undetermined
		// snapshot.
		return
		      (cnxType == NetMonitorService.ConnectionType.CONNECTED_LOCAL 
		    || cnxType == NetMonitorService.ConnectionType.NOT_CONNECTED 
		    || cnxType == NetMonitorService.ConnectionType.UNDETERMINED);
	}

	@Override
	public final void apply(Usage usage, UsageSnapshot snapshot) {
		
		snapshot.txDelta = 0;

		if (Log.isLoggable("3gwp.BillingRule", Log.DEBUG))
			Log.d("3gwp.BillingRule", "IgnoreUploadsRule: Ignored transmitted local traffic");
	}

	@Override
	public final String describe() {
		return context.getString(R.string.billingRuleIgnoreUploads);
	}

}
