/*
 * Runnable that brings traffic up to date under a COUNTERS_SET event, with the current mobile
 * state given twice, then stores the pair through assignTodayRoaming.
 */
package net.cyronor.android.g3watchdogpro.service;

final class CounterResetTask
    implements Runnable {
    final ActionReceiver receiver;
    final long rxValue;
    final long txValue;

    CounterResetTask(ActionReceiver actionReceiver, long rx, long tx) {
        receiver = actionReceiver;
        rxValue = rx;
        txValue = tx;
    }

    public final void run() {
        receiver.service.usageCounter.updateTraffic(MonitorEvent.COUNTERS_SET,
                      receiver.service.mobileConnectionState,
                      receiver.service.mobileConnectionState);
        // The predictor is told only when the assignment reports a change, yet finishCountersSet
        // always receives true.
        if(receiver.service.usageCounter.assignTodayRoaming(rxValue, txValue))
            receiver.service.usagePredictor.onRoamingDataAdded();
        ActionReceiver.finishCountersSet(receiver, true);
    }
}
