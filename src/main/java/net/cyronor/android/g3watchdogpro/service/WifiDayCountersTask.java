package net.cyronor.android.g3watchdogpro.service;

final class WifiDayCountersTask implements Runnable
{
    final ActionReceiver owner;
    final long usedValue;
    final long leftValue;

    WifiDayCountersTask(ActionReceiver owner, long usedValue, long leftValue)
    {
        this.owner = owner;
        this.usedValue = usedValue;
        this.leftValue = leftValue;
    }
    @Override
    public final void run()
    {
        // Usage is brought up to date before the Wi-Fi day counters are overwritten.
        owner.service.usageCounter.updateTraffic(MonitorEvent.COUNTERS_SET, owner.service.mobileConnectionState, owner.service.mobileConnectionState); /* update usage */
        owner.service.usageCounter.assignTodayWifi(usedValue, leftValue);
        // Reports success without checking any result, so a refresh always follows.
        ActionReceiver.finishCountersSet(owner, true);
    }
}
