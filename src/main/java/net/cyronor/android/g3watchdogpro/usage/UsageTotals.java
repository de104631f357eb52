/*
 * Serializable, mutable pair of rxTotal and txTotal values; RawUsageStore.getSnapshots returns
 * arrays of these.
 */
package net.cyronor.android.g3watchdogpro.usage;

import java.io.Serializable;

public final class UsageTotals implements Serializable {

	public long rxTotal, txTotal;

	public UsageTotals(long rxTotal, long txTotal) {
		super();
		this.rxTotal = rxTotal;
		this.txTotal = txTotal;
	}
}
