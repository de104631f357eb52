/*
 * Declares what a source of raw usage offers: listing and loading names, reading the current, last
 * or time-bound RawUsage, and fetching SIM card info. It also covers history fix results, ranges,
 * saving, and calendar helpers used in period checks.
 */
package net.cyronor.android.g3watchdogpro.usage;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

public interface RawUsageProvider {

	List<String> getNames();

	void loadNames(List<String> names);

	RawUsage getRawUsage();

	RawUsage getLastRaw();

    DbHistoryFixer.FixResult getResult(DbHistoryFixer.Period per, int queryResult);

	SimCardHelper2.SimCardInfo[] getSimCards(final boolean installedSimCardsOnly);

	// --------------------------- RawUsage operations ----------------------------------
	
    RawUsage getRawUsageAt(final long toMs, final Calendar toCal);

	OperationResult getRange(final long eDayStartMs, final long tillEndDateMs);

	void save(RawUsage toSave);
	boolean isInPeriod(Usage.NetworkType net, RawUsage rawUsage, Calendar one, Calendar two, Calendar eMonthStartCalendar);
	Calendar calendarAt(final long dateDbMs, final TimeZone tz);
	Calendar currentCalendar(final TimeZone tz);
}
