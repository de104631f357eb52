package net.cyronor.android.g3watchdogpro.util;

final class ClearCachesRunnable implements Runnable
{
	ClearCachesRunnable(Object toast) {this.toast = toast;}

	@Override
	public final void run()
	{
		// Only dismisses the toast dialog it was posted for, if still shown; no other state is
		// cleared here.
		AppUtils.dismissHoloToast(toast);
	}

	final Object toast;
}
