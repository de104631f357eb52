package net.cyronor.android.g3watchdogpro.service;

/**
 * Syncs the two counts through the counter manager after publishing COUNTERS_SET. Completion is
 * always reported as true.
 */
final class CounterSyncTask
    implements Runnable {
    final ActionReceiver receiver;
    final long firstCount;
    final long secondCount;

    CounterSyncTask(ActionReceiver actionReceiver, long first, long second) {
        receiver = actionReceiver;
        firstCount = first;
        secondCount = second;
    }

    public final void run() {
        receiver.service.usageCounter.updateTraffic(MonitorEvent.COUNTERS_SET,
                      receiver.service.mobileConnectionState,
                      receiver.service.mobileConnectionState);
        receiver.service.usageCounter.assignMonthRoaming(firstCount, secondCount);
        ActionReceiver.finishCountersSet(receiver, true);
    }
}
