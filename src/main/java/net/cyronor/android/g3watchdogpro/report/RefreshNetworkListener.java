/*
 * Auto-refresh callback that, on each refresh, tells the NetworkMonitor singleton to reset all of
 * its round-trip-time data.
 */
package net.cyronor.android.g3watchdogpro.report;

import net.cyronor.android.g3watchdogpro.net.NetworkMonitor;
import net.cyronor.android.g3watchdogpro.util.AutoRefreshCallback;

final class RefreshNetworkListener implements AutoRefreshCallback {
    RefreshNetworkListener(UsageReportsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        NetworkMonitor netMonitor = NetworkMonitor.getInstance();
        netMonitor.resetAllRtt();
    }

    private final UsageReportsActivity activity;
}
