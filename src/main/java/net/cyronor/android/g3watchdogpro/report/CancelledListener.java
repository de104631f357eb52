/*
 * Dialog button handler that only tells the user the action was cancelled, using a toast-style
 * dialog shown for 500 ms; it ignores which button was pressed.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

final class CancelledListener implements DialogInterface.OnClickListener {
    CancelledListener(UsageReportsActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialogInterface, int position) {
        AppUtils.showToastDialogById(activity, R.string.cancelled, 500L);
    }

    private final UsageReportsActivity activity;
}
