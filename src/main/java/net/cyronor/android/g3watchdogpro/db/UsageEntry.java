/*
 * A mutable record for one usage-history entry, stored by timestamp in its owning UsageHistory;
 * DbHistoryFixer overwrites primaryValue and secondaryValue in place.
 */
package net.cyronor.android.g3watchdogpro.db;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

public final class UsageEntry {
    
    final UsageHistory owner;
    public long timestamp;
    public long primaryValue;
    public long secondaryValue;
    public NetworkType networkType;
    
    public UsageEntry(UsageHistory owner, long timestamp,
            long primaryValue, long secondaryValue, NetworkType type) {
        this.owner = owner;
        this.timestamp = timestamp;
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
        this.networkType = type;
    }
}
