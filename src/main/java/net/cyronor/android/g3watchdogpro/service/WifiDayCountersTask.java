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
        owner.service.usageMonitor.updateUsage(MonitorEvent.COUNTERS_SET, owner.service.usageTimestamp, owner.service.usageTimestamp); /* update usage */
        owner.service.usageMonitor.setWifiDayCounters(usedValue, leftValue);
        // Reports success without checking any result, so a refresh always follows.
        ActionReceiver.finishCountersSet(owner, true);
    }
}
