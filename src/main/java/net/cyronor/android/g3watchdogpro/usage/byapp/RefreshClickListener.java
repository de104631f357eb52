/*
 * Click listener whose only action is to ask the activity to show its disclaimer through
 * showDisclaimer.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {

    final UsageByAppActivity activity;

    RefreshClickListener(UsageByAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.showDisclaimer();
    }
}
