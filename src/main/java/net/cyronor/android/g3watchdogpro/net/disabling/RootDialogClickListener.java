/*
 * Dialog button handler for the alert that RootChangeTask shows with its result; it finishes the
 * task's activity only when the task has finishOnClose set.
 */
package net.cyronor.android.g3watchdogpro.net.disabling;

import android.content.DialogInterface;

final class RootDialogClickListener implements DialogInterface.OnClickListener
{
	final RootChangeTask task;

	RootDialogClickListener(final RootChangeTask task)
	{
		this.task = task;
	}

	public final void onClick(final DialogInterface dialog, final int which)
	{
		if (task.finishOnClose)
		{
			task.activity.finish();
		}
	}
}
