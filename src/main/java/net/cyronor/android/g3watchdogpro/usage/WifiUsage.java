/*
 * Tracks rx and tx WiFi counters per plan, day, week and month, together with rxLast and similar
 * bookkeeping values, as a standalone class that does not extend Usage. The array constructor and
 * toArray convert it to and from an 18-entry long array in the private constructor's order.
 * lastUpdatedMs and the speed fields are outside that array, so a round trip resets lastUpdatedMs
 * to the construction time and the speeds to 0. clone gives a full copy because every field is a
 * primitive.
 */
package net.cyronor.android.g3watchdogpro.usage;

import java.io.Serializable;

public final class WifiUsage implements Serializable, Cloneable
{

    public long imsi;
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
    public long rxLastWimax;
    public long txLastWimax;
    public long rxNsPlan;
    public long txNsPlan;
    public long txNsWeek;
    public long lastUpdatedMs;
    public long rxNsDay;
    public long txNsDay;
    /** Kept in memory only: the traffic engine's speed samples and speeds (bytes/s). */
    public long rxSample, txSample, rxSpeed, txSpeed, lastSpeedMs;

    public WifiUsage(final long imsi) {
        // Counters, rxLast, txLast and the plan and week values start at 0, while rxLastWimax,
        // txLastWimax, rxNsDay and txNsDay start at -1.
        this(imsi, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, -1, -1);
    }

    /**
     * To extract from a persisted pack of values.
     */
    public WifiUsage(final long[] unpacked) {
        // Needs at least 18 entries; a shorter array throws ArrayIndexOutOfBoundsException.
        this(unpacked[0], unpacked[1], unpacked[2], unpacked[3], unpacked[4], unpacked[5], unpacked[6],
            unpacked[7], unpacked[8], unpacked[9], unpacked[10], unpacked[11], unpacked[12], unpacked[13],
            unpacked[14], unpacked[15], unpacked[16], unpacked[17]);
    }

    private WifiUsage(final long imsi,
            final long rxPlan, final long txPlan,
            final long rxDay, final long txDay,
            final long rxWeek, final long txWeek,
            final long rxMonth, final long txMonth,
            final long rxLast, final long txLast,
            final long rxLastWimax, final long txLastWimax,
            final long rxNsPlan, final long txNsPlan,
            final long txNsWeek,
            final long rxNsDay, final long txNsDay
    ) {
        this.imsi = imsi;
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
        this.rxLastWimax = rxLastWimax;
        this.txLastWimax = txLastWimax;
        this.rxNsPlan = rxNsPlan;
        this.txNsPlan = txNsPlan;
        // Not a parameter and not stored by toArray, so each construction, array form included,
        // stamps the current time.
        this.lastUpdatedMs = System.currentTimeMillis();
        this.txNsWeek = txNsWeek;
        this.rxNsDay = rxNsDay;
        this.txNsDay = txNsDay;
    }

    /**
     * The values read back by the array constructor, in the private constructor's order.
     */
    public final long[] toArray() {
        // There is no rxNsWeek: index 15 holds txNsWeek, and 16 and 17 hold the day values.
        return new long[]{imsi, rxPlan, txPlan, rxDay, txDay, rxWeek, txWeek, rxMonth, txMonth,
                rxLast, txLast, rxLastWimax, txLastWimax, rxNsPlan, txNsPlan, txNsWeek, rxNsDay, txNsDay};
    }

    private WifiUsage copy()
    {
        try
        {
            // Object.clone copies every field, including the speed fields that the array form
            // loses.
            return (WifiUsage) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null; // Just in case...
        }
    }

    @Override
    public final Object clone() {
        return copy();
    }

    @Override
    public final String toString()
    {
        return String.format("Wifi Usage for IMSI=%d [rxPlan=%d, txPlan=%d, rxDay=%d, txDay=%d, rxWeek=%d, txWeek=%d, rxMonth=%d, txMonth=%d, rxLast=%d, txLast=%d, lastUpdatedMs=%d, rxNsDay=%d, txNsDay=%d]",
            imsi, rxPlan, txPlan, rxDay, txDay, rxWeek, txWeek, rxMonth, txMonth, rxLast, txLast,
            lastUpdatedMs, rxNsDay, txNsDay);
    }

    /**
     * @return The rx and tx counters of the given period.
     */
    public final long[] getCounters(final Usage.Period per) {
        long rx, tx;
        // Unlike RawUsage.getCounters there is no network choice; a null per throws
        // NullPointerException here.
        switch (per) {
            case PLAN: {
                rx = rxPlan;
                tx = txPlan;
                break;
            }
            case DAY: {
                rx = rxDay;
                tx = txDay;
                break;
            }
            case WEEK: {
                rx = rxWeek;
                tx = txWeek;
                break;
            }
            case MONTH: {
                rx = rxMonth;
                tx = txMonth;
                break;
            }
            default:
                rx = tx = 0;
        }
        return new long[]{rx, tx};
    }

}
