/*
 * Resets all counters of the network type being viewed, then redraws every period's header and
 * refreshes the selected period's list.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdogpro.settings.DisplayMode;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;

final class ResetAllCountersDialogListener implements
		DialogInterface.OnClickListener {

	final UsageByAppActivity activity;

	ResetAllCountersDialogListener(UsageByAppActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// reset usage of the current connection type
		activity.usageLoader.resetUsageForType(activity.usageType);
		for (Period currentPeriod : Period.values()) {
			// Headers are redrawn in CHANGE_CTR_AND_TOTAL mode for every period, whatever the
			// activity's display mode.
			activity.updateHeaderLabels(currentPeriod, DisplayMode.CHANGE_CTR_AND_TOTAL);
		}
		UsageByAppActivity.refreshGroup(activity, activity.getSelectedPeriod(), activity.sortOrder, activity.hideZeroUsage);
	}

}
