package net.cyronor.android.g3watchdogpro.service;

/**
 * Runs a counter query after publishing COUNTERS_SET. There is no notifier call.
 */
final class CounterQueryTask
    implements Runnable {
    final ActionReceiver receiver;
    final long firstCount;
    final long secondCount;

    CounterQueryTask(ActionReceiver actionReceiver, long first, long second) {
        receiver = actionReceiver;
        firstCount = first;
        secondCount = second;
    }

    public final void run() {
        receiver.service.usageCounter.updateTraffic(MonitorEvent.COUNTERS_SET,
                      receiver.service.mobileConnectionState,
                      receiver.service.mobileConnectionState);
        boolean changed = receiver.service.usageCounter.assignWeekLocal(firstCount, secondCount);
        // The query's boolean result alone decides what finishCountersSet is told.
        ActionReceiver.finishCountersSet(receiver, changed);
    }
}
