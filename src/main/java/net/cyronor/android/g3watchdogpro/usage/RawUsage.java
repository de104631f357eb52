/*
 * Extends the shared counters with bookkeeping values kept next to them: last-seen readings, wrap
 * counts, start dates and values named Ns, split by local, roaming and Wimax. The state travels as
 * a 57-entry long array. The array constructor feeds indexes 0 to 48 through the private
 * constructor and sets 49 to 56 afterwards, and toArray writes them in the same order. getCounters
 * picks the rx and tx pair for one period on the local or roaming network. Copies come from
 * Object.clone, which, unlike the array form, also keeps the in-memory speed fields.
 */
package net.cyronor.android.g3watchdogpro.usage;

import java.io.Serializable;

/**
 * Raw usage counters with the bookkeeping values from which a
 * {@link BilledUsage} is built.
 */
public class RawUsage extends Usage implements Serializable, Cloneable {

	/**
	 * Stored at indexes 17 to 20 of toArray; the imsi constructor starts them at 0.
	 */
	public long rxNsPlan;
	public long txNsPlan;
	public long rxNsWeek;
	public long txNsWeek;

	/**
	 * Indexes 21 to 24, starting at 0.
	 */
	public long rxLastLocal;
	public long txLastLocal;
	public long rxLastRoaming;
	public long txLastRoaming;

	// Wrap counts
	public int rxWraps;
	/**
	 * Indexes 25 to 28, the only int fields in the array; toArray widens them to long and the
	 * array constructor narrows them back.
	 */
	public int txWraps;
	public int rxWrapsWimax;
	public int txWrapsWimax;

	/**
	 * Index 29. It, roamingStartCountingDateMs (index 30) and startCountingDateWimaxMs (index 35)
	 * all start at the same instant in the imsi constructor.
	 */
	public long startCountingDateMs;

	/**
	 * For roaming connections.
	 */
	public long roamingStartCountingDateMs;

	/**
	 * Indexes 31 to 34; the imsi constructor starts them at -1, not 0.
	 */
	public long rxLast;
	public long txLast;
	public long rxLastWimax;
	public long txLastWimax;

	public long startCountingDateWimaxMs;

	/**
	 * Indexes 36 to 39, starting at -1.
	 */
	public long rxLastDay;
	public long txLastDay;
	public long rxLastWeek;
	public long txLastWeek;

	/**
	 * Index 40, starting at the construction time.
	 */
	public long planStartMs;

	/**
	 * Indexes 41 to 44, starting at 0.
	 */
	public long rxNs;
	public long txNs;
	public long rxNsWimax;
	public long txNsWimax;

	/**
	 * Indexes 45 to 48, starting at -1, unlike the other Ns values, which start at 0.
	 */
	public long rxNsDay;
	public long txNsDay;
	public long rxNsDayWimax;
	public long txNsDayWimax;

	/**
	 * Kept in memory only (not in toArray): the traffic engine's speed samples and speeds (bytes/s).
	 * Connection durations are the fields below, connection counts the wrap counts above
	 * (usage table columns cxQuota..cxMonth), the last duration update startCountingDateWimaxMs.
	 */
	public long rxLocalSample, txLocalSample, rxRoamingSample, txRoamingSample;
	/**
	 * No constructor sets these fields, so they start at 0; a clone keeps their values, but an
	 * array round trip brings them back as 0.
	 */
	public long rxLocalSpeed, txLocalSpeed, rxRoamingSpeed, txRoamingSpeed;
	public long lastSpeedMs;

	/**
	 * Connected time (ms) of the plan, day, week and month, local then roaming (usage table
	 * columns tQuota..tRoamingMonth). After the 49 values above in toArray.
	 */
	public long rxLastPlanStart;
	/**
	 * Indexes 49 to 56 in declaration order. The imsi and private constructors leave them at 0,
	 * and only the array constructor sets them, after its chained this call.
	 */
	public long txLastPlanStart;
	public long rxLastDayStart;
	public long txLastDayStart;
	public long rxLastWeekStart;
	public long txLastWeekStart;
	public long rxLastMonthStart;
	public long txLastMonthStart;

	/**
	 * Takes the 49 values of indexes 0 to 48 in toArray order; the first 17 go to Usage, and
	 * lastUpdatedMs becomes the construction time.
	 */
	private RawUsage(final long imsi, final long rxPlan, final long txPlan,
				final long rxDay, final long txDay, final long rxWeek, final long txWeek,
				final long rxMonth, final long txMonth, final long rxRoamingPlan, final long txRoamingPlan,
				final long rxRoamingDay, final long txRoamingDay, final long rxRoamingWeek,
				final long txRoamingWeek, final long rxRoamingMonth, final long txRoamingMonth,
				final long rxNsPlan, final long txNsPlan, final long rxNsWeek, final long txNsWeek,
				final long rxLastLocal, final long txLastLocal, final long rxLastRoaming, final long txLastRoaming,
				// Wrap counts
				final int rxWraps, final int txWraps, final int rxWrapsWimax, final int txWrapsWimax,
				final long startCountingDateMs, final long roamingStartCountingDateMs,
				final long rxLast, final long txLast, final long rxLastWimax, final long txLastWimax,
				final long startCountingDateWimaxMs,
				final long rxLastDay, final long txLastDay, final long rxLastWeek, final long txLastWeek,
				final long planStartMs,
				final long rxNs, final long txNs, final long rxNsWimax, final long txNsWimax,
				final long rxNsDay, final long txNsDay, final long rxNsDayWimax, final long txNsDayWimax
	) {
		super(imsi, rxPlan, txPlan, rxDay, txDay, rxWeek, txWeek, rxMonth, txMonth, //
				rxRoamingPlan, txRoamingPlan, rxRoamingDay, txRoamingDay, rxRoamingWeek, txRoamingWeek, rxRoamingMonth, txRoamingMonth);
		this.rxNsPlan = rxNsPlan;
		this.txNsPlan = txNsPlan;
		this.rxNsWeek = rxNsWeek;
		this.txNsWeek = txNsWeek;
		this.rxLastLocal = rxLastLocal;
		this.txLastLocal = txLastLocal;
		this.rxLastRoaming = rxLastRoaming;
		this.txLastRoaming = txLastRoaming;
		// Wrap counts
		this.rxWraps = rxWraps;
		this.txWraps = txWraps;
		this.rxWrapsWimax = rxWrapsWimax;
		this.txWrapsWimax = txWrapsWimax;
		this.startCountingDateMs = startCountingDateMs;
		this.roamingStartCountingDateMs = roamingStartCountingDateMs;
		this.rxLast = rxLast;
		this.txLast = txLast;
		this.rxLastWimax = rxLastWimax;
		this.txLastWimax = txLastWimax;
		this.startCountingDateWimaxMs = startCountingDateWimaxMs;
		this.rxLastDay = rxLastDay;
		this.txLastDay = txLastDay;
		this.rxLastWeek = rxLastWeek;
		this.txLastWeek = txLastWeek;
		this.planStartMs = planStartMs;
		this.rxNs = rxNs;
		this.txNs = txNs;
		this.rxNsWimax = rxNsWimax;
		this.txNsWimax = txNsWimax;
		this.rxNsDay = rxNsDay;
		this.txNsDay = txNsDay;
		this.rxNsDayWimax = rxNsDayWimax;
		this.txNsDayWimax = txNsDayWimax;
	}

	/**
	 * Counters set to zero, start dates set to now and last seen values set to -1.
	 */
	public RawUsage(final long imsi) {
		super(imsi);
		this.rxNsPlan = this.txNsPlan = 0;
		this.rxNsWeek = this.txNsWeek = 0;
		// Wrap counts
		this.rxWraps = this.txWraps = this.rxWrapsWimax = this.txWrapsWimax = 0;
		this.rxLastLocal = this.txLastLocal = 0;
		this.rxLastRoaming = this.txLastRoaming = 0;
		// The time is read once, so the three start dates and planStartMs all hold exactly the
		// same value.
		final long now = System.currentTimeMillis();
		this.startCountingDateMs = this.roamingStartCountingDateMs
			= this.startCountingDateWimaxMs = now;
		this.rxLast = this.txLast = this.rxLastWimax = this.txLastWimax = -1;
		this.rxLastDay = this.txLastDay = this.rxLastWeek = this.txLastWeek = -1;
		this.planStartMs = now;
		this.rxNs = this.txNs = this.rxNsWimax = this.txNsWimax = 0;
		// These four start at -1 while rxNs and its siblings start at 0; the fields from
		// rxLastPlanStart on keep the default 0.
		this.rxNsDay = this.txNsDay = this.rxNsDayWimax = this.txNsDayWimax = -1;
	}

	/**
	 * From the values of {@link #toArray()}.
	 */
	public RawUsage(final long[] values) {
		// Expects at least 57 entries. Indexes 25 to 28 are the wrap counts, cast to int, so
		// values outside the int range wrap around. lastUpdatedMs is not stored and becomes the
		// construction time.
		this(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7],
				values[8], values[9], values[10], values[11], values[12], values[13], values[14], values[15],
				values[16], values[17], values[18], values[19], values[20], values[21], values[22], values[23],
				values[24], (int) values[25], (int) values[26], (int) values[27], (int) values[28], values[29],
				values[30], values[31], values[32], values[33], values[34], values[35], values[36], values[37],
				values[38], values[39], values[40], values[41], values[42], values[43], values[44], values[45],
				values[46], values[47], values[48]);
		// Set after the chained call because the private constructor takes only 49 values.
		rxLastPlanStart = values[49];
		txLastPlanStart = values[50];
		rxLastDayStart = values[51];
		txLastDayStart = values[52];
		rxLastWeekStart = values[53];
		txLastWeekStart = values[54];
		rxLastMonthStart = values[55];
		txLastMonthStart = values[56];
	}

	/**
     * Must be in same order as the params in #constr.
     */
    @Override
    public final long[] toArray() {
        // 57 entries: the 17 Usage values, then the bookkeeping values. Index positions must stay
        // in step with the array constructor.
        return new long[]{imsi, rxPlan, txPlan, rxDay, txDay, rxWeek, txWeek, rxMonth, txMonth, rxRoamingPlan,
                txRoamingPlan, rxRoamingDay, txRoamingDay, rxRoamingWeek, txRoamingWeek, rxRoamingMonth,
                txRoamingMonth,
                rxNsPlan, txNsPlan, rxNsWeek, txNsWeek,
                rxLastLocal, txLastLocal, rxLastRoaming, txLastRoaming,
                // Wrap counts
                rxWraps, txWraps, rxWrapsWimax, txWrapsWimax,
                startCountingDateMs, roamingStartCountingDateMs,
                rxLast, txLast, rxLastWimax, txLastWimax,
                startCountingDateWimaxMs,
                rxLastDay, txLastDay, rxLastWeek, txLastWeek,
                planStartMs,
                rxNs, txNs, rxNsWimax, txNsWimax,
                rxNsDay, txNsDay, rxNsDayWimax, txNsDayWimax,
                rxLastPlanStart, txLastPlanStart, rxLastDayStart, txLastDayStart,
                rxLastWeekStart, txLastWeekStart, rxLastMonthStart, txLastMonthStart};
	}

    @Override
    public final Usage copy() {
		try {
			// The cast holds because Object.clone keeps the runtime class; copy is final here, but
			// clone can still be overridden in subclasses.
			return (RawUsage) super.copy();
        }
        catch (CloneNotSupportedException e) {
            return null; // Just in case...
        }
    }

    @Override
    public Object clone() {
        return copy();
    }

	@Override
	public String toString() {
		return String.format("RawUsage for IMSI=%d\n" + //
				"         [rxPlan=%d, txPlan=%d, rxDay=%d, txDay=%d, rxWeek=%d, txWeek=%d, rxMonth=%d, txMonth=%d\n" + //
				"          rxRoamingPlan=%d, txRoamingPlan=%d, rxRoamingDay=%d, txRoamingDay=%d, rxRoamingWeek=%d, txRoamingWeek=%d, rxRoamingMonth=%d, txRoamingMonth=%d\n" + //
				"          rxLast=%d, txLast=%s, rxLastWimax=%d, txLastWimax=%s, startCountingDateMs=%d, roamingStartCountingDateMs=%d, lastUpdatedMs=%d\n"  //
                + "\t\t\trxNsDay=%d, txNsDay=%d, rxNsDayWimax=%d, txNsDayWimax=%d]",  //
                imsi, rxPlan, txPlan, rxDay, txDay, rxWeek, txWeek, rxMonth, txMonth, rxRoamingPlan, txRoamingPlan,
                rxRoamingDay, txRoamingDay, rxRoamingWeek, txRoamingWeek, rxRoamingMonth, txRoamingMonth, rxLast,
                txLast, rxLastWimax, txLastWimax, startCountingDateMs, roamingStartCountingDateMs, lastUpdatedMs,
                rxNsDay, txNsDay, rxNsDayWimax, txNsDayWimax);
	}

    /**
     * @return The rx and tx counters of the given period for a local or roaming network.
     */
    public final long[] getCounters(final Period per, final NetworkType net) {
    	long rx, tx;
    	// assert runs only when assertions are enabled; otherwise WIFI falls to the inner default
    	// branch and yields {0, 0}.
    	assert isCountable(net);
    	// A null per throws NullPointerException here; for example, per DAY with net ROAMING
    	// returns {rxRoamingDay, txRoamingDay}.
    	switch (per) {
    		case PLAN: {
    			switch(net) {
	    			case LOCAL: rx = rxPlan; tx = txPlan; break;
	    			case ROAMING: rx = rxRoamingPlan; tx = txRoamingPlan; break;
	    			default: rx = tx = 0;
    			}
                break;
    		}
            case DAY: {
    			switch(net) {
	    			case LOCAL: rx = rxDay; tx = txDay; break;
	    			case ROAMING: rx = rxRoamingDay; tx = txRoamingDay; break;
	    			default: rx = tx = 0;
    			}
                break;
    		}
            case WEEK: {
    			switch(net) {
	    			case LOCAL: rx = rxWeek; tx = txWeek; break;
	    			case ROAMING: rx = rxRoamingWeek; tx = txRoamingWeek; break;
	    			default: rx = tx = 0;
    			}
                break;
    		}
            case MONTH: {
    			switch(net) {
	    			case LOCAL: rx = rxMonth; tx = txMonth; break;
	    			case ROAMING: rx = rxRoamingMonth; tx = txRoamingMonth; break;
	    			default: rx = tx = 0;
    			}
                break;
    		}
    		default:
    			rx = tx = 0;
        }
    	// Always a new two-entry array, rx at index 0 and tx at index 1, so changing it leaves the
    	// counters untouched.
    	return new long[]{rx, tx};
    }

}
