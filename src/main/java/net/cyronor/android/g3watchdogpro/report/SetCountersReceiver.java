/*
 * One-shot receiver for the completion broadcast of a set-counters request. It writes the outcome
 * into the owning task's result, wakes the waiting task, and unregisters itself.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SetCountersReceiver extends BroadcastReceiver {
    SetCountersReceiver(SetCountersTask task) {
        this.task = task;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an "ok" extra counts as success.
        task.result.ok = intent.getBooleanExtra("ok", true);
        if (!task.result.ok) {
            task.result.message = "Unable to assign usage counters";
        }
        // Opened only once the result is written, so the woken task reads it.
        task.condition.open();
        task.activity.unregisterReceiver(task.receiver);
    }

    private final SetCountersTask task;
}
