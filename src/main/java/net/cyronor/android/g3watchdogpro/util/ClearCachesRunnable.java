package net.cyronor.android.g3watchdogpro.util;

final class ClearCachesRunnable implements Runnable
{
	@Override
	public final void run()
	{
		// Only dismisses the toast dialog; no other state is cleared here.
		AppUtils.dismissHoloToast();
	}
}
