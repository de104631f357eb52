/*
 * View click listener that closes the given activity by calling finish; DisableRestrictNotifDialog
 * uses it for its OK button.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.app.Activity;
import android.view.View;

final class FinishOnClickListener implements View.OnClickListener {

    final Activity activity;

    FinishOnClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Simply dismiss the dialog
        activity.finish();
    }
}
