/*
 * Runnable that brings traffic up to date under a COUNTERS_SET event, passing the current mobile
 * connection state twice, then stores the receive and transmit pair through assignWeekRoaming and
 * always finishes with a changed flag of true.
 */
package net.cyronor.android.g3watchdogpro.service;

final class CounterFlushTask
    implements Runnable {
    final ActionReceiver receiver;
    final long rxValue;
    final long txValue;

    CounterFlushTask(ActionReceiver actionReceiver, long rx, long tx) {
        receiver = actionReceiver;
        rxValue = rx;
        txValue = tx;
    }

    public final void run() {
        receiver.service.usageCounter.updateTraffic(MonitorEvent.COUNTERS_SET,
                      receiver.service.mobileConnectionState,
                      receiver.service.mobileConnectionState);
        receiver.service.usageCounter.assignWeekRoaming(rxValue, txValue);
        ActionReceiver.finishCountersSet(receiver, true);
    }
}
