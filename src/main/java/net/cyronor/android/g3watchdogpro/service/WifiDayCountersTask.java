/*
 * Sets today's Wi-Fi counters on a worker thread. It records traffic up to now before assigning
 * the rx/tx values. It then reports completion with ok set to true, so the assignment's result is
 * not checked and no disabler update follows.
 */
package net.cyronor.android.g3watchdogpro.service;

final class WifiDayCountersTask implements Runnable
{
    final ActionReceiver owner;
    final long rxValue;
    final long txValue;

    WifiDayCountersTask(ActionReceiver owner, long rxValue, long txValue)
    {
        this.owner = owner;
        this.rxValue = rxValue;
        this.txValue = txValue;
    }
    @Override
    public final void run()
    {
        owner.service.usageCounter.updateTraffic(MonitorEvent.COUNTERS_SET, owner.service.mobileConnectionState, owner.service.mobileConnectionState); /* update usage */
        owner.service.usageCounter.assignTodayWifi(rxValue, txValue);
        ActionReceiver.finishCountersSet(owner, true);
    }
}
