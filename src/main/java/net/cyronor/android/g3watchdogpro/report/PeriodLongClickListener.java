/*
 * Long-click handler for a period entry. It opens the shared report dialog for its period and
 * network type, counts long clicks in the settings up to two, and from the second click on
 * requests the fingerprint hide.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.view.View;
import android.view.View.OnLongClickListener;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;

final class PeriodLongClickListener implements OnLongClickListener {

	PeriodLongClickListener(UsageReportsActivity activity, Period period,
			NetworkType kind) {
		super();
		this.activity = activity;
		this.period = period;
		this.kind = kind;
	}

	final UsageReportsActivity activity;
	final Period period;
	final NetworkType kind;

	@Override
	public final boolean onLongClick(View view) {
		activity.manageSharedReportDialog(view, period, kind);
		int count = activity.settings.getLongClickCount();
		if (count < 2) {
			// Increment counter
			activity.settings.incrementLongClickCount();
		}
		// count holds the stored value from before this click, e.g. stored 0 gives 1 and no hide,
		// while stored 1 gives 2 and a hide. The stored counter stops rising at 2.
		if (++count >= 2) {
			activity.requestFingerprintHide(view);
		}
		// We consumed the event
		return true;
	}
}
