package net.cyronor.android.g3watchdogpro.net.disabling;

import android.app.Activity;
import android.os.AsyncTask;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

/**
 * Runs task to (un)install network control service in the background.
 * 
 */
final class RootChangeTask extends AsyncTask
{
	final NetworkRootDisabler owner;

	/**
	 * Read by RootDialogClickListener, which finishes this activity when the result dialog is
	 * closed and finishOnClose is set.
	 */
	final Activity activity;

	final boolean install;

	final boolean finishOnClose;

	RootChangeTask(final NetworkRootDisabler owner, final Activity activity,
			final boolean install, final boolean finishOnClose)
	{
		this.owner = owner;
		this.activity = activity;
		this.install = install;
		// The activity is finished when the result dialog is closed only if requested.
		this.finishOnClose = finishOnClose;
	}

	/**
	 * Without root access no change is attempted and the failure message is shown.
	 */
	@Override
	protected final Object doInBackground(final Object... params)
	{
		if (!NetworkRootDisabler.hasRootAccess())
		{
			return Boolean.FALSE;
		}
		return install ? owner.installService()
				: owner.uninstallService();
	}

	@Override
	protected final void onPostExecute(final Object result)
	{
		// The result is unboxed here, so doInBackground must return a non-null Boolean.
		final boolean success = (Boolean) result;
		// The progress dialog from onPreExecute is dismissed before the result dialog opens.
		AppUtils.dismissHourglass();
		final String msg = success ? String.format("%s\n\n%s",
				owner.context.getString(install ? R.string.bidRootInstallSuccess
						: R.string.bidRootUninstallSuccess),
				owner.context.getString(R.string.rebootToCompleteOp))
				: String.format("%s\n\n%s",
						owner.context
								.getString(install ? R.string.bidRootInstallFailure
										: R.string.bidRootUninstallFailure),
						owner.context.getString(R.string.bidCheckRootedHint));
		AppUtils.alertDialog(activity, new RootDialogClickListener(this), msg);
	}

	@Override
	protected final void onPreExecute()
	{
		AppUtils.showHourglass(activity);
	}
}
