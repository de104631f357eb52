package com.daltario.datausage.usage;

import android.net.ConnectivityManager;

import java.io.Serializable;

/**
 * Set of counters to report the usage of the device.
 */
public class UsageCounters implements Serializable {
	public static final long TRAFFIC_UNDETERMINED = -1L;
	/**
	 * Shares the value -1 with TRAFFIC_UNDETERMINED, so the two cannot be told apart by value.
	 */
	public static final long SPEED_UNDETERMINED = TRAFFIC_UNDETERMINED;

    private static final long serialVersionUID = 7780763029422988925L;

    public long rxPlan;
    public long txPlan;
    public long rxDay;
    public long txDay;
    public long rxWeek;
    public long txWeek;
    public long rxMonth;
    public long txMonth;
    public long rxLast;
    public long txLast;
    public long rxNsDay;
    public long txNsDay;

    public long lastTimeUpdatedMs;
    // The speed of Rx traffic i.e. the download speed.
    public long rxSpeed;
    // The speed of the Tx traffic i.e. the upload speed.
    public long txSpeed;
    // The sum of all the download traffic (counters) since last reset.
    public long rxSpeedUsage;
    // The sum of all the upload traffic (counters) since last reset.
    public long txSpeedUsage;
    // The time in epoch milliseconds at which the speed counting was started.
    public long speedStartCountingDateMs;

    public enum UsageType {
        LOCAL,
        ROAMING,
        WIFI,
    }

    public enum PeriodType {
        PLAN,
        DAY,
        WEEK,
        MONTH
    }
    
    public static int getNetworkTypeForUsageType(UsageType usageType) {
    	// Every type other than WIFI, including ROAMING and a null argument, maps to TYPE_MOBILE.
    	final int networkType = usageType == UsageType.WIFI ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
    	return networkType;
    }

    /**
     * The speed parameters are ordered rxSpeed, txSpeed, speedStartCountingDateMs, rxSpeedUsage,
     * txSpeedUsage. This differs from the field declaration order, but it matches the layout of
     * toLongArray().
     */
    public UsageCounters(long rxPlan,
                         long txPlan,
                         long rxDay,
                         long txDay,
                         long rxWeek,
                         long txWeek,
                         long rxMonth,
                         long txMonth,
                         long rxLast,
                         long txLast,
                         long rxSpeed,
                         long txSpeed,
                         long speedStartCountingDateMs,
                         long rxSpeedUsage,
                         long txSpeedUsage,
                         long rxNsDay,
                         long txNsDay,
                         long lastTimeUpdatedMs) {
        this.rxPlan = rxPlan;
        this.txPlan = txPlan;

        this.rxDay = rxDay;
        this.txDay = txDay;

        this.rxWeek = rxWeek;
        this.txWeek = txWeek;

        this.rxMonth = rxMonth;
        this.txMonth = txMonth;

        this.rxLast = rxLast;
        this.txLast = txLast;

        this.rxNsDay = rxNsDay;
        this.txNsDay = txNsDay;

        this.lastTimeUpdatedMs = lastTimeUpdatedMs;
        this.rxSpeed = rxSpeed;
        this.txSpeed = txSpeed;

        this.speedStartCountingDateMs = speedStartCountingDateMs;
        this.rxSpeedUsage = rxSpeedUsage;
        this.txSpeedUsage = txSpeedUsage;
    }
    
    /**
     * Needs at least 18 entries. Index 12 is speedStartCountingDateMs, 15 and 16 are the Ns day
     * counters, and 17 is lastTimeUpdatedMs. A shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public UsageCounters(long[] counters) {
        this(counters[0], counters[1],
                counters[2], counters[3],
                counters[4], counters[5],
                counters[6], counters[7],
                counters[8], counters[9],
                counters[10], counters[11],
                counters[12], counters[13],
                counters[14], counters[15],
                counters[16], counters[17]);
    }
    
    public UsageCounters() {
       // The last, Ns day and lastTimeUpdatedMs values start as TRAFFIC_UNDETERMINED (-1), while
       // everything else starts at 0. This includes speedStartCountingDateMs, whereas reset() sets
       // it to the current time instead.
       this(0L, 0L,
               0L, 0L,
               0L, 0L,
               0L, 0L,
               TRAFFIC_UNDETERMINED, TRAFFIC_UNDETERMINED,
               0L, 0L,
               0L, 0L,
               0L, TRAFFIC_UNDETERMINED,
               TRAFFIC_UNDETERMINED, TRAFFIC_UNDETERMINED);
    }

    /**
     * Export the full range of counters as a single array of long values.
     * 
     * @return a longs array with all the counters.
     */
    public long[] toLongArray() {
        // This order must match the array constructor; moving an entry would shift every later
        // value on restore.
        return new long[] {
                rxPlan, txPlan,
                rxDay, txDay,
                rxWeek, txWeek,
                rxMonth, txMonth,
                rxLast, txLast,
                rxSpeed, txSpeed, speedStartCountingDateMs,
                rxSpeedUsage, txSpeedUsage,
                rxNsDay, txNsDay,
                lastTimeUpdatedMs };
    }

    /**
     * Obtain a specific period type set of counters of an
     * {@link UsageCounters} object.
     * 
     * @param type the period for which the counters are desired.
     * @return an array with the desired values.
     */
    public long[] getCountersForPeriod(PeriodType type) {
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
        return new long[] { rx, tx };
    }

    /**
     * Reset all the counters of an {@link UsageCounters} object.
     */
    public void reset() {
        txDay = 0;
        rxDay = 0;
        txPlan = 0;
        rxPlan = 0;
        txMonth = 0;
        rxMonth = 0;
        txWeek = 0;
        rxWeek = 0;

        // Unlike the period counters, these go back to TRAFFIC_UNDETERMINED (-1) rather than 0,
        // marking them as unknown.
        txLast = TRAFFIC_UNDETERMINED;
        rxLast = TRAFFIC_UNDETERMINED;
        // This also restarts speed counting from the current time.
        this.resetSpeedCounters();
        txNsDay = TRAFFIC_UNDETERMINED;
        rxNsDay = TRAFFIC_UNDETERMINED;
        lastTimeUpdatedMs = TRAFFIC_UNDETERMINED;
    }

    /**
     * Reset the calculated speed values and also set a given date (in epoch ms)
     * of the time which counting the traffic started.
     * 
     * @param speedStartCountingDateMs the initial date of counting of the speed.
     */
    public void resetSpeedCounters(long speedStartCountingDateMs) {
        // Speed values are reset to 0, not to SPEED_UNDETERMINED.
        txSpeedUsage = 0;
        rxSpeedUsage = 0;
        txSpeed = 0;
        rxSpeed = 0;
        this.speedStartCountingDateMs = speedStartCountingDateMs;
    }
    /**
     * Reset the calculated speed values with the current date (in epoch ms),
     * i.e. the current date on which speed counting is started.
     */
    public void resetSpeedCounters() {
        this.resetSpeedCounters(System.currentTimeMillis());
    }
}
