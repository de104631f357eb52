/*
 * Click handler that opens the usage-access dialog, picking its Android-version and prompt-mode
 * arguments from whether the device runs Marshmallow or later; the dialog reports its outcome to
 * the activity's permissionListener.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.view.View;

import net.cyronor.android.g3watchdogpro.AppConfig;
import net.cyronor.android.g3watchdogpro.net.NetworkStatsAdapter;

final class UsageReportsActivity$12 implements View.OnClickListener {
	final UsageReportsActivity activity;

	UsageReportsActivity$12(UsageReportsActivity usagereportsactivity) {
		activity = usagereportsactivity;
	}

	@Override
	public void onClick(View view) {
		int iAndroidVersion;
		int iDialogOpeningMode;
		// Marshmallow or later pairs the MARSHMALLOW variant with a REPEATABLE prompt, and older
		// devices get the LOLLIPOP variant with a RESET prompt.
		if (AppConfig.isMarshmallowOrLater) {
			iAndroidVersion = NetworkStatsAdapter.AndroidVersion.MARSHMALLOW;
			iDialogOpeningMode = NetworkStatsAdapter.PromptMode.REPEATABLE;
		} else {
			iAndroidVersion = NetworkStatsAdapter.AndroidVersion.LOLLIPOP;
			iDialogOpeningMode = NetworkStatsAdapter.PromptMode.RESET;
		}
		NetworkStatsAdapter.showUsageAccessDialog(activity
				, iAndroidVersion
				, iDialogOpeningMode
				, activity.permissionListener);
	}
}
