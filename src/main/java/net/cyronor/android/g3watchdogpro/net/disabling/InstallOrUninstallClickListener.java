/*
 * Click handler that builds a new NetworkRootDisabler from the activity and the shared
 * SettingsManager on each click, then starts that disabler's install or uninstall task.
 */
package net.cyronor.android.g3watchdogpro.net.disabling;

import android.view.View;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

final class InstallOrUninstallClickListener implements View.OnClickListener
{
	final ServiceInstallOrUninstallActivity activity;

	/**
	 * True starts an install, false an uninstall.
	 */
	final boolean install;

	InstallOrUninstallClickListener(final ServiceInstallOrUninstallActivity activity,
			final boolean install)
	{
		this.activity = activity;
		this.install = install;
	}

	public final void onClick(final View v)
	{
		final NetworkRootDisabler disabler = new NetworkRootDisabler(activity, SettingsManager.getInstance(activity));
		disabler.startInstallTask(activity, install);
	}
}
