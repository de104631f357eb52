/*
 * Click handler that reopens the activity's per-app usage view for a period and network scope
 * fixed when the listener was built.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.view.View;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;

final class ReloadCurrentListener implements View.OnClickListener {
    ReloadCurrentListener(UsageReportsActivity activity, Period period,
                          NetworkType scope) {
        this.activity = activity;
        this.period = period;
        this.scope = scope;
    }

    public void onClick(View view) {
        view.performHapticFeedback(0);
        // Display mode and sort order are read from settings at click time, so changes saved after
        // the listener was created still apply.
        activity.startAppUsage(period, scope, activity.settings.getUsageByAppDisplayMode(),
                activity.settings.getUsageByAppSortOrder());
    }

    private final UsageReportsActivity activity;
    private final NetworkType scope;
    private final Period period;
}
