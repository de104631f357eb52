/*
 * Confirmation handler that resumes usage counting through the activity's static resumeCounting,
 * showing no message of its own.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;

final class UsageReportsActivity$35 implements DialogInterface.OnClickListener
{

	UsageReportsActivity$35(UsageReportsActivity usagereportsactivity)
	{
		activity = usagereportsactivity;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int i)
	{
		UsageReportsActivity.resumeCounting(activity);
	}

	final UsageReportsActivity activity;
}
