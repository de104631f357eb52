/*
 * Holds one app usage snapshot: the network type it was recorded for, its mobile and Wi-Fi byte
 * counts, and a reference to an owning AppUsageManager.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

public final class AppUsageRecord {

    public NetworkType usageType;
    public long mobileBytes;
    public long wifiBytes;
    final AppUsageManager owner;

    public AppUsageRecord(AppUsageManager owner, NetworkType usageType, long mobileBytes,
            long wifiBytes) {
        this.owner = owner;
        this.usageType = usageType;
        this.mobileBytes = mobileBytes;
        this.wifiBytes = wifiBytes;
    }
}
