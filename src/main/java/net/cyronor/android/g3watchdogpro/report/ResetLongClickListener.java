package net.cyronor.android.g3watchdogpro.report;

import android.view.View;

import net.cyronor.android.g3watchdogpro.net.NetworkMonitor;
import net.cyronor.android.g3watchdogpro.rtt.SampleHistory;
import net.cyronor.android.g3watchdogpro.rtt.SpeedGraph;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

/**
 * On long press, clears the speed history and the per-app usage tracked for this scope, and counts
 * the gesture toward a tip.
 */
final class ResetLongClickListener implements View.OnLongClickListener {
    ResetLongClickListener(UsageReportsActivity activity, SpeedGraph speedGraph,
                           NetworkType scope) {
        this.activity = activity;
        this.speedGraph = speedGraph;
        this.scope = scope;
    }

    public boolean onLongClick(View view) {
        view.performHapticFeedback(0);
        speedGraph.showOverlay("Reset!", 500L);

        // Keep track of number of time the user has performed that gesture.
        ++activity.tipLongPressCount;
        // After the third use, the tip is marked as shown.
        if (activity.tipLongPressCount == 3) {
            activity.speedGraphTips.markTipShown("ID_TIP_LONG_PRESS");
        }
        // The count is saved only up to 3, the threshold it is compared against.
        if (activity.tipLongPressCount <= 3) {
            activity.settings.setTipLongPressCount(activity.tipLongPressCount);
        }

        // Reset the speed history and show it on the graph.
        SampleHistory rttTracker =
            NetworkMonitor.getInstance().getRttTracker(scope);
        rttTracker.clear();
        // Rebinding the graph to the cleared tracker makes it redraw empty.
        speedGraph.setDataSource(rttTracker);

        // Also reset the app usage tracked for this scope.
        if (activity.appUsageTracker != null) {
            activity.appUsageTracker.clearScope(scope);
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    private final UsageReportsActivity activity;
    private final SpeedGraph speedGraph;
    private final NetworkType scope;
}
