/*
 * Runnable that brings traffic up to date under a COUNTERS_SET event, with the current mobile
 * state given twice, then stores the pair through assignRoamingPlanCounters and passes the
 * returned flag to finishCountersSet.
 */
package net.cyronor.android.g3watchdogpro.service;

final class CounterRolloverTask
    implements Runnable {
    final ActionReceiver receiver;
    final long rxValue;
    final long txValue;

    CounterRolloverTask(ActionReceiver actionReceiver, long rx, long tx) {
        receiver = actionReceiver;
        rxValue = rx;
        txValue = tx;
    }

    public final void run() {
        receiver.service.usageCounter.updateTraffic(MonitorEvent.COUNTERS_SET,
                      receiver.service.mobileConnectionState,
                      receiver.service.mobileConnectionState);
        boolean changed = receiver.service.usageCounter.assignRoamingPlanCounters(rxValue, txValue);
        // Only on a change are the disabler counters refreshed and then the predictor told of a
        // roaming period reset, both before finishing.
        if(changed) {
            ActionReceiver.updateDisablerCounters(receiver);
            receiver.service.usagePredictor.onRoamingPeriodReset();
        }
        ActionReceiver.finishCountersSet(receiver, changed);
    }
}
