/*
 * Click handler on a speed graph that shows a short wait overlay, counts the tap for the graph's
 * tips, and opens the per-app usage view for a fixed period and scope, sorted by largest change in
 * usage.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.view.View;

import net.cyronor.android.g3watchdogpro.rtt.SpeedGraph;
import net.cyronor.android.g3watchdogpro.settings.DisplayMode;
import net.cyronor.android.g3watchdogpro.settings.SortOrder;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;

final class TipCounterClickListener implements View.OnClickListener {
    TipCounterClickListener(UsageReportsActivity activity, SpeedGraph speedGraph,
                            Period period, NetworkType scope) {
        this.activity = activity;
        this.speedGraph = speedGraph;
        this.period = period;
        this.scope = scope;
    }

    public void onClick(View view) {
        view.performHapticFeedback(0);
        speedGraph.showOverlay("Wait...", 1000L);

        // Keep track of number of times the user has performed that gesture.
        ++activity.tipClickCount;
        // The tip is marked shown on exactly the third tap. The count is saved only while it is 3
        // or less, so the stored value stops at 3 while the in-memory count keeps rising.
        if (activity.tipClickCount == 3) {
            activity.speedGraphTips.markTipShown("ID_TIP_CLICK");
        }
        if (activity.tipClickCount <= 3) {
            activity.settings.setTipClickCount(activity.tipClickCount);
        }
        // Unlike ReloadCurrentListener, this uses a fixed display mode and sort order and ignores
        // the saved ones.
        activity.startAppUsage(period, scope, DisplayMode.DELTA_AND_TOTAL,
                SortOrder.BY_DELTA_USAGE_DESC);
    }

    private final UsageReportsActivity activity;
    private final SpeedGraph speedGraph;
    private final NetworkType scope;
    private final Period period;
}
