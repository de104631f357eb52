/*
 * Holds the settings manager, billed usage store and usage DAO together so they can be handed on
 * as one object. The constructor stores the given references without checks, and the public fields
 * can be reassigned afterwards.
 */
package net.cyronor.android.g3watchdogpro.prediction;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.BilledUsageStore;
import net.cyronor.android.g3watchdogpro.usage.UsageDao;

public final class PredictorInputs
{
    public SettingsManager settings;
    public BilledUsageStore usageRecord;
    public UsageDao usageStats;

    public PredictorInputs(SettingsManager settings, BilledUsageStore usageRecord, UsageDao usageStats)
    {
        this.settings = settings;
        this.usageRecord = usageRecord;
        this.usageStats = usageStats;
    }
}
