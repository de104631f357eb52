package net.cyronor.android.g3watchdogpro.service;

/**
 * Runs a counter check after publishing COUNTERS_SET.
 */
final class CounterCheckTask
    implements Runnable {
    final ActionReceiver receiver;
    final long firstCount;
    final long secondCount;

    CounterCheckTask(ActionReceiver actionReceiver, long first, long second) {
        receiver = actionReceiver;
        firstCount = first;
        secondCount = second;
    }

    public final void run() {
        receiver.service.usageCounter.updateTraffic(MonitorEvent.COUNTERS_SET,
                      receiver.service.mobileConnectionState,
                      receiver.service.mobileConnectionState);
        boolean changed = receiver.service.usageCounter.assignTodayLocal(firstCount, secondCount);
        // The notifier hears of the check only when it reports a change.
        if(changed)
            receiver.service.usagePredictor.onLocalDataAdded();
        // The same result is then passed on to finishCountersSet.
        ActionReceiver.finishCountersSet(receiver, changed);
    }
}
