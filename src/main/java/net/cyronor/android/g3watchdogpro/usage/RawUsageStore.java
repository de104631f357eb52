/*
 * Declares the contract for a store of RawUsage records, the input that BilledUsageStore.billRaw
 * turns into BilledUsage. It covers lookup by time, the current and latest record, range queries,
 * bulk loading and saving, and applying a record per network type. It also covers UsageTotals
 * snapshots, period-start and now calendars for a time zone, and status for a BillingPlan.
 */
package net.cyronor.android.g3watchdogpro.usage;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.db.BillingPlan;
import net.cyronor.android.g3watchdogpro.db.Result;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

public interface RawUsageStore {
	public RawUsage getRawAt(long timeMs, Calendar lastResetDay);
	public RawUsage getCurrentRaw();
	public OperationResult getRawRange(long startMs, long endMs);

	public List<? extends RawUsage> getAllRaw();

	public RawUsage getLatestRaw();

	public void loadRaw(List<? extends RawUsage> r);

	public void saveRaw(RawUsage r);

	public boolean applyRaw(NetworkType netType, RawUsage r, Calendar nowLocalDay, Calendar nowLocalWeek, Calendar nowLocalMonth);

	public UsageTotals[] getSnapshots(boolean currentOnly);

	public Calendar getPeriodStart(long timeMs, TimeZone tz);
	public Calendar getNow(TimeZone tz);
	
	public Result getStatusFor(BillingPlan plan, int statusParam);

}
