/*
 * Click handler that closes the ServiceInstallOrUninstallActivity it was created with.
 */
package net.cyronor.android.g3watchdogpro.net.disabling;

import android.view.View;

final class FinishClickListener implements View.OnClickListener
{
	final ServiceInstallOrUninstallActivity activity;

	FinishClickListener(final ServiceInstallOrUninstallActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(final View v)
	{
		activity.finish();
	}
}
