package net.cyronor.android.g3watchdogpro.service;

/**
 * Runs a counter rollover after publishing COUNTERS_SET.
 */
final class CounterRolloverTask
    implements Runnable {
    final ActionReceiver receiver;
    final long firstCount;
    final long secondCount;

    CounterRolloverTask(ActionReceiver actionReceiver, long first, long second) {
        receiver = actionReceiver;
        firstCount = first;
        secondCount = second;
    }

    public final void run() {
        receiver.service.counterManager.publish(MonitorEvent.COUNTERS_SET,
                      receiver.service.usageSnapshot,
                      receiver.service.usageSnapshot);
        boolean changed = receiver.service.counterManager.rollover(firstCount, secondCount);
        // Only a rollover that reports a change does three things, in this order: stamp the
        // current clock time as the last rollover, update the receiver, then notify.
        if(changed) {
            receiver.service.counterManager.setLastRollover(receiver.service.clock.currentCalendar().getTimeInMillis());
            ActionReceiver.updateAfterRollover(receiver);
            receiver.service.notifier.onRollover();
        }
        // Reports the rollover result, so an unchanged rollover is closed as unchanged.
        ActionReceiver.finishCountersSet(receiver, changed);
    }
}
