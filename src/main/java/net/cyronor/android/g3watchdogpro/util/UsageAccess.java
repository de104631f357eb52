package net.cyronor.android.g3watchdogpro.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import net.cyronor.android.g3watchdogpro.R;

/**
 * The usage access permission (PACKAGE_USAGE_STATS) that NetworkStats and the usage stats need.
 */
public final class UsageAccess {

	private UsageAccess() {
	}

	/** Whether the user has granted usage access to this app. */
	public static boolean isUsageAccessGranted(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
				context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
	}

	/** Whether the user should be asked for usage access: the system has it and it is not granted. */
	public static boolean shouldRequestUsageAccess(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isUsageAccessGranted(context);
	}

	/** Tells the user how to grant usage access when the system has no screen to open for it. */
	public static void onUsageAccessSettingsMissing(Activity activity) {
		Util2.showInfoDialog(activity, R.string.pusPermGrantInviteNougat);
	}
}
