package net.cyronor.android.g3watchdogpro.service;

import android.os.Binder;

/**
 * Each method forwards to the service and keeps no state of its own.
 */
public final class ServiceBinder extends Binder
{
    public final NetMonitorService service;
    public ServiceBinder(NetMonitorService service)
    {
        this.service = service;
    }
    public final boolean isClockSettling()
    {
        // True only while ClockJumpTask is polling for the clock to settle.
        return service.clockSettling;
    }
    public final void setCountingMode(boolean flag)
    {
        service.refreshNow(flag);
    }
    public final boolean isNetworkReady()
    {
        return service.pauseCounting();
    }
    public final boolean isRoamingReady()
    {
        return service.resumeCounting();
    }
    public final boolean isWifiReady()
    {
        return service.isWifiReady();
    }
}
