package net.cyronor.android.g3watchdogpro.service;

/**
 * Runs a counter reset after publishing COUNTERS_SET.
 */
final class CounterResetTask
    implements Runnable {
    final ActionReceiver receiver;
    final long firstCount;
    final long secondCount;

    CounterResetTask(ActionReceiver actionReceiver, long first, long second) {
        receiver = actionReceiver;
        firstCount = first;
        secondCount = second;
    }

    public final void run() {
        receiver.service.usageCounter.updateTraffic(MonitorEvent.COUNTERS_SET,
                      receiver.service.mobileConnectionState,
                      receiver.service.mobileConnectionState);
        // The notifier hears of a reset only when reset returns true.
        if(receiver.service.usageCounter.assignTodayRoaming(firstCount, secondCount))
            receiver.service.usagePredictor.onRoamingDataAdded();
        // finishCountersSet is told true whether or not the reset happened.
        ActionReceiver.finishCountersSet(receiver, true);
    }
}
