/*
 * Runnable that only triggers the activity's auto-refresher, so a refresh can be handed off to run
 * later.
 */
package net.cyronor.android.g3watchdogpro.report;

final class ReloadRunnable implements Runnable {
    ReloadRunnable(UsageReportsActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.autoRefresher.refresh();
    }

    private final UsageReportsActivity activity;
}
