package net.cyronor.android.g3watchdogpro.net;

/**
 * Common interface to get traffic usage totals for a given application id.
 */
public interface UsageSource {
    /**
     * Indicates whether this source can be used at all on this device.
     */
    public boolean isAvailable();

    /**
     * UsageSourceManager keys sources by this name, so it must be unique among registered sources.
     */
    public String getName();

    /**
     * Returns accumulated values of data traffic size (RX and TX), expressed in bytes.
     *
     * @param appUid Android user id assigned to application to monitor
     * @return A 2-array with RX and TX counters, in that order, or <code>null</code> if this
     * source is not available
     */
    public long[] getCounters(int appUid);
}
