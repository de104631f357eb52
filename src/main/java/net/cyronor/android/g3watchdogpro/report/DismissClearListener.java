/*
 * Dialog button handler that, like the confirm handler, only calls the activity's
 * finishClearDialog and ignores the button index.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;

final class DismissClearListener implements DialogInterface.OnClickListener {
    DismissClearListener(UsageReportsActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialogInterface, int position) {
        activity.finishClearDialog();
    }

    private final UsageReportsActivity activity;
}
