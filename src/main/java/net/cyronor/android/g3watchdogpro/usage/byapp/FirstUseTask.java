package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdogpro.util.AppUtils;

/**
 * Runs once, on the first use of the usage by app screen: shows the tip on the header (a tap on it
 * changes the display mode), then, once it is dismissed with OK, the disclaimer.
 */
final class FirstUseTask implements Runnable, DialogInterface.OnClickListener {

    final UsageByAppActivity activity;

    FirstUseTask(UsageByAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AppUtils.showClickHeaderTip(activity, this);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showDisclaimer();
    }
}
