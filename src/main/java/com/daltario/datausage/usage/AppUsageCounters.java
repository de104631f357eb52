package com.daltario.datausage.usage;

import java.io.Serializable;

/**
 * Set of counters to report the usage of the counters per application.
 */
public class AppUsageCounters implements Serializable {
    private static final long serialVersionUID = 1820029221082576617L;

    public long rxPlan;
    public long txPlan;
    public long rxDay;
    public long txDay;
    public long rxWeek;
    public long txWeek;
    public long rxMonth;
    public long txMonth;

    public AppUsageCounters(long rxPlan,
                            long txPlan,
                            long rxDay,
                            long txDay,
                            long rxWeek,
                            long txWeek,
                            long rxMonth,
                            long txMonth) {
        this.rxPlan = rxPlan;
        this.txPlan = txPlan;

        this.rxDay = rxDay;
        this.txDay = txDay;

        this.rxWeek = rxWeek;
        this.txWeek = txWeek;

        this.rxMonth = rxMonth;
        this.txMonth = txMonth;
    }
    
    /**
     * Needs at least 8 entries, in the order used by toLongArray(). A shorter array throws
     * ArrayIndexOutOfBoundsException, and any extra entries are ignored.
     */
    public AppUsageCounters(long[] counters) {
        this(counters[0], counters[1],
                counters[2], counters[3],
                counters[4], counters[5],
                counters[6], counters[7]);
    }
    
    public AppUsageCounters() {
       this(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
    }

    /**
     * Export the full range of counters as a single array of long values.
     * 
     * @return a longs array with all the counters.
     */
    public long[] toLongArray() {
        // This order must stay in step with the array constructor so that a round trip keeps every
        // value.
        return new long[] { rxPlan, txPlan,
                rxDay, txDay,
                rxWeek, txWeek,
                rxMonth, txMonth,
        };
    }

    /**
     * Obtain a specific period type set of counters of an
     * {@link AppUsageCounters} object.
     * 
     * @param type the period for which the counters are desired.
     * @return an array with the desired values.
     */
    public long[] getCountersForPeriod(UsageCounters.PeriodType type) {
        long rx = 0;
        long tx = 0;
        // There is no default case, and a null type throws NullPointerException.
        switch (type) {
            case PLAN:
                rx = rxPlan;
                tx = txPlan;
                break;
            case DAY:
                rx = rxDay;
                tx = txDay;
                break;
            case WEEK:
                rx = rxWeek;
                tx = txWeek;
                break;
            case MONTH:
                rx = rxMonth;
                tx = txMonth;
        }
        // The result is always a two-element array, laid out as {rx, tx}.
        return new long[] { rx, tx };
    }

    /**
     * Reset all the counters of an {@link AppUsageCounters} object.
     */
    public void reset() {
        // Sets every counter to 0, the same state the no-argument constructor produces.
        txDay = 0;
        rxDay = 0;
        txPlan = 0;
        rxPlan = 0;
        txMonth = 0;
        rxMonth = 0;
        txWeek = 0;
        rxWeek = 0;
    }

    /**
     * Provide a string representation of an {@link AppUsageCounters} object for
     * debugging purposes.
     * 
     */
    @Override
    public String toString() {
        return String
                .format("AppUsageCounters rxPlan=%d, txPlan=%d, rxDay=%d, txDay=%d, "
                        + "rxWeek=%d, txWeek=%d, rxMonth=%d, txMonth=%d\n",
                        rxPlan, txPlan,
                        rxDay, txDay,
                        rxWeek, txWeek,
                        rxMonth, txMonth);
    }
}
