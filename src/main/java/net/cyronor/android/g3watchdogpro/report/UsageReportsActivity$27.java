/*
 * Confirmation handler that pauses usage counting, shows the paused notice for 2000 ms and then
 * refreshes the options menu.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.Util2;

final class UsageReportsActivity$27 implements DialogInterface.OnClickListener
{

	UsageReportsActivity$27(UsageReportsActivity usagereportsactivity)
	{
		activity = usagereportsactivity;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int i)
	{
		UsageReportsActivity.pauseCounting(activity);
		Util2.showToastDialog(activity, R.string.usageCountingPaused, 2000L);
		// Invalidating makes Android rebuild the options menu, so its items can reflect the new
		// paused state.
		activity.invalidateOptionsMenu();
	}

	final UsageReportsActivity activity;
}
