package net.cyronor.android.g3watchdogpro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver used to periodically check for clock jumps: when the last check is older
 * than the check interval, the monitoring thread is woken up.
 */
final class ClockCheckReceiver extends BroadcastReceiver {
    final NetMonitorService service;
    ClockCheckReceiver(NetMonitorService service) {
        this.service = service;
    }
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // Check if we should check
        final long currentTimeMillis = System.currentTimeMillis();
        // Interrupting wakes the monitor thread to run its check now; a recent check leaves the
        // thread alone.
        if(currentTimeMillis - service.lastIterationTime >= service.sleepIntervalMs)
            service.monitorThread.interrupt();
    }
};
