package net.cyronor.android.g3watchdogpro.db;

import java.util.HashMap;
import java.util.Map;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

/**
 * Raw usage history used for usage repairs.
 */
public final class UsageHistory {
    
    public long timestamp;
    
    /**
     * entry map, key is entry timestamp, value is entry itself
     */
    public Map entries;
    
    /**
     * The timestamp field stores the demarcation date given here.
     */
    public UsageHistory(long demarcationDate) {
        this.timestamp = demarcationDate;
        entries = new HashMap();
    }
    
    public final void addEntry(long timestamp, long primaryValue, long secondaryValue,
            NetworkType networkType) {
        UsageEntry entry = new UsageEntry(
                this, timestamp, primaryValue, secondaryValue, networkType);
        // Keys are autoboxed timestamps. Adding a second entry with the same timestamp replaces
        // the first.
        entries.put(entry.timestamp, entry);
    }
}
