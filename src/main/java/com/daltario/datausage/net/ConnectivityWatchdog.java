package com.daltario.datausage.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Thread to check network connectivity regularly.<br/>
 * It run every X seconds (configured via polling interval) Calls the specified ConnectivityChecker implementation after waiting the polling interval
 */


public class ConnectivityWatchdog  extends Handler implements Runnable {

    @Override
    public void run() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG,String.format("Connectivity watchdog thread started (polling interval=%d sec)", pollingInterval));
        }
        // stop() sets the flag and then interrupts the thread. A sleeping thread wakes early,
        // skips the message and leaves the loop. Any other interrupt only restarts the sleep.
        while (!stopRequested) {
            try {
                // Seconds to milliseconds: 60 becomes 60000 ms. The first check comes one full
                // interval after start, not at start.
                Thread.sleep(pollingInterval * 1000);

                // The connectivity check itself is run by handleMessage() on the handler's thread
                this.sendEmptyMessage(0);
            }
            catch (InterruptedException e) {
            }
        }

        // Cleared once the loop has ended, so the flag no longer reads as a pending stop.
        stopRequested = false;
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG,"Connectivity watchdog thread stopped.");
        }
    }

    /**
     * Called from message from run() (watchdog polling function)
     *
     * @param message
     */
    @Override
    public void handleMessage(Message message) {
        // Runs on the Looper of the thread that built this Handler, not on the watchdog thread.
        // Every polled check passes true for both arguments.
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Connectivity watchdog: time to check connectivity");
        }

        // Call provided implementation
        connectivityChecker.checkConnectivity(true, true);
    }

    /* Initialization
     * ------------------------------------------------------------------------------------------------------------------------------------------------------------------- */

    private static final String         TAG = "3gw.ConnectivityDog";               // Tag used in LogCat output
    private              ConnectivityChecker connectivityChecker;                  // callback called when check time has been reached
    private              boolean        stopRequested;                             // Did we ask for stopping the watchdog thread?
    private              Thread         thread;                                    // Watchdog thread
    private              long           pollingInterval;                           // polling interval in seconds. Example: 60 means the thread will sleep 60 seconds before checking network connectivity

    /**
     * Creates the thread responsible of checking connectivity regularly<br/>
     * It runs every X seconds (configured via polling interval) Calls the specified callback after waiting the polling interval
     *
     * @param connectivityChecker callback (implementation instance) called after the polling interval has been reached
     * @param pollingInterval     network check polling interval in seconds
     */
    public ConnectivityWatchdog(ConnectivityChecker connectivityChecker, long pollingInterval) {
        // The implicit Handler() super call binds to the current thread's Looper. Building this on
        // a thread without a Looper throws RuntimeException.
        this.connectivityChecker = connectivityChecker;
        this.pollingInterval = pollingInterval;

        this.stopRequested = false;
        // A single Thread per instance. Java threads can't be restarted, so each instance gets one
        // start/stop cycle.
        this.thread = new Thread(this);
    }

    /**
     * Start the timer's thread. Thread automatically calls user's code regularly
     */
    public void start() {
        // Calling start() again while the thread is running does nothing.
        if (!thread.isAlive()) {
            thread.start();
        }
    }

    /**
     * Stop the timer: just force thread.interrupt, since thread's sleeps are interruptable
     */
    public void stop() {
        // Calling stop() when the thread isn't running leaves stopRequested false, so a stale flag
        // can't end the loop at once.
        if (thread.isAlive()) {
            stopRequested = true;
            thread.interrupt();   // interrupt wake-up thread
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG,"Connectivity watchdog thread interrupted");
            }
        }
    }

    /**
     * Callback the application gives to the watchdog, called each time the polling interval has elapsed
     */
    public interface ConnectivityChecker {
        /**
         * The watchdog always passes true for both flags.
         */
        public void checkConnectivity(boolean manuallyLaunched, boolean networkChanged);
    }
}
