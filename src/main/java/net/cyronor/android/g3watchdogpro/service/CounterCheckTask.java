/*
 * Runnable that sets today's local counters from a receive and transmit pair, then reports the
 * result through ActionReceiver.finishCountersSet.
 */
package net.cyronor.android.g3watchdogpro.service;

final class CounterCheckTask
    implements Runnable {
    final ActionReceiver receiver;
    final long rxValue;
    final long txValue;

    CounterCheckTask(ActionReceiver actionReceiver, long rx, long tx) {
        receiver = actionReceiver;
        rxValue = rx;
        txValue = tx;
    }

    public final void run() {
        // Traffic is first brought up to date under a COUNTERS_SET event, passing the same current
        // mobile connection state as both arguments.
        receiver.service.usageCounter.updateTraffic(MonitorEvent.COUNTERS_SET,
                      receiver.service.mobileConnectionState,
                      receiver.service.mobileConnectionState);
        boolean changed = receiver.service.usageCounter.assignTodayLocal(rxValue, txValue);
        // The predictor hears about new local data only when assignTodayLocal reports a change,
        // and the same flag goes to finishCountersSet.
        if(changed)
            receiver.service.usagePredictor.onLocalDataAdded();
        ActionReceiver.finishCountersSet(receiver, changed);
    }
}
