/*
 * Declares the billed-usage side of tracking: names, limits and counters, current and time-bound
 * BilledUsage, and billing a RawUsage in a time zone. It also covers samples per network type,
 * ranges, history fix results, saving and period checks. Sample is the value-and-index pair that
 * getSample returns and WifiUsageProvider reuses.
 */
package net.cyronor.android.g3watchdogpro.usage;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

public interface UsageProvider {

	List<String> getNames();

	void loadNames(List<String> names);

    long[] getLimits();

    long[] getCounters();

	// --------------------------- BILLED usage operations
	// ----------------------------------

	/**
	 * Current billed usage.
	 */
	BilledUsage getBilledUsage();

    /**
     * Billed usage at the given time.
     */
    BilledUsage getBilledUsageAt(final long triggeredAtMs);

	/**
	 * Bills the given raw usage.
	 */
	BilledUsage billUsage(final RawUsage rawUsage, final TimeZone tz);

    Sample getSample(final Usage.NetworkType netType, final int usageIndex);

    /**
     * A value with its index.
     */
    static final class Sample {
        /**
         * Both fields are public and mutable; nested in an interface, the class is implicitly
         * public and static.
         */
        public long value;
        public int index;
        public Sample(final long value, final int index) {
            this.value = value;
            this.index = index;
        }
    }

    OperationResult getRange(final long sinceDateMs, final long tillEndDateMs);

    // --------
    // DB fixes
    // --------

    DbHistoryFixer.FixResult getResult(final DbHistoryFixer.UsageHistory usageHistory,
                                       final int step);

    // ------------
    // Save history
    // ------------

    /**
     * Save to database.
     */
    void save(final BilledUsage usage);

    // -----------
    // Calculation
    // -----------

    boolean isInPeriod(final Usage.NetworkType net, final BilledUsage usage,
                       final Calendar billingCalendar, final Calendar strictCalendar,
                       final Calendar nowCalendar);
}
