/*
 * Drops the upload part of a snapshot's traffic delta for roaming, disconnected or undetermined
 * connections, leaving the download delta to be counted. The usage object is not touched; the
 * change matters only to rules that read txDelta afterwards, such as UpdateRoamingUsageRule.
 */
package net.cyronor.android.g3watchdogpro.rule;

import android.content.Context;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.UsageSnapshot;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.usage.Usage;

/**
 * Ignore upload traffic when roaming
 */
public final class IgnoreRoamingUploadsRule implements BillingRule2 {

	private Context context;

	public IgnoreRoamingUploadsRule(Context context) {
		this.context = context;
	}

	@Override
	public final boolean isApplicable(Usage usage, UsageSnapshot snapshot) {

		NetMonitorService.ConnectionType cnxType = snapshot.cnxType;
		// NOT_CONNECTED and UNDETERMINED are included too, so traffic seen while the state is
		// unknown also loses its upload share.
		return
				(cnxType == NetMonitorService.ConnectionType.CONNECTED_ROAMING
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
