/*
 * Plain holder pairing a timestamp and received-byte count with the NetMonitorService counter
 * state and the connection types of the last receive and transmit; the constructor only copies its
 * arguments into public mutable fields.
 */
package net.cyronor.android.g3watchdogpro.net;

import net.cyronor.android.g3watchdogpro.service.NetMonitorService;

/**
 * Container for traffic update info along with counter values.
 */
public final class UsageSnapshot {
    public long timestamp, rxBytes;
    public NetMonitorService.CounterState sourceInfo;
    public NetMonitorService.ConnectionType lastRx, lastTx;

    public UsageSnapshot(long timestamp, long rx, NetMonitorService.CounterState sourceInfo,
                         NetMonitorService.ConnectionType lastRx, NetMonitorService.ConnectionType lastTx) {
        this.timestamp = timestamp;
        this.rxBytes = rx;
        this.sourceInfo = sourceInfo;
        this.lastRx = lastRx;
        this.lastTx = lastTx;
    }
}
