package net.cyronor.android.g3watchdogpro.usage;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.db.BillingPlan;
import net.cyronor.android.g3watchdogpro.db.Result;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

/**
 * Usage store keyed by SIM imsi. Each implementation keeps daily rows plus running week, month and
 * plan totals.
 */
public interface UsageDao {
	
	void storeUsage(UsageCounters uc);
	/** Get the usage of the currently active sim card.
	 * @return usage of the SIM card, or null if no usage present in store.
	 */
	UsageCounters loadSimUsage();
	UsageCounters loadUsage(long imsi);
	UsageCounters loadCurrentUsage();
	/**
	 * Moves all usage of fromImsi to toImsi. Failures are reported in the result instead of being
	 * thrown.
	 */
	OperationResult moveUsage(long fromImsi, long toImsi);
	
	Result repairDatabase(BillingPlan plan, int offsetHours);
	
	/**
	 * Import usage in an array of CSV lines
	 * @param lines CSV data in this order: imsi, day, week, month, plan start date, rxPlan, txPlan, rxDay, txDay, rxWeek, txWeek, rxMonth, txMonth, lastRxCounters, lastTxCounters, lastUsageDate<br><br>
	 * All previous usage rows are first removed from table
	 */
	void importUsage(List lines);

	/**
	 * Export usage in an array of CSV lines
	 * @return CSV lines containing, for each usage row, imsi, dates and counters
	 */
    List exportUsage();

    /**
     * Get start date of earliest usage for a sim
     * @return a calendar instance set to the date of earliest sim usage, set to the start
     * of the day, or an epoch date (i.e. year=1970, month=0, day=1) if no usage found for specified imsi
     */
    Calendar getFirstUsageDate(long forImsi, TimeZone timeZone);
    
    /**
     * Averages daily usage over the given number of whole days before today.
     */
    TimedCount getAverageUsage(int days);

}
