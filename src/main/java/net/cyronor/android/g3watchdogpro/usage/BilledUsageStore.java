/*
 * Declares the contract for a store of BilledUsage records: bulk loading, lookup by time or
 * latest, listing and saving, plus deriving a BilledUsage from a RawUsage with billRaw. Further
 * methods query usage ranges, timed counts, status and rx/tx totals.
 */
package net.cyronor.android.g3watchdogpro.usage;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.db.Result;
import net.cyronor.android.g3watchdogpro.model.UsageHistory;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

public interface BilledUsageStore {

	public void loadBilled(List<? extends Usage> al);

	public BilledUsage getBilledAt(long timeMs);

	public BilledUsage getLatestBilled();

	public List<BilledUsage> getAllBilled();

	public void saveBilled(BilledUsage bu);

	public BilledUsage billRaw(RawUsage currRawUsage, TimeZone tz);

	/**
	 * Mirrors RawUsageStore.applyRaw, taking the network type and three local calendars for day,
	 * week and month.
	 */
	public boolean applyBilling(NetworkType netType, BilledUsage bu, Calendar nowLocalDay, Calendar nowLocalWeek, Calendar nowLocalMonth);
	
	public OperationResult getUsageRange(long startMs, long endMs);
    
	public TimedCount getTimedCount(NetworkType netType, int counting);

	public Result getStatus(UsageHistory uh, int billedIntervalMin);
    
	public long[] getRxTotals();
	public long[] getTxTotals();
}
