/*
 * Bundles settings, the usage provider and the Wi-Fi usage provider into one mutable holder with
 * public fields; the constructor stores the references exactly as given.
 */
package net.cyronor.android.g3watchdogpro.prediction;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.UsageProvider;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageProvider;

public final class PredictorParams {
    public SettingsManager settings;
    public UsageProvider usage;
    public WifiUsageProvider quotas;

    public PredictorParams(SettingsManager settings, UsageProvider usage, WifiUsageProvider quotas) {
        this.settings = settings;
        this.usage = usage;
        this.quotas = quotas;
    }
}
