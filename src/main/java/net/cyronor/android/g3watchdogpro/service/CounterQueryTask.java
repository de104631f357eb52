/*
 * Runnable that brings traffic up to date under a COUNTERS_SET event, passing the current mobile
 * connection state twice, then stores the receive and transmit pair through assignWeekLocal and
 * passes its returned flag to finishCountersSet.
 */
package net.cyronor.android.g3watchdogpro.service;

final class CounterQueryTask
    implements Runnable {
    final ActionReceiver receiver;
    final long rxValue;
    final long txValue;

    CounterQueryTask(ActionReceiver actionReceiver, long rx, long tx) {
        receiver = actionReceiver;
        rxValue = rx;
        txValue = tx;
    }

    public final void run() {
        receiver.service.usageCounter.updateTraffic(MonitorEvent.COUNTERS_SET,
                      receiver.service.mobileConnectionState,
                      receiver.service.mobileConnectionState);
        boolean changed = receiver.service.usageCounter.assignWeekLocal(rxValue, txValue);
        ActionReceiver.finishCountersSet(receiver, changed);
    }
}
