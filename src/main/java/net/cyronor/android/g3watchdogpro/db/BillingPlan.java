/*
 * Holds one billing plan: the overall quota, the start and end dates, separate rx/tx quotas, which
 * NetworkType is counted, and the proration mode. All fields are public and mutable, so callers
 * read and reassign them directly rather than through accessors.
 */
package net.cyronor.android.g3watchdogpro.db;

import java.util.Calendar;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

/**
 * Encapsulates billing plan information
 */
public final class BillingPlan {
	public static final ProrationMode defaultMode = ProrationMode.PRO_RATA;

	public long quota;
	public Calendar startDate;
	public Calendar endDate;

	public long rxQuota;
	public long txQuota;

	public ProrationMode mode;
	public NetworkType usageCounter;

	private BillingPlan(long quota, Calendar startDate, Calendar endDate,
			long rxQuota, long txQuota, 
			NetworkType usageCounter,
			ProrationMode mode) {
		super();
		this.quota = quota;
		this.startDate = startDate;
		this.endDate = endDate;
		this.rxQuota = rxQuota;
		this.txQuota = txQuota;
		this.usageCounter = usageCounter;
		this.mode = mode;
	}
	
	/**
	 * Public constructor that always supplies defaultMode, so every plan built here starts as
	 * PRO_RATA unless mode is reassigned afterwards.
	 */
	public BillingPlan(long quota, Calendar startDate, Calendar endDate,
			long rxQuota, long txQuota,
			NetworkType usageCounter) {
		this(quota, startDate, endDate, rxQuota, txQuota, usageCounter, defaultMode);
	}
	
	
}
