package net.cyronor.android.g3watchdogpro.report;

/** Lets the activity update its auto-refresh after a one-second delay. */
final class DelayedLoadThread extends Thread {
    /**
     * Runs updateAutoRefresh on this background thread after about one second.
     */
    DelayedLoadThread(UsageReportsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // An interruption only cuts the wait short; the update still runs.
            sleep(1000L);
        } catch (InterruptedException ie) {
        }
        activity.updateAutoRefresh();
    }

    private final UsageReportsActivity activity;
}
