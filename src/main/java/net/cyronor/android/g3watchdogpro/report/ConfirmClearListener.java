/*
 * Dialog button handler that hands control back to the activity's finishClearDialog, whichever
 * button was pressed.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;

final class ConfirmClearListener implements DialogInterface.OnClickListener {
    ConfirmClearListener(UsageReportsActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialogInterface, int position) {
        activity.finishClearDialog();
    }

    private final UsageReportsActivity activity;
}
