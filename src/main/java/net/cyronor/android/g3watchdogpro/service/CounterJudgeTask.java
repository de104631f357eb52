/*
 * Runnable that brings traffic up to date under a COUNTERS_SET event, passing the current mobile
 * connection state twice, then stores the pair through assignMonthLocal.
 */
package net.cyronor.android.g3watchdogpro.service;

final class CounterJudgeTask
    implements Runnable {
    final ActionReceiver receiver;
    final long rxValue;
    final long txValue;

    CounterJudgeTask(ActionReceiver actionReceiver, long rx, long tx) {
        receiver = actionReceiver;
        rxValue = rx;
        txValue = tx;
    }

    public final void run() {
        receiver.service.usageCounter.updateTraffic(MonitorEvent.COUNTERS_SET,
                      receiver.service.mobileConnectionState,
                      receiver.service.mobileConnectionState);
        // Unlike the today variant, no predictor call follows; the returned flag is passed on
        // unchanged to finishCountersSet.
        boolean changed = receiver.service.usageCounter.assignMonthLocal(rxValue, txValue);
        ActionReceiver.finishCountersSet(receiver, changed);
    }
}
