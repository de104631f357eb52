/*
 * Extends the shared local and roaming counters with four plan costs as doubles: rx and tx, local
 * and roaming. An instance starts either blank for an imsi value or from a RawUsage, which
 * supplies only its 17 counters while costs start at zero. For storage it flattens to a 21-entry
 * long array with costs scaled to thousandths. The array constructor reverses that scaling through
 * the private full constructor. Copies are Object.clone copies, which are complete because every
 * field is a primitive.
 */
package net.cyronor.android.g3watchdogpro.usage;

import java.io.Serializable;

/**
 * Usage with the billed costs of the plan.
 */
public final class BilledUsage extends Usage implements
		Serializable, Cloneable {

	// More fields than Usage:
	public double rxPlanCost;
	public double txPlanCost;
	public double rxRoamingPlanCost;
	public double txRoamingPlanCost;

	/** All counters and costs set to zero. */
	public BilledUsage(final long imsi) {
		super(imsi);
		// These assignments repeat the 0.0 that a double field already holds by default.
		rxPlanCost = txPlanCost = 0.0;
		txRoamingPlanCost = rxRoamingPlanCost = 0.0;
	}

	/**
	 * Usage with the counters of a {@link RawUsage}, costs set to zero.
	 */
	public BilledUsage(final RawUsage raw) {
		// Only the 17 Usage counters and imsi are carried over, not the raw bookkeeping fields or
		// raw.lastUpdatedMs, so lastUpdatedMs is the time this object is built. A null raw throws
		// NullPointerException here.
		super(raw.imsi, raw.rxPlan, raw.txPlan, //
				raw.rxDay, raw.txDay, //
				raw.rxWeek, raw.txWeek, //
				raw.rxMonth, raw.txMonth, //
				raw.rxRoamingPlan, raw.txRoamingPlan, //
				raw.rxRoamingDay, raw.txRoamingDay, //
				raw.rxRoamingWeek, raw.txRoamingWeek, //
				raw.rxRoamingMonth, raw.txRoamingMonth //
		);
		rxPlanCost = txPlanCost = 0.0;
		txRoamingPlanCost = rxRoamingPlanCost = 0.0;
	}

	/**
	 * Full constructor.
	 */
    private BilledUsage(final long imsi, final long rxPlan, final long txPlan, //
                        final long rxToday, final long txToday, //
                        final long rxWeek, final long txWeek, //
                        final long rxMonth, final long txMonth, //
                        final long rxRoamingPlan, final long txRoamingPlan, //
                        final long rxRoamingToday, final long txRoamingToday, //
                        final long rxRoamingWeek, final long txRoamingWeek, //
                        final long rxRoamingMonth, final long txRoamingMonth, //
                        final double rxPlanCost, final double txPlanCost, //
                        final double rxRoamingPlanCost, final double txRoamingPlanCost) {
		super(imsi, rxPlan, txPlan, rxToday, txToday, rxWeek, txWeek, rxMonth, txMonth, //
	            rxRoamingPlan, txRoamingPlan, //
	            rxRoamingToday, txRoamingToday, rxRoamingWeek, txRoamingWeek, rxRoamingMonth, txRoamingMonth //
		);
		this.rxPlanCost = rxPlanCost;
		this.txPlanCost = txPlanCost;
		this.rxRoamingPlanCost = rxRoamingPlanCost;
		this.txRoamingPlanCost = txRoamingPlanCost;
	}

    /**
     * From the values of {@link #toArray()}; costs are stored in thousandths.
     */
    public BilledUsage(final long[] values) {
        // Needs at least 21 entries: 0 to 16 in Usage order, then 17 to 20 for the costs. Dividing
        // by 1000.0 gives a double back, so 2567 becomes 2.567.
        this(values[0], values[1], values[2], values[3],  //
             values[4], values[5], values[6], values[7], values[8], values[9],  //
             values[10], values[11], values[12], values[13], values[14], values[15], values[16],  //
             values[17]/1000.0, values[18]/1000.0,  //
             values[19]/1000.0, values[20]/1000.0);
    }

	@Override
	public final long[] toArray() {
		// The cast to long truncates toward zero after scaling, so a cost of 2.5678 is stored as
		// 2567 and read back as 2.567; digits past the third decimal are lost.
		return new long[] { //
		imsi, rxPlan, txPlan, //
		rxDay, txDay, //
		rxWeek, txWeek, //
		rxMonth, txMonth, //
		rxRoamingPlan, txRoamingPlan, //
		rxRoamingDay, txRoamingDay, //
		rxRoamingWeek, txRoamingWeek, //
		rxRoamingMonth, txRoamingMonth, //
		(long) (rxPlanCost * 1000), (long) (txPlanCost * 1000), //
		(long) (rxRoamingPlanCost * 1000), (long) (txRoamingPlanCost * 1000)
		//
		};
	}

	@Override
	public final Usage copy() {
		try {
			// super.copy ends in Object.clone, which keeps the runtime class, so the cast holds
			// and callers get a BilledUsage behind the Usage return type.
			return (BilledUsage) super.copy();
		} catch (final CloneNotSupportedException cnse) {
			return null; // Just in case...
		}
	}

    @Override
    public final Object clone() {
        // Delegating to copy lets clone drop the checked CloneNotSupportedException that
        // Usage.clone declares.
        return copy();
    }

    @Override
    public final String toString()
    {
        return String.format("BilledUsage for IMSI=%d\n" +
                        "            [rxPlan=%d, txPlan=%d, rxDay=%d, txDay=%d, rxWeek=%d, txWeek=%d, rxMonth=%d, txMonth=%d\n" +
                        "             rxRoamingPlan=%d, txRoamingPlan=%d, rxRoamingDay=%d, txRoamingDay=%d, rxRoamingWeek=%d, txRoamingWeek=%d, rxRoamingMonth=%d, txRoamingMonth=%d\n" +
                        "             rxPlanCost=%.2f, txPlanCost=%.2f, rxRoamingPlanCost=%.2f, txRoamingPlanCost=%.2f, lastUpdatedMs=%d]",
                imsi, rxPlan, txPlan, rxDay, txDay, rxWeek, txWeek, rxMonth, txMonth, rxRoamingPlan, txRoamingPlan,
                rxRoamingDay, txRoamingDay, rxRoamingWeek, txRoamingWeek, rxRoamingMonth, txRoamingMonth, rxPlanCost,
                txPlanCost, rxRoamingPlanCost, txRoamingPlanCost, lastUpdatedMs);
    }

}
