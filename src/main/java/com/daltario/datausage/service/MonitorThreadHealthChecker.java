package com.daltario.datausage.service;

import android.util.Log;

/**
 * This class created and used by {@link NetMonitorService} for checking that
 * the monitor thread is correctly working. if it detects a problem, it will
 * restart the monitor thread.
 */
class MonitorThreadHealthChecker {

    private static final String TAG = "3gw.MThreadHealthChkr";

    /** Set to true to use shorter retry intervals. */
    private static final boolean TEST_MODE = false;

    /**
     * Extra time, added to the poll interval, before considering that the
     * monitor thread is not OK.
     */
    private final static long EXTRA_INACTIVE_TIME = 10 * 60 * 1000L; // 10 minutes

    /** sleep time after a successful restart of the monitor thread */
    private final static long TIME_BEFORE_CHECKING_AFTER_RESTART_MONITOR_THREAD_OK = TEST_MODE ? 30 * 1000 : 60 * 1000L; // 1 min

    /** sleep time after a failed restart of the monitor thread */
    private final static long TIME_BEFORE_RETRYING_AFTER_RESTART_MONITOR_THREAD_NOK = TEST_MODE ? 30 * 1000 * 10L : 2 * 30 * 5 * 1000L; // 5 min

    /** max time to wait for the checker thread to die when stopping it */
    private final static long MAX_TIME_TO_DIE = 2 * 1000L; // 2 sec

    private final static String THREAD_NAME = "3GW Health checker";

    private final NetMonitorService netMonitorService;
    private volatile Thread monitorThreadHealthCheckerThread;
    private volatile boolean stopRequest; // set by the requester to allow
                                          // checker to stop
    private long lastCheckOkMs; // time of the last successful check

    public MonitorThreadHealthChecker(NetMonitorService netMonitorService) {
        this.netMonitorService = netMonitorService;
        monitorThreadHealthCheckerThread = null;
        stopRequest = false;
        lastCheckOkMs = 0;
    }

    /**
     * starts the monitor thread health checker
     * 
     * @return true if thread was started, false if it was already running
     */
    public synchronized boolean startCheckingMonitorThreadHealth() {
        boolean shouldStartThread = true;
        // A checker that is still alive is kept, so this method never starts a second one beside
        // it.
        if ((monitorThreadHealthCheckerThread != null) && monitorThreadHealthCheckerThread.isAlive())
            shouldStartThread = false;
        if (shouldStartThread) {
            // Reset before starting, so a stop request from an earlier run does not end the new
            // thread at once.
            stopRequest = false;
            monitorThreadHealthCheckerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    doRun();
                }
            });
            monitorThreadHealthCheckerThread.setName(THREAD_NAME);
            monitorThreadHealthCheckerThread.start();
        }
        return shouldStartThread;
    }

    /**
     * @return true if stop was requested, false if thread was not running or
     *         does not need to stop
     */
    public synchronized boolean stopCheckingMonitorThreadHealth() {
        boolean stopNeeded = true;
        if ((monitorThreadHealthCheckerThread == null) || !monitorThreadHealthCheckerThread.isAlive())
            stopNeeded = false;
        if (stopNeeded) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "Request thread to STOP...");
            stopRequest = true;
            // The interrupt cuts the current sleep short; the loop then sees stopRequest and
            // exits.
            monitorThreadHealthCheckerThread.interrupt();
            // wait a bit for the thread to die
            try {
                monitorThreadHealthCheckerThread.join(MAX_TIME_TO_DIE);
            } catch (InterruptedException e) {
            }
            Log.i(TAG, "MonitorThreadHealthChecker stopped");
            // Cleared after at most MAX_TIME_TO_DIE, even if the thread has not ended yet.
            monitorThreadHealthCheckerThread = null;
        }
        return stopNeeded;
    }

    public void doRun() {
        Log.i(TAG, "MonitorThreadHealthChecker started.");
        try {
            // An interrupt here is swallowed; the loop below exits at once if a stop was
            // requested.
            Thread.sleep(10 * 1000); // Let some time monitor thread to start and
                                     // stabilize;
        } catch (InterruptedException ex) {
        }
        while (!stopRequest && monitorThreadHealthCheckerThread == Thread.currentThread()) {
            // check monitor thread status
            String anomaly = checkMonitorThreadHealth();
            long sleepTimeMs;
            if (anomaly != null) {
                // something is WRONG: restart it
                Log.e(TAG, String.format("%s - %s\nthread last iteration: %tc", anomaly, String.format("while %sconnected to mobile", netMonitorService.getNetworkMonitor().isConnectedToMobileNetwork() ? "" : "not "), netMonitorService.getThreadLastIterationMs()));
                try {
                    netMonitorService.restartMonitorThread();
                    sleepTimeMs = TIME_BEFORE_CHECKING_AFTER_RESTART_MONITOR_THREAD_OK;
                } catch (Exception ex) {
                    Log.e(TAG, String.format("Failed to restart Monitor thread (will try again in %d ms): %s: %s", TIME_BEFORE_RETRYING_AFTER_RESTART_MONITOR_THREAD_NOK, ex.getClass().getName(), ex.getMessage()));
                    sleepTimeMs = TIME_BEFORE_RETRYING_AFTER_RESTART_MONITOR_THREAD_NOK; // retry
                                                                                          // later
                }
            } else {
                // healthy: check again after one poll interval
                sleepTimeMs = netMonitorService.getPollInterval();
                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, String.format("monitor thread seems OK (alive %.1f sec ago), will sleep %d ms", ((double) (System.currentTimeMillis() - netMonitorService.getThreadLastIterationMs()) / 1000), sleepTimeMs));
            }
            try {
                // Interrupts are swallowed; only stopRequest decides whether the loop continues.
                Thread.sleep(sleepTimeMs);
            } catch (InterruptedException ex) {
            }
        }
        synchronized (this) {
            if (monitorThreadHealthCheckerThread == Thread.currentThread())
                monitorThreadHealthCheckerThread = null;
        }
        Log.i(TAG, "MonitorThreadHealthChecker stopped.");
    }

    /**
     * checks that the monitor thread exists, is alive and has iterated
     * recently. If returns <code>null</code> then thread is in healthy state.
     * Else it returns a non-null String describing the anomaly (in this case,
     * the Monitor thread needs to be restarted)
     */
    private String checkMonitorThreadHealth() {
        String anomaly = null;
        Thread monitorThread = netMonitorService.getMonitorThread();
        if (monitorThread == null) {
            anomaly = "Monitor thread stopped";
        } else if (!monitorThread.isAlive()) {
            anomaly = "Monitor thread not alive";
        } else {
            boolean threadAlive = true;
            long now = System.currentTimeMillis();
            // Example: a poll interval of 60000 ms allows 660000 ms (11 min) of silence.
            long inactiveTime = netMonitorService.getPollInterval() + EXTRA_INACTIVE_TIME;
            long threadLastWakeupTimeMs = netMonitorService.getThreadLastIterationMs();
            // When no successful check has happened within that window (including the first check,
            // with lastCheckOkMs at 0), any iteration since the last good check is enough.
            // Otherwise the last iteration must fall within the window before now.
            if (now > lastCheckOkMs + inactiveTime) {
                threadAlive = threadLastWakeupTimeMs > lastCheckOkMs;
            } else {
                threadAlive = now <= threadLastWakeupTimeMs + inactiveTime;
            }
            if (threadAlive) {
                // Only a healthy result moves this reference point; failed checks keep comparing
                // against the last good one.
                lastCheckOkMs = now;
            } else {
                anomaly = String.format("Monitor thread inactive (%s)", (monitorThread.isInterrupted() ? "stuck?" + "interrupt pending" : "stuck?"));
            }
        }
        return anomaly;
    }
}
