package net.cyronor.android.g3watchdogpro.service;

final class PlanCountersTask implements Runnable
{
    final ActionReceiver owner;
    final long usedValue;
    final long leftValue;

    PlanCountersTask(ActionReceiver owner, long usedValue, long leftValue)
    {
        this.owner = owner;
        this.usedValue = usedValue;
        this.leftValue = leftValue;
    }
    @Override
    public final void run()
    {
        // Usage is brought up to date before the plan counters are overwritten.
        owner.service.usageMonitor.updateUsage(MonitorEvent.COUNTERS_SET, owner.service.usageTimestamp, owner.service.usageTimestamp); /* update usage */
        boolean isOk = owner.service.usageMonitor.setPlanCounters(usedValue, leftValue);
        // The set time, the disabler limits and the listener are updated only on success, while
        // finishCountersSet runs either way.
        if(isOk)
        {
            // Remember when the counters have been set
            owner.service.usageMonitor.setCountersSetTime(owner.service.settings.getCurrentDate().getTimeInMillis());
            ActionReceiver.updateDisablerCounters(owner);
            owner.service.planCountersListener.onPlanCountersSet();
        }
        ActionReceiver.finishCountersSet(owner, isOk);
    }
}
