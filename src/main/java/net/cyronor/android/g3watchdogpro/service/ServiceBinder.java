/*
 * Binder handed to bound clients. Each method reads the service's clockSettling flag or forwards
 * to one service call; setCountingMode passes its flag to triggerMonitor, the call
 * ACTION_REFRESH_NOW makes with its isAutoRefreshing extra.
 */
package net.cyronor.android.g3watchdogpro.service;

import android.os.Binder;

public final class ServiceBinder extends Binder
{
    public final NetMonitorService service;
    public ServiceBinder(NetMonitorService service)
    {
        this.service = service;
    }
    public final boolean isClockSettling()
    {
        return service.clockSettling;
    }
    public final void setCountingMode(boolean flag)
    {
        service.triggerMonitor(flag);
    }
    public final boolean pauseUsageCounting()
    {
        return service.pauseUsageCounting();
    }
    public final boolean resumeUsageCounting()
    {
        return service.resumeUsageCounting();
    }
    public final boolean isWifiReady()
    {
        return service.isWifiReady();
    }
}
