/*
 * Dialog button handler that pauses usage counting in the activity and then shows a two-second
 * confirmation.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

final class PausedCountingListener implements DialogInterface.OnClickListener {
    PausedCountingListener(UsageReportsActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialogInterface, int position) {
        activity.pauseUsageCounting();
        AppUtils.showToastDialogById(activity, R.string.usageCountingPaused, 2000L);
        // Asks Android to prepare the options menu again, so the menu is rebuilt after the pause.
        activity.invalidateOptionsMenu();
    }

    private final UsageReportsActivity activity;
}
