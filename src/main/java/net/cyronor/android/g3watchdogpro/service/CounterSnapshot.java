/*
 * Holds used and remaining values for the plan and the day. updateDisablerCounters reads
 * planUsedValue and dayUsedValue from the snapshot that computeDayPredictions returns.
 */
package net.cyronor.android.g3watchdogpro.service;

final class CounterSnapshot
{
    final NetMonitorService service;
    long planUsedValue, planLeftValue;
    long dayUsedValue, dayLeftValue;
    public CounterSnapshot(NetMonitorService service, long planUsedValue, long planLeftValue,
                           long dayUsedValue, long dayLeftValue)
    {
        this.service = service;
        this.planUsedValue = planUsedValue;
        this.planLeftValue = planLeftValue;
        this.dayUsedValue = dayUsedValue;
        this.dayLeftValue = dayLeftValue;
    }
}
