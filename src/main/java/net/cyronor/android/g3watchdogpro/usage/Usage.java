/*
 * Keeps an imsi value with rx and tx counters for four periods (plan, day, week, month) on local
 * and roaming networks, plus the time of the last change. Subclasses add their own fields and
 * extend toArray, whose first 17 entries follow this class's full constructor. The nested enums
 * name the networks and periods that callers use to pick counters, and isCountable separates the
 * two networks that have counters here from WIFI. Copies are made through Object.clone.
 */
package net.cyronor.android.g3watchdogpro.usage;

import java.io.Serializable;

/**
 * Base class for the local and roaming usage counters of a SIM card, extended by
 * {@link RawUsage} and {@link BilledUsage}.
 */
public abstract class Usage implements Serializable, Cloneable {

	public static enum NetworkType {
		/**
		 * Local.
		 */
		LOCAL, //
		/**
		 * Roaming.
		 */
		ROAMING, //
		/**
		 * WiFi.
		 */
		WIFI
	}

	/**
	 * Counting periods.
	 */
	public static enum Period {
		/**
		 * Plan period.
		 */
		PLAN, //
		/**
		 * Day-long period.
		 */
		DAY, //
		/**
		 * 1-week-long period.
		 */
		WEEK, //
		/**
		 * Month-long period.
		 */
		MONTH
	}

    /**
     * Int-valued enumeration constants.
     */
    public static final class IntKind {
        public static final int ONE = 1;
        public static final int TWO = 2;
        private static final int[] VALUES = new int[]{ONE, TWO};
        /**
         * Hands out a clone, so callers cannot change VALUES.
         */
        public static int[] getValues() {
            return VALUES.clone();
        }
        protected IntKind() {}
    }

    public static boolean isCountable(final NetworkType netType) {
        // Only LOCAL and ROAMING have counters in this class; WIFI and null both give false.
        return netType == NetworkType.ROAMING || netType == NetworkType.LOCAL;
    }

    public static int wifiCode(final NetworkType netType) {
        // Any value other than WIFI, null included, gives 0.
        return netType == NetworkType.WIFI? 1: 0;
    }

	public long imsi;

    public long rxPlan;
    public long txPlan;
    public long rxDay;
    public long txDay;
    public long rxWeek;
    public long txWeek;
    public long rxMonth;
    public long txMonth;
    public long rxRoamingPlan;
    public long txRoamingPlan;
    public long rxRoamingDay;
    public long txRoamingDay;
    public long rxRoamingWeek;
    public long txRoamingWeek;
    public long rxRoamingMonth;
    public long txRoamingMonth;

	/**
	 * Set when the object is built and again by resetCounters; a clone keeps the source's value.
	 */
	public long lastUpdatedMs = System.currentTimeMillis();

	/** All counters set to zero. */
	public Usage(final long imsi) {
		// Delegates to the full constructor with all 16 counters at zero.
		this(imsi, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * Full constr.
	 */
	public Usage(final long imsi,
            final long rxPlan, final long txPlan, //
			final long rxDay, final long txDay, //
			final long rxWeek, final long txWeek, //
			final long rxMonth, final long txMonth, //
			final long rxRoamingPlan, final long txRoamingPlan, //
			final long rxRoamingDay, final long txRoamingDay, //
			final long rxRoamingWeek, final long txRoamingWeek, //
            final long rxRoamingMonth, final long txRoamingMonth) {
		this.imsi = imsi;
		this.rxPlan = rxPlan;
		this.txPlan = txPlan;
		this.rxDay = rxDay;
		this.txDay = txDay;
		this.rxWeek = rxWeek;
		this.txWeek = txWeek;
		this.rxMonth = rxMonth;
		this.txMonth = txMonth;
		this.rxRoamingPlan = rxRoamingPlan;
		this.txRoamingPlan = txRoamingPlan;
		this.rxRoamingDay = rxRoamingDay;
		this.txRoamingDay = txRoamingDay;
		this.rxRoamingWeek = rxRoamingWeek;
		this.txRoamingWeek = txRoamingWeek;
		this.rxRoamingMonth = rxRoamingMonth;
		this.txRoamingMonth = txRoamingMonth;
	}

	/**
     * Must be in same order as the params in #constr.
     * <p/>
     * Reusable in subclasses.
     */
    public long[] toArray() {
        // 17 entries: imsi at index 0, then the local plan, day, week and month pairs, then the
        // roaming pairs, with rx before tx in each pair.
        return new long[]{imsi, rxPlan, txPlan, rxDay, txDay, rxWeek, txWeek, rxMonth, txMonth, rxRoamingPlan,
                txRoamingPlan, rxRoamingDay, txRoamingDay, rxRoamingWeek, txRoamingWeek, rxRoamingMonth,
                txRoamingMonth};
	}

    public void resetCounters(final NetworkType netType) {
        // Clears the 8 counters of one network only; WIFI matches no case and leaves every counter
        // as it is, but lastUpdatedMs still moves to now. A null netType throws
        // NullPointerException here.
        switch (netType) {
            case LOCAL:
                txPlan = rxPlan = 0;
                txDay = rxDay = 0;
                txWeek = rxWeek = 0;
                txMonth = rxMonth = 0;
                break;
            case ROAMING:
                txRoamingPlan = rxRoamingPlan = 0;
                txRoamingDay = rxRoamingDay = 0;
                txRoamingWeek = rxRoamingWeek = 0;
                txRoamingMonth = rxRoamingMonth = 0;
                break;
        }
        lastUpdatedMs = System.currentTimeMillis();
    }

	public Usage copy() throws CloneNotSupportedException {
        // Object.clone copies each field and keeps the runtime subclass; every field here and in
        // both subclasses is a primitive, so the copy shares no state with the source.
        return (Usage) super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public String toString()
    {
        return String.format("Usage [imsi=%d lastUpdatedMs=%d rxPlan=%d, txPlan=%d, rxDay=%d, txDay=%d, rxWeek=%d, txWeek=%d, rxMonth=%d, txMonth=%d\n" +
                        "       rxRoamingPlan=%d, txRoamingPlan=%d, rxRoamingDay=%d, txRoamingDay=%d, rxRoamingWeek=%d, txRoamingWeek=%d, rxRoamingMonth=%d, txRoamingMonth=%d]",
                imsi, lastUpdatedMs, rxPlan, txPlan, rxDay, txDay, rxWeek, txWeek, rxMonth, txMonth, rxRoamingPlan, txRoamingPlan,
                rxRoamingDay, txRoamingDay, rxRoamingWeek, txRoamingWeek, rxRoamingMonth, txRoamingMonth);
    }

	/**
	 * @return True if any traffic is counted for local or roaming usage.
	 */
	public boolean hasTraffic()
	{
		// True when the sum of all 16 counters is above zero, so a single rxDay of 1 is enough;
		// imsi and lastUpdatedMs are not counted.
		return (rxPlan+txPlan+rxDay+txDay+rxWeek+txWeek+rxMonth+txMonth+ //
			rxRoamingPlan+txRoamingPlan+rxRoamingDay+txRoamingDay+rxRoamingWeek+txRoamingWeek+rxRoamingMonth+txRoamingMonth ) > 0;
	}

}
