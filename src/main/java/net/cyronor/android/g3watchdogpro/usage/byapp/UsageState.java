/*
 * Plain holder of an enabled flag and mobile and Wi-Fi byte counts, all mutable package-visible
 * fields.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

final class UsageState {

    boolean enabled;
    long mobileBytes, wifiBytes;

    public UsageState(boolean enabled, long mobileBytes, long wifiBytes) {
        this.enabled = enabled;
        this.mobileBytes = mobileBytes;
        this.wifiBytes = wifiBytes;
    }
}
