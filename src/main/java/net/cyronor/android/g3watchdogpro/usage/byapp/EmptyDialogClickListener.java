/*
 * Dialog button listener with an empty onClick, for buttons whose only effect should be the
 * dialog's default dismissal.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.content.DialogInterface;

/**
 * Click listener that does nothing.
 */
final class EmptyDialogClickListener implements DialogInterface.OnClickListener {

    final UsageByAppActivity activity;

    EmptyDialogClickListener(UsageByAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
    }
}
