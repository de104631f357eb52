/*
 * Eight kinds of monitor event; the counter tasks pass COUNTERS_SET to updateTraffic.
 */
package net.cyronor.android.g3watchdogpro.service;

public enum MonitorEvent {
    REFRESH, 
    CONNECTION, 
    DISCONNECTION, 
    SETTINGS_CHANGED, 
    COUNTERS_SET, 
    LOCAL_MIDNIGHT, 
    ROAMING_MIDNIGHT, 
    SHUTDOWN
}
