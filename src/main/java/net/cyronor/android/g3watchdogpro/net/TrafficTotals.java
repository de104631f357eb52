/*
 * Public mutable record that bundles monitored rx and tx byte totals with the MonitorEvent they
 * came from and the mobile and Wi-Fi ConnectionState counters applied to them; the constructor
 * only copies its arguments.
 */
package net.cyronor.android.g3watchdogpro.net;

import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.service.MonitorEvent;

//------------------------------------------------------------
// TrafficTotals
//------------------------------------------------------------
/**
 * Monitored traffic totals and the counters applied to them.
 */
public final class TrafficTotals {
    /**
     * Totals in bytes, stored exactly as passed, with no check on sign.
     */
    public long rxBytes;
    public long txBytes;

    public MonitorEvent source;

    // Counters applied to totals
    public ConnectionState mobileCounter;
    public ConnectionState wifiCounter;


    public TrafficTotals(
            long rxBytes, long txBytes
            , MonitorEvent source
            , ConnectionState mobileCounter, ConnectionState wifiCounter ) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        
        this.source = source;

        this.mobileCounter = mobileCounter;
        this.wifiCounter = wifiCounter;
    }

}
