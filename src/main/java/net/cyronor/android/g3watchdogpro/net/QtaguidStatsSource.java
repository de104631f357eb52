/*
 * Reports an application's received and sent byte totals by summing, over every interface key of
 * countersByIface, a four-counter array per UID in the order LAN receive, LAN send, WAN receive,
 * WAN send. While available is false, getCounters returns null, as UsageSource allows.
 */
package net.cyronor.android.g3watchdogpro.net;

import java.util.Map;

/**
 * Implementation of {@link UsageSource} summing per-interface counters of applications.
 */
public class QtaguidStatsSource implements UsageSource {
    public static String NAME = "XtQtaguidStats";
    private boolean available;
    /**
     * Used for an interface whose map has no entry for the UID, so that interface adds zero to all
     * four sums.
     */
    private final static long[] ZERO_COUNTERS = {0, 0, 0, 0};
    private Map<String, Map<Integer, long[]>> countersByIface;

    @Override
    public final String getName() {
        return NAME;
    }

    /******************************************************************/

    @Override
    public final boolean isAvailable() {
        return this.available;
    }
    
    /******************************************************************/

    @Override
    public final long[] getCounters(int appUid) {
        long[] result = null;
        if (this.available) {
            long rcvLan = 0, sndLan = 0, rcvWan = 0, sndWan = 0;

            for (String iface : this.countersByIface.keySet()) {
                long[] values = null;
                if (this.available)
                {
                    Map<Integer, long[]> appCounters = this.countersByIface.get(iface);
                    values = (appCounters != null) ? appCounters.get(appUid) : null;
                    if (values == null)
                        values = ZERO_COUNTERS;
                }
                rcvLan += values[0];
                sndLan += values[1];
                rcvWan += values[2];
                sndWan += values[3];
            }
            // The LAN and WAN parts merge into the two-element RX, TX result; for example, arrays
            // {10,20,30,40} and {1,2,3,4} give {44, 66}.
            result = new long[] {rcvLan + rcvWan, sndLan + sndWan};
        }
        return result;
    }
}
