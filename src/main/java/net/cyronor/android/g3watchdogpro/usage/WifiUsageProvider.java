/*
 * Declares the WiFi source of usage: names, the current, last and time-bound WifiUsage, ranges,
 * saving, history fix results and calendars. Several signatures match RawUsageProvider, and
 * samples come back as the UsageProvider.Sample value-and-index pair.
 */
package net.cyronor.android.g3watchdogpro.usage;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

/**
 * Provides Wifi usage and usage-related Calendars.
 */
public interface WifiUsageProvider {

	DbHistoryFixer.FixResult getResult(DbHistoryFixer.Period per, int queryResult);

	Calendar calendarAt(final long dateDbMs, final TimeZone tz);
	List<String> getNames();

	void loadNames(List<String> names);

	WifiUsage getWifiUsage();

	WifiUsage getLastWifi();

	WifiUsage getWifiUsageAt(final long tillMs);

	OperationResult getRange(final long eDayStartMs, final long tillEndDateMs);

	void save(WifiUsage usage);

    // ---------------------
    // Usage-related methods
    // ---------------------

	UsageProvider.Sample getSample(final int usageIndexInHistory);

}
