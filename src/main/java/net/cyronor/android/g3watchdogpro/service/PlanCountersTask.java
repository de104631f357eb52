/*
 * Sets the local plan counters on a worker thread for ACTION_SET_MOBILE_PLAN_CTRS. It first
 * records traffic up to now, then assigns the given rx/tx values. Only when that assignment
 * succeeds does it update the disabler and reset the local period of the usage predictor. The
 * completion broadcast is sent in every case.
 */
package net.cyronor.android.g3watchdogpro.service;

final class PlanCountersTask implements Runnable
{
    final ActionReceiver owner;
    final long rxValue;
    final long txValue;

    PlanCountersTask(ActionReceiver owner, long rxValue, long txValue)
    {
        this.owner = owner;
        this.rxValue = rxValue;
        this.txValue = txValue;
    }
    @Override
    public final void run()
    {
        owner.service.usageCounter.updateTraffic(MonitorEvent.COUNTERS_SET, owner.service.mobileConnectionState, owner.service.mobileConnectionState); /* update usage */
        boolean isOk = owner.service.usageCounter.assignLocalPlanCounters(rxValue, txValue);
        if(isOk)
        {
            ActionReceiver.updateDisablerCounters(owner);
            owner.service.usagePredictor.onLocalPeriodReset();
        }
        ActionReceiver.finishCountersSet(owner, isOk);
    }
}
