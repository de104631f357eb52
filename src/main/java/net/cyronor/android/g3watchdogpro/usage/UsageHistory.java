package net.cyronor.android.g3watchdogpro.usage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.db.BillingPlan;
import net.cyronor.android.g3watchdogpro.db.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.db.ProrationMode;
import net.cyronor.android.g3watchdogpro.db.RepairHistory;
import net.cyronor.android.g3watchdogpro.db.Result;
import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.net.NetworkMonitor;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.settings.ResetPeriod;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper;
import net.cyronor.android.g3watchdogpro.util.AppUtils;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

/**
 * SQLite implementation of the raw usage store: one usage row per SIM (imsi) and day.
 */
public class UsageHistory implements RawUsageStore {
private static final String LOG_TAG = "3gwp.RawUsageDaoDbImpl";
/**
 * The 42 placeholders must match the table's column count and bind indexes 1 to 42 in
 * storeUsageRow. readUsage reads the same order at indexes 0 to 41.
 */
private static final String INSERT_USAGE_SQL = String.format(
	"INSERT OR REPLACE INTO %s VALUES(%s)", "usage",
	AppUtils.repeatString("?", 42, ","));

private static UsageHistory instance = null;

//
// Instance members
//

/** Application context. */
private Context context;

private SettingsManager settings;

/** The SQLite database */
private SQLiteDatabase database;

/** A pre-compiled "insert or replace 1 usage row" SQL statement. */
private SQLiteStatement insertStatement;

/**
 * Only the first call creates the instance; the context and settings passed in later calls are
 * ignored.
 */
synchronized public static UsageHistory getInstance(Context context, final SettingsManager settings) {
    if (instance == null) {
        instance = new UsageHistory(context, settings);
    }
    return instance;
}

synchronized public static UsageHistory requireInstance() {
    if (instance == null) {
        throw new AppException(LOG_TAG, "Can't get RawUsageDaoDatabaseImpl singleton: not created yet.");
    }
    return instance;
}

private UsageHistory(Context context, final SettingsManager settings) {
    // The application context is kept rather than the caller's context, because the singleton
    // outlives any activity.
    this.context = context.getApplicationContext();
    this.settings = settings;
    // Open DB
    database = DbOpenHelper.getInstance(this.context).getWritableDatabase();
    // The statement is compiled once and reused. Callers bind and execute it inside synchronized
    // methods, so bindings from two calls do not interleave.
    insertStatement = database.compileStatement(INSERT_USAGE_SQL);
}

/**
 * Deletes all usage rows of all SIMs.
 *
 * @return the number of deleted rows
 */
private int clearUsage() {
	int count = 0;
	database.beginTransaction();
	try {
		// The where clause "1" makes delete return the number of deleted rows. When called inside
		// a caller's transaction, the delete is rolled back with it.
		count = database.delete("usage", "1", null);
		database.setTransactionSuccessful();
	} finally {
		database.endTransaction();
	}
	// This checks for DEBUG but logs at INFO level.
	if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		Log.i(LOG_TAG, String.format("clearUsage: all raw usage entries (%d) deleted from database",
			count));
	}
	return count;
}

@Override
synchronized public final void saveRaw(RawUsage usage) {
	assert usage != null;
	// The row is always written under today's day key in the zone from getLocalTimeZone(),
	// whatever day the usage was measured on.
	Calendar currentTime = Calendar.getInstance(settings.getLocalTimeZone());
	usage.lastUpdatedMs = currentTime.getTimeInMillis();
	Calendar startOfWeek = AppUtils.getStartOfWeek(currentTime);
	Calendar startOfMonth = AppUtils.getFirstDayOfMonth(currentTime);
	Calendar startOfPlan = getPlanStart(usage.imsi);
	Calendar startOfRoamingPlan = getRoamingPlanStart(usage.imsi);
	storeUsageRow( currentTime, startOfWeek, startOfMonth, startOfPlan, startOfRoamingPlan, usage);
}

/** Inserts or replaces the usage row of the given day, with the given period start timestamps.
 * Rows for the imsi values 0 and -1 are not stored.
 */
synchronized private void storeUsageRow(Calendar currentTime, Calendar startOfWeek, Calendar startOfMonth, Calendar startOfPlan, Calendar startOfRoamingPlan, RawUsage usage) {
	assert usage != null;
	final long imsi = usage.imsi; // convenience
	// Rows are never stored for imsi 0 or -1; such calls only log.
	if (imsi != 0L && imsi != -1L) {
		long currentDay = AppUtils.getStartOfDay(currentTime).getTimeInMillis();
		long week = startOfWeek.getTimeInMillis();
		long month = startOfMonth.getTimeInMillis();
		long plan = startOfPlan.getTimeInMillis();
		long roamingPlan = startOfRoamingPlan.getTimeInMillis();
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, String.format("storeUsage: [imsi=%s, dateKey=%d]"
				+ ", startOfWeek=%d, startOfMonth=%d, startOfLocalPlan=%d, startOfRoamingPlan=%d ", 
				imsi, currentDay, week, month, plan, roamingPlan));
		}
		// When a caller already holds a transaction, this one nests inside it. On Android, an
		// inner transaction that ends without success makes the outer one roll back as well.
		database.beginTransaction();
		try {
			insertStatement.bindLong(1, imsi);
			insertStatement.bindLong(2, currentDay);
			insertStatement.bindLong(3, week);
			insertStatement.bindLong(4, month);
			insertStatement.bindLong(5, plan);
			insertStatement.bindLong(6, usage.rxQuota);
			insertStatement.bindLong(7, usage.txQuota);
			insertStatement.bindLong(8, usage.rxDay);
			insertStatement.bindLong(9, usage.txDay);
			insertStatement.bindLong(10, usage.rxWeek);
			insertStatement.bindLong(11, usage.txWeek);
			insertStatement.bindLong(12, usage.rxMonth);
			insertStatement.bindLong(13, usage.txMonth);
			insertStatement.bindLong(14, usage.rxRoamingPlan);
			insertStatement.bindLong(15, usage.txRoamingPlan);
			insertStatement.bindLong(16, usage.rxRoamingDay);
			insertStatement.bindLong(17, usage.txRoamingDay);
			insertStatement.bindLong(18, usage.rxRoamingWeek);
			insertStatement.bindLong(19, usage.txRoamingWeek);
			insertStatement.bindLong(20, usage.rxRoamingMonth);
			insertStatement.bindLong(21, usage.txRoamingMonth);
			insertStatement.bindLong(22, usage.rxPlanBase);
			insertStatement.bindLong(23, usage.txPlanBase);
			insertStatement.bindLong(24, usage.rxRoamingPlanBase);
			insertStatement.bindLong(25, usage.txRoamingPlanBase);
			insertStatement.bindLong(26, usage.rxDayBase);
			insertStatement.bindLong(27, usage.txDayBase);
			insertStatement.bindLong(28, usage.rxRoamingDayBase);
			insertStatement.bindLong(29, usage.txRoamingDayBase);
			insertStatement.bindLong(30, usage.rxTypeCode);
			insertStatement.bindLong(31, usage.txTypeCode);
			insertStatement.bindLong(32, usage.rxRoamingTypeCode);
			insertStatement.bindLong(33, usage.txRoamingTypeCode);
			insertStatement.bindLong(34, usage.startCountingDateMs);
			insertStatement.bindLong(35, usage.rxLast);
			insertStatement.bindLong(36, usage.txLast);
			insertStatement.bindLong(37, usage.wimaxStartCountingDateMs);
			insertStatement.bindLong(38, usage.lastUpdatedMs);
			insertStatement.bindLong(39, usage.rxLastWimax);
			insertStatement.bindLong(40, usage.txLastWimax);
			insertStatement.bindLong(41, usage.roamingStartCountingDateMs);
			// The roaming plan start goes in the last column, not next to the plan start at index
			// 5. readUsage skips it.
			insertStatement.bindLong(42, roamingPlan);
			insertStatement.execute();
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, String.format("storeUsage: stored %s", usage));
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	} else {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "storeUsage: don't store usage for imsi = {NO_IMSI, NOT_STORED_IMSI}");
		}
	}
}

@Override
public final RawUsage getLatestRaw() {
	// Returns null when the current SIM has no row for today.
	return loadSimUsage(Calendar.getInstance(settings.getLocalTimeZone()));
}

private synchronized RawUsage loadSimUsage(Calendar currentTime) {
	long imsi = SimCardHelper.getCurrentImsi(context);
	return getRawAt(imsi, currentTime);
}

@Override
public final synchronized RawUsage getRawAt(long imsi, Calendar currentTime) {
	RawUsage usage = null;
	// The key is the start of the day in the calendar's time zone, so the same instant can map to
	// different keys for SIMs in different zones.
	long dateKeyMs = AppUtils.getStartOfDay(currentTime).getTimeInMillis();
	if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		Log.d(LOG_TAG, String.format("loadUsage: [imsi=%s, dateKey=%d]", imsi, dateKeyMs));
	}
	Cursor cursor = database.query("usage", null,
		"imsi=? AND day=?",
		new String[] { Long.toString(imsi), Long.toString(dateKeyMs) },
		null, null, null);
	try {
		final int count = cursor.getCount();
		// No row for the day returns null. A second row for the same imsi and day throws instead
		// of picking one.
		if (count == 0) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "loadUsage: SELECT returns NO rows => return null");
			}
			usage = null;
		} else if (count > 1) {
			throw new AppException(LOG_TAG, "loadUsage: SELECT returns more than one row");
		} else {
			cursor.moveToFirst();
			usage = readUsage(cursor);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, String.format("loadUsage: loaded %s", usage));
			}
		}
	} finally {
		if (!cursor.isClosed()) {
			cursor.close();
		}
	}
	return usage;
}

/**
 * Read values from a database cursor, after a query() or raw SQL. The caller must ensure consistent mapping
 * between database columns, and the RawUsage structure/indexes.
 * 
 * @param cursor
 * @return A RawUsage built with values from the current row in cursor
 */
private static RawUsage readUsage(Cursor cursor) {
	// Column 0 is the imsi. The timestamps at 1 to 4 are not read back, because storeUsageRow
	// recomputes them on every store.
	RawUsage usage = new RawUsage(cursor.getLong(0));
	usage.rxQuota = cursor.getLong(5);
	usage.txQuota = cursor.getLong(6);
	usage.rxDay = cursor.getLong(7);
	usage.txDay = cursor.getLong(8);
	usage.rxWeek = cursor.getLong(9);
	usage.txWeek = cursor.getLong(10);
	usage.rxMonth = cursor.getLong(11);
	usage.txMonth = cursor.getLong(12);
	usage.rxRoamingPlan = cursor.getLong(13);
	usage.txRoamingPlan = cursor.getLong(14);
	usage.rxRoamingDay = cursor.getLong(15);
	usage.txRoamingDay = cursor.getLong(16);
	usage.rxRoamingWeek = cursor.getLong(17);
	usage.txRoamingWeek = cursor.getLong(18);
	usage.rxRoamingMonth = cursor.getLong(19);
	usage.txRoamingMonth = cursor.getLong(20);
	usage.rxPlanBase = cursor.getLong(21);
	usage.txPlanBase = cursor.getLong(22);
	usage.rxRoamingPlanBase = cursor.getLong(23);
	usage.txRoamingPlanBase = cursor.getLong(24);
	usage.rxDayBase = cursor.getLong(25);
	usage.txDayBase = cursor.getLong(26);
	usage.rxRoamingDayBase = cursor.getLong(27);
	usage.txRoamingDayBase = cursor.getLong(28);
	usage.rxTypeCode = cursor.getInt(29);
	usage.txTypeCode = cursor.getInt(30);
	usage.rxRoamingTypeCode = cursor.getInt(31);
	usage.txRoamingTypeCode = cursor.getInt(32);
	usage.startCountingDateMs = cursor.getLong(33);
	usage.rxLast = cursor.getLong(34);
	usage.txLast = cursor.getLong(35);
	usage.wimaxStartCountingDateMs = cursor.getLong(36);
	usage.lastUpdatedMs = cursor.getLong(37);
	usage.rxLastWimax = cursor.getLong(38);
	usage.txLastWimax = cursor.getLong(39);
	usage.roamingStartCountingDateMs = cursor.getLong(40);
	// ignore roaming-date timestamp at index 41
	return usage;
}

/**
 * Replaces all stored usage with the given CSV lines, then makes sure every SIM has a row for
 * the current day.
 */
@Override
public final void loadRaw(List lines) {
	String[] columns;
	// The whole import is one transaction, so any failing line also undoes clearUsage and the rows
	// inserted before it.
	database.beginTransaction();
	try {
		clearUsage();
		long currentImsi = 0;
		TimeZone tz = null;
		// 1/ saving all usage
		for (Iterator i = lines.iterator(); i.hasNext();) {
			String line = (String) i.next();
			columns = line.split(",");
			// A non-numeric or empty first field throws here and rolls back the import.
			long imsi = Long.valueOf(columns[0]);
			// Get time zone only when needed
			if (imsi != currentImsi) {
				currentImsi = imsi;
				tz = settings.getLocalTimeZoneFor(currentImsi);
			}
			// convert timestamps to epoch time (millis) before inserting the row
			convertCsvFields(columns, tz);
			convertCsvFieldNoZone(columns, 21);
			convertCsvFieldNoZone(columns, 22);
			convertCsvFieldNoZone(columns, 23);
			convertCsvFieldNoZone(columns, 24);
			convertCsvFieldNoZone(columns, 25);
			convertCsvFieldNoZone(columns, 26);
			convertCsvFieldNoZone(columns, 27);
			convertCsvFieldNoZone(columns, 28);
			// Convert date fields
			convertCsvField(columns, 33, tz);
			convertCsvField(columns, 36, tz);
			convertCsvField(columns, 37, tz);
			convertCsvField(columns, 40, tz);
			convertCsvField(columns, 41, tz);
			// The placeholder count follows the line, so a line must have exactly as many fields
			// as the table has columns.
			database.execSQL(String.format("INSERT OR REPLACE INTO %s VALUES(%s)", "usage",
				AppUtils.repeatString("?", columns.length, ",")), (Object[]) columns);
		}
		// 2/ make sure each SIM has a row for its current day
		final String query = String.format("SELECT DISTINCT imsi FROM %s", "usage");
		Cursor cursor = database.rawQuery(query, null);
		try {
			assert cursor.getCount() > 0;
			long prevImsi = 0;
			Calendar tz_now = null;
			final int imsiColIndex = cursor.getColumnIndexOrThrow("imsi");
			while (cursor.moveToNext()) {
				final long imsi = cursor.getLong(imsiColIndex);
				if (imsi != prevImsi) {
					prevImsi = imsi;
					tz_now = Calendar.getInstance(settings.getLocalTimeZoneFor(imsi));
				}
				// This stores a new row for today when the SIM has none and returns it; it returns
				// null when today's row already exists.
				RawUsage usage = loadPreviousUsage(imsi, tz_now);
				if (usage == null) {
					// today's row already exists
					usage = getRawAt(imsi, tz_now);
					assert usage != null;
					fillLastCounters(usage);
					if (NetworkMonitor.isMobileActive(context,
						settings.isCountWimaxAsMobile())) {
						// Only type codes that are 0 are raised to 1 while mobile data is active;
						// other values are kept.
						if (usage.txTypeCode == 0) {
							usage.txTypeCode = 1;
						}
						if (usage.txRoamingTypeCode == 0) {
							usage.txRoamingTypeCode = 1;
						}
						if (usage.rxRoamingTypeCode == 0) {
							usage.rxRoamingTypeCode = 1;
						}
						if (usage.rxTypeCode == 0) {
							usage.rxTypeCode = 1;
						}
					}
					// saveRaw restamps lastUpdatedMs and the plan starts from the current
					// settings.
					saveRaw(usage);
				}
			} // end while [cursor loop]
		} finally {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		database.setTransactionSuccessful();
	} finally {
		database.endTransaction();
	}
}

/**
 * Converts the day, week, month and plan fields (indexes 1 to 4) of the provided array
 * from ISO date to epoch millis.
 */
public static void convertCsvFields(String[] columns, TimeZone tz) {
	convertCsvField(columns, 1, tz); // epoch field
	convertCsvField(columns, 2, tz); // epoch field
	convertCsvField(columns, 3, tz); // epoch field
	convertCsvField(columns, 4, tz); // epoch field
}

/**
 * On any parse failure the field is kept as it is, so values already in epoch millis pass through
 * unchanged.
 */
public static void convertCsvField(String[] columns, final int field, TimeZone tz) {
	try {
		columns[field] = Long.toString(AppUtils.parseIsoMillis(columns[field], tz));
	} catch (Exception e) {
		// keep the field unchanged
	}
}

/**
 * Same as {@link #convertCsvField(String[], int, TimeZone)} but without a time zone.
 * @param columns
 * @param field
 */
private static void convertCsvFieldNoZone(String[] columns, final int field) {
	try {
		columns[field] = Long.toString(AppUtils.parseIsoDuration(columns[field]));
	} catch (Exception e) {
		// keep the field unchanged
	}
}

/**
 * Loads the latest usage row of the given SIM. If it is not a row of the current day, a new row
 * is created for the current day, taking over the week/month/plan/roaming plan totals of the latest
 * row when their period is still the same, and stored.
 * <p>
 * If there is no usage at all, a first usage entry with counters starting from 0 is created.
 * 
 * @param imsi The SIM associated with the usage to load
 * @param currentTime A calendar set to the current date/time in the local time zone of the SIM
 * @return The newly created and stored usage row, or null if a row already exists for the current day.
 */
private RawUsage loadPreviousUsage(long imsi, Calendar currentTime) {
	// The imsi is a long, so formatting it into the SQL yields only digits and a minus sign.
	final String query = String.format(
		"SELECT * FROM %s WHERE imsi=%s ORDER BY day DESC LIMIT 1",
		"usage", imsi);
	Cursor cursor = database.rawQuery(query, null);
	RawUsage usage = null;
	try {
		// A new row is built when the SIM has no row at all, or when its latest row is not for
		// today.
		if (!cursor.moveToFirst()
			|| cursor.getLong(cursor.getColumnIndexOrThrow("day")) != AppUtils
				.getStartOfDay(currentTime).getTimeInMillis()) {
			usage = new RawUsage(imsi);
			// Week, month, plan and roaming plan totals are carried over only while their period
			// start matches the latest row. Otherwise they start from 0.
			if (cursor.getCount() > 0) {
				if (cursor.getLong(cursor.getColumnIndexOrThrow("week")) == AppUtils
					.getStartOfWeek(currentTime).getTimeInMillis()) { // same week: keep week totals
					usage.rxWeek = cursor.getLong(cursor
						.getColumnIndexOrThrow("rxWeek"));
					usage.txWeek = cursor.getLong(cursor
						.getColumnIndexOrThrow("txWeek"));
					usage.rxRoamingPlanBase = cursor.getLong(cursor
						.getColumnIndexOrThrow("tWeek"));
					usage.rxRoamingWeek = cursor.getLong(cursor
						.getColumnIndexOrThrow("rxRoamingWeek"));
					usage.txRoamingWeek = cursor.getLong(cursor
						.getColumnIndexOrThrow("txRoamingWeek"));
					usage.rxRoamingDayBase = cursor.getLong(cursor
						.getColumnIndexOrThrow("tRoamingWeek"));
					usage.rxRoamingTypeCode = cursor.getInt(cursor
						.getColumnIndexOrThrow("cxWeek"));
				}
				if (cursor.getLong(cursor.getColumnIndexOrThrow("month")) == AppUtils
					.getFirstDayOfMonth(currentTime).getTimeInMillis()) { // same month: keep month totals
					usage.rxMonth = cursor.getLong(cursor
						.getColumnIndexOrThrow("rxMonth"));
					usage.txMonth = cursor.getLong(cursor
						.getColumnIndexOrThrow("txMonth"));
					usage.txRoamingPlanBase = cursor.getLong(cursor
						.getColumnIndexOrThrow("tMonth"));
					usage.rxRoamingMonth = cursor.getLong(cursor
						.getColumnIndexOrThrow("rxRoamingMonth"));
					usage.txRoamingMonth = cursor.getLong(cursor
						.getColumnIndexOrThrow("txRoamingMonth"));
					usage.txRoamingDayBase = cursor.getLong(cursor
						.getColumnIndexOrThrow("tRoamingMonth"));
					usage.txRoamingTypeCode = cursor.getInt(cursor
						.getColumnIndexOrThrow("cxMonth"));
				}
				long mobilePlanTimestamp = cursor.getLong(cursor
					.getColumnIndexOrThrow("plan"));
				NetMonitorService.ensurePlanSetup(imsi, settings);
				if (mobilePlanTimestamp == getPlanStart(imsi).getTimeInMillis()) {
					// Same plan timestamp: keep plan counters
					usage.startCountingDateMs = cursor.getLong(cursor
						.getColumnIndexOrThrow("startCountingDate"));
					usage.rxQuota = cursor.getLong(cursor
						.getColumnIndexOrThrow("rxQuota"));
					usage.txQuota = cursor.getLong(cursor
						.getColumnIndexOrThrow("txQuota"));
					usage.rxPlanBase = cursor.getLong(cursor
						.getColumnIndexOrThrow("tQuota"));
					usage.rxTypeCode = cursor.getInt(cursor
						.getColumnIndexOrThrow("cxQuota"));
				} // else new plan: plan counters start from 0
				if (cursor.getLong(cursor.getColumnIndexOrThrow("roamingPlan")) == getRoamingPlanStart(
					imsi).getTimeInMillis()) { // same roaming plan: keep roaming plan counters
					usage.roamingStartCountingDateMs = cursor.getLong(cursor
						.getColumnIndexOrThrow("roamingStartCountingDate"));
					usage.rxRoamingPlan = cursor.getLong(cursor
						.getColumnIndexOrThrow("rxRoamingPlan"));
					usage.txRoamingPlan = cursor.getLong(cursor
						.getColumnIndexOrThrow("txRoamingPlan"));
					usage.rxDayBase = cursor.getLong(cursor
						.getColumnIndexOrThrow("tRoamingPlan"));
				} // else new roaming plan: roaming plan counters start from 0
				// The last raw counters are always carried over, so the next delta is measured
				// from the previous row's readings.
				usage.rxLast = cursor.getLong(cursor.getColumnIndexOrThrow("rxLast"));
				usage.txLast = cursor.getLong(cursor.getColumnIndexOrThrow("txLast"));
			} else {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, String.format(
						"No row found in DB for the current day, and NO previous day, startCountingDateMs=%d",
						usage.startCountingDateMs));
				}
				// For the first row ever, the last counters come from the current readings, so
				// counting starts from 0 at this moment.
				fillLastCounters(usage);
			}
			// The new row is stored at once, so a non-null return always means a row was just
			// created.
			saveRaw(usage);
		}
	} finally {
		if (!cursor.isClosed()) {
			cursor.close();
		}
	}
	return usage;
}

@Override
public final RawUsage getCurrentRaw() {
	long currentImsi = SimCardHelper.getCurrentImsi(context);
	return loadPreviousUsage(currentImsi, Calendar.getInstance(settings.getLocalTimeZoneFor(currentImsi)));
}

@Override
public final synchronized boolean applyRaw(NetworkType counter, RawUsage usage,
	Calendar newDate, Calendar newMobileDate, Calendar newRoamingDate) {
	database.beginTransaction();
	try {
		// The row is looked up for the current SIM and newDate, not for usage.imsi.
		final RawUsage oldUsage = loadSimUsage(newDate);
		if (oldUsage != null) {
			if (counter == NetworkType.LOCAL) {
				oldUsage.rxQuota += usage.rxDay;
				oldUsage.txQuota += usage.txDay;
				oldUsage.rxTypeCode += usage.txTypeCode;
				oldUsage.rxPlanBase += usage.txPlanBase;
			} else {
				oldUsage.rxRoamingPlan += usage.rxRoamingDay;
				oldUsage.txRoamingPlan += usage.txRoamingDay;
				oldUsage.rxDayBase += usage.txDayBase;
			}
		} else {
			// The return runs the finally block, which ends the transaction without success;
			// nothing has been written at that point.
			return false;
		}
		Calendar newWeek = AppUtils.getStartOfWeek(newDate);
		Calendar newMonth = AppUtils.getFirstDayOfMonth(newDate);
		// The plan starts come from the arguments here, not from the settings as in saveRaw.
		storeUsageRow(newDate, newWeek, newMonth, newMobileDate, newRoamingDate, oldUsage);
		database.setTransactionSuccessful();
	} finally {
		database.endTransaction();
	}
	return true;
}

@Override
public final Result getStatusFor(BillingPlan plan, final int measurementOffset) {
	// Repair runs while holding the lock returned by NetMonitorService.getLock(), so it is
	// serialized with other code that synchronizes on that lock.
	synchronized (NetMonitorService.getLock()) {
		try {
			return doRepairDatabase(plan, measurementOffset, false);
		} catch (Exception e) {
			// Any failure is reported as a Result carrying the message instead of being thrown.
			String msg = context.getString(R.string.dbCantRepair, e.getMessage());
			Log.e(LOG_TAG, msg);
			return new Result(msg);
		}
	}
}

/** 
 * Recalculates all usage rows, read in imsi and day order: week, month, plan and roaming plan totals
 * are rebuilt from the daily values using the current settings, then the usage table is rewritten.
 * 
 * @param plan If not null, the daily usage of this (local or roaming) plan is re-spread over the plan
 * days, either evenly or pro rata of the stored daily usage.
 * @param measurementOffset Offset in hours applied to the day of the rows of the current SIM.
 * @return The repair status, with the recalculated plan days
 */
private Result doRepairDatabase(BillingPlan plan, final int measurementOffset, boolean adjustPlan)  {
	// A plan for any counter other than LOCAL or ROAMING is ignored, and the repair runs without
	// re-spreading.
	if (plan != null && plan.usageCounter != NetworkType.LOCAL && plan.usageCounter != NetworkType.ROAMING) {
		plan = null;
	}
	RepairHistory history = new RepairHistory(plan != null ? plan.quota : 0L);
	long day0Start; // start of the 1st plan day, in millis
	long plan0End; // actual millis end of plan
	long day0End; // millis for the start of the last plan day
	long day1Start; // start of the 2nd plan day, in millis
	boolean planIsRoaming;
	long rxDaily; // evenly spread daily download
	long txDaily; // evenly spread daily upload
	// usage on the 1st and on the last plan day
	long rx0;
	long tx0;
	long rx1 = 0;
	long tx1 = 0;
	// sums of the daily usage within the plan, for pro rata mode
	long rxCount = 0;
	long txCount = 0;
	long rxRoamingCount = 0;
	long txRoamingCount = 0;
	ProrationMode rxPlanProrationMode;
	ProrationMode txPlanProrationMode;
	if (plan != null) { // repair was requested for a specific counter
		long plan0Start = plan.startDate.getTimeInMillis();
		day0Start = AppUtils.getStartOfDay(plan.startDate).getTimeInMillis();
		plan0End = plan.endDate.getTimeInMillis();
		day0End = AppUtils.getStartOfDay(plan.endDate).getTimeInMillis();
		planIsRoaming = plan.usageCounter == NetworkType.ROAMING;
		// 8.64E07 is the number of ms in a day, so plan days may be fractional. For example, a
		// 30-day plan with an rxQuota of 3,000,000,000 gives an rxDaily of 100,000,000.
		final double countedDays = (plan0End - plan0Start) / 8.64E07;
		// plan daily quota
		rxDaily = Math.round(plan.rxQuota / countedDays);
		txDaily = Math.round(plan.txQuota / countedDays);
		// begin of 2nd plan day
		day1Start = day0Start + 86400000L; // in millis
		// The share of the first day runs from the plan start to the next midnight, or to the plan
		// end if that comes sooner. A plan starting at 18:00 gives 0.25, so rx0 is 25,000,000 with
		// the numbers above.
		final double firstDayFraction = (Math.min(day1Start, plan0End) - plan0Start) / 8.64E07;
		rx0 = Math.round(rxDaily * firstDayFraction);
		tx0 = Math.round(firstDayFraction * txDaily);
		// rx1 and tx1 stay 0 when the plan ends within its first day.
		if (plan0End > day1Start) {
			// The share of the last day runs from that day's midnight to the plan end. An end at
			// 06:00 gives 0.25.
			final double lastDayFraction = (plan0End - day0End) / 8.64E07;
			rx1 = Math.round(rxDaily * lastDayFraction);
			tx1 = Math.round(lastDayFraction * txDaily);
		}
		txPlanProrationMode = plan.mode;
		// Pro rata is used only if some usage is found within the plan, otherwise even mode
		if (plan.mode == ProrationMode.PRO_RATA) {
			final String calcQuery = String
				.format(
					"SELECT SUM(rxDay), SUM(txDay), SUM(rxRoamingDay), SUM(txRoamingDay) FROM %s"
						+ " WHERE imsi = %d" + " AND day BETWEEN %d AND %d",
					"usage", plan.quota, day0Start, plan0End);
			Cursor c_calc = database.rawQuery(calcQuery, null);
			try {
				assert c_calc.getCount() == 1;
				c_calc.moveToFirst();
				rxCount = c_calc.getLong(0);
				txCount = c_calc.getLong(1);
				rxRoamingCount = c_calc.getLong(2);
				txRoamingCount = c_calc.getLong(3);
			} finally {
				c_calc.close();
			}
			// && binds tighter than ||, and ?: is applied last, so this reads as "no local rx in a
			// local plan, or no roaming rx in a roaming plan".
			rxPlanProrationMode = !planIsRoaming && rxCount == 0 || planIsRoaming && rxRoamingCount == 0
				? ProrationMode.EVEN : txPlanProrationMode;
			if (!planIsRoaming && txCount == 0 || planIsRoaming && txRoamingCount == 0) {
				txPlanProrationMode = ProrationMode.EVEN;
			}
		} else {
			rxPlanProrationMode = txPlanProrationMode;
		}
	} else {
		day0Start = 0;
		day0End = 0;
		day1Start = 0;
		plan0End = 0;
		rxDaily = 0;
		txDaily = 0;
		rx0 = 0;
		tx0 = 0;
		txPlanProrationMode = ProrationMode.EVEN;
		rxPlanProrationMode = txPlanProrationMode;
		planIsRoaming = false;
	}

	// Running totals depend on this order: within a SIM, rows must come oldest first, and a change
	// of imsi resets all totals.
	final String query = String.format("SELECT * FROM %s WHERE imsi <> %d ORDER BY imsi, day",
		"usage", 0L);
	Cursor cursor = database.rawQuery(query, null);
	long currentImsi = 0;
	TimeZone localTimeZone = null;
	// start of the current week, month, local plan and roaming plan of the running totals
	Calendar usageWeekStart0 = null;
	Calendar usageMonthStart0 = null;
	Calendar localPlanStart0 = null;
	Calendar roamingPlanStart0 = null;
	Calendar nowCalendar = null;
	long now = 0; // current time in millis
	long todayKey = 0;
	ResetPeriod localPlanPeriodType = ResetPeriod.MONTH;
	int localPlanPeriodValue = 0;
	Calendar localPlanStart = null;
	ResetPeriod roamingPlanPeriodType = ResetPeriod.MONTH;
	int roamingPlanPeriodValue = 0;
	Calendar roamingPlanStart = null;
	RawUsage newUsage = null; // running totals
	long timezoneOffsetMs = 0; // timestamp diff if a measurement offset has to be applied
	final List<RecalcRow> recalcList = new ArrayList<>();
	try {
		while (cursor.moveToNext()) {
			final RawUsage usage = readUsage(cursor);
			final long day = cursor.getLong(1);

			// At every imsi change, initialize time zone, today's key, plan settings and running totals
			if (usage.imsi != currentImsi) { 
				currentImsi = usage.imsi;
				// The offset applies only to the current SIM; for example, an offset of 3 gives
				// 10,800,000 ms subtracted from each day key.
				timezoneOffsetMs = measurementOffset == 0 || currentImsi != SimCardHelper.getCurrentImsi(context) ? 0 : measurementOffset * 3600000L;
				localTimeZone = settings.getLocalTimeZoneFor(currentImsi);
				nowCalendar = Calendar.getInstance(localTimeZone);
				now = nowCalendar.getTimeInMillis();
				todayKey = AppUtils.getStartOfDay(nowCalendar).getTimeInMillis();
				localPlanPeriodType = settings.getQuotaPeriodTypeFor(currentImsi);
				localPlanPeriodValue = settings.getQuotaPeriodValueFor(currentImsi);
				localPlanStart = settings.getQuotaCurrentStartTimeFor(currentImsi);
				roamingPlanPeriodType = settings.getRoamingPlanPeriodTypeFor(currentImsi);
				roamingPlanPeriodValue = settings.getRoamingPlanPeriodValueFor(currentImsi);
				roamingPlanStart = settings.getRoamingPlanCurrentStartTimeFor(currentImsi);
				newUsage = new RawUsage(currentImsi);
				// The first row of each SIM is compared with epochCalendar, so it opens a new
				// week, month and plan whenever its period starts fall after that value.
				usageMonthStart0 = AppUtils.epochCalendar;
				usageWeekStart0 = usageMonthStart0;
				roamingPlanStart0 = usageMonthStart0;
				localPlanStart0 = usageMonthStart0;
			}
			
			final long usageStartTime = day - timezoneOffsetMs;

			// get rid of usage rows with invalid dates
			final boolean isToday = usageStartTime == todayKey;
			final Calendar usageStartLocalTz = AppUtils.getCalendarFromMillis(usageStartTime, localTimeZone);
			String invalidDateCause = null; 
			// Discarded rows are never rewritten: the table is cleared before the recalculated
			// rows are inserted, so rows dated before referenceCalendar or after now are lost.
			if (usageStartLocalTz.before(AppUtils.referenceCalendar)) {
				invalidDateCause = "too old";
			} else if (usageStartLocalTz.after(nowCalendar)) {
				invalidDateCause = "in the future";
			}
			if (invalidDateCause != null) {
				Log.w(LOG_TAG, String.format(
					"doRepairDatabase: discarded entry with invalid - %s - date (%s)", invalidDateCause,
					AppUtils.formatLongDate(usageStartLocalTz)));
				continue; // skip to next usage
			}
			
			final Calendar usageWeekStart = AppUtils.getStartOfWeek(usageStartLocalTz);
			final Calendar usageMonthStart = AppUtils.getFirstDayOfMonth(usageStartLocalTz);
			// Start of local plan for current usage row
			final Calendar usageLocalPlanStart = AppUtils.getStartOfPlan(usageStartLocalTz,
				localPlanPeriodType, localPlanPeriodValue, localPlanStart);
			// Start of roaming plan for current usage row
			final Calendar usageRoamingPlanStart = AppUtils.getStartOfPlan(
				usageStartLocalTz, roamingPlanPeriodType, roamingPlanPeriodValue, roamingPlanStart);

			long currRxLocal = usage.rxDay;
			long currTxLocal = usage.txDay;
			long currRxRoam = usage.rxRoamingDay;
			long currTxRoam = usage.txRoamingDay;

			// Both ends are inclusive: a row whose day key equals plan0End is still counted as a
			// plan day.
			final boolean isUsageInPlan = plan != null
				&& plan.quota == currentImsi
				&& usageStartTime >= day0Start 
				&& usageStartTime <= plan0End;
			if (isUsageInPlan) {
				// download
				if (rxPlanProrationMode == ProrationMode.PRO_RATA) {
					if (planIsRoaming) {
						// In pro rata mode each day gets its share of the summed usage times the
						// quota. A day with 200 out of 1,000 summed, under a quota of 3,000,
						// becomes 600.
						currRxRoam = Math.round((double)currRxRoam / rxRoamingCount * plan.rxQuota);
					} else {
						currRxLocal = Math.round(plan.rxQuota * ((double)currRxLocal / rxCount));
					}
				} else if (usageStartTime < day1Start) { // 1st day
					if (planIsRoaming) {
						currRxRoam = rx0;
					} else {
						currRxLocal = rx0;
					}
				} else if (usageStartTime >= day0End) { // last day
					if (planIsRoaming) {
						currRxRoam = rx1;
					} else {
						currRxLocal = rx1;
					}
				} else if (planIsRoaming) {
					currRxRoam = rxDaily;
				} else {
					currRxLocal = rxDaily;
				}
				// upload
				if (txPlanProrationMode == ProrationMode.PRO_RATA) {
					if (planIsRoaming) {
						currTxRoam = Math.round((double)currTxRoam / txRoamingCount * plan.txQuota);
					} else {
						currTxLocal = Math.round(plan.txQuota * ((double)currTxLocal / txCount));
					}
				} else if (usageStartTime < day1Start) { // 1st day
					if (planIsRoaming) {
						currTxRoam = tx0;
					} else {
						currTxLocal = tx0;
					}
				} else if (usageStartTime >= day0End) { // last day
					if (planIsRoaming) {
						currTxRoam = tx1;
					} else {
						currTxLocal = tx1;
					}
				} else if (planIsRoaming) {
					currTxRoam = txDaily;
				} else {
					currTxLocal = txDaily;
				}
				if (planIsRoaming) {
					usage.rxRoamingDay = currRxRoam;
					usage.txRoamingDay = currTxRoam;
				} else {
					usage.rxDay = currRxLocal;
					usage.txDay = currTxLocal;
				}
				usage.txPlanBase = 0;
				int typeCode;
				// Today's type code comes from the live network state. Past days get 0 when all
				// four daily values are 0 or less, otherwise 1.
				if (isToday) {
					typeCode = NetworkMonitor.getMobileTypeCode(context, settings.isCountWimaxAsMobile());
				} else if (currRxLocal <= 0 && currTxLocal <= 0 && currRxRoam <= 0 && currTxRoam <= 0) {
					typeCode = 0;
				} else {
					typeCode = 1;
				}
				usage.txTypeCode = typeCode;
				if (planIsRoaming) {
					history.addDay(usageStartTime, currRxRoam, currTxRoam, NetworkType.ROAMING);
				} else {
					history.addDay(usageStartTime, currRxLocal, currTxLocal, NetworkType.LOCAL);
				}
			} // else no billed value to inject -> use row values

			// new week
			if (usageWeekStart.after(usageWeekStart0)) {
				newUsage.rxRoamingTypeCode = 0;
				newUsage.rxRoamingDayBase = 0;
				newUsage.rxRoamingPlanBase = 0;
				newUsage.txRoamingWeek = 0;
				newUsage.txWeek = 0;
				newUsage.rxRoamingWeek = 0;
				newUsage.rxWeek = 0; 
				usageWeekStart0 = usageWeekStart;
			} // else continue with previous usage
			newUsage.rxRoamingTypeCode += usage.txTypeCode;
			newUsage.rxRoamingPlanBase += usage.txPlanBase;
			newUsage.rxRoamingDayBase += usage.txDayBase; 
			newUsage.rxWeek += currRxLocal;
			newUsage.txWeek += currTxLocal;
			newUsage.rxRoamingWeek += currRxRoam;
			newUsage.txRoamingWeek += currTxRoam; 
			
			// new month
			if (usageMonthStart.after(usageMonthStart0)) {
				newUsage.txRoamingTypeCode = 0;
				newUsage.txRoamingDayBase = 0;
				newUsage.txRoamingPlanBase = 0;
				newUsage.txRoamingMonth = 0;
				newUsage.txMonth = 0;
				newUsage.rxRoamingMonth = 0;
				newUsage.rxMonth = 0;
				usageMonthStart0 = usageMonthStart;
			} // else continue with previous usage
			newUsage.txRoamingTypeCode += usage.txTypeCode;
			newUsage.txRoamingPlanBase += usage.txPlanBase;
			newUsage.txRoamingDayBase += usage.txDayBase;
			newUsage.rxMonth += currRxLocal;
			newUsage.txMonth += currTxLocal;
			newUsage.rxRoamingMonth += currRxRoam;
			newUsage.txRoamingMonth += currTxRoam; 
			
			// new local plan, not in the future
			if (usageLocalPlanStart.after(localPlanStart0)
				&& !usageLocalPlanStart.after(nowCalendar)) {
				newUsage.rxTypeCode = 0;
				newUsage.rxPlanBase = 0;
				newUsage.txQuota = 0;
				newUsage.rxQuota = 0;
				localPlanStart0 = usageLocalPlanStart;
			} // else keep using local plan totals

			// new roaming plan, not in the future
			if (usageRoamingPlanStart.after(roamingPlanStart0)
				&& !usageRoamingPlanStart.after(nowCalendar)) {
				newUsage.rxDayBase = 0;
				newUsage.txRoamingPlan = 0;
				newUsage.rxRoamingPlan = 0;
				roamingPlanStart0 = usageRoamingPlanStart;
			} // else keep using roaming plan totals
			newUsage.rxTypeCode += usage.txTypeCode;
			newUsage.rxPlanBase += usage.txPlanBase;
			newUsage.rxDayBase += usage.txDayBase;
			// This has the same effect as +=.
			newUsage.rxQuota = currRxLocal + newUsage.rxQuota;
			newUsage.txQuota += currTxLocal;
			newUsage.rxRoamingPlan += currRxRoam;
			newUsage.txRoamingPlan += currTxRoam; 

			// Apply our running values onto the copy of current usage row
			usage.rxWeek = newUsage.rxWeek;
			usage.txWeek = newUsage.txWeek;
			usage.rxMonth = newUsage.rxMonth;
			usage.txMonth = newUsage.txMonth;
			usage.rxQuota = newUsage.rxQuota;
			usage.txQuota = newUsage.txQuota;
			usage.rxRoamingWeek = newUsage.rxRoamingWeek;
			usage.txRoamingWeek = newUsage.txRoamingWeek;
			usage.rxRoamingMonth = newUsage.rxRoamingMonth;
			usage.txRoamingMonth = newUsage.txRoamingMonth;
			usage.rxRoamingPlan = newUsage.rxRoamingPlan;
			usage.txRoamingPlan = newUsage.txRoamingPlan;
			usage.rxRoamingTypeCode = newUsage.rxRoamingTypeCode;
			usage.txRoamingTypeCode = newUsage.txRoamingTypeCode;
			usage.rxTypeCode = newUsage.rxTypeCode;
			usage.rxRoamingPlanBase = newUsage.rxRoamingPlanBase;
			usage.txRoamingPlanBase = newUsage.txRoamingPlanBase;
			usage.rxPlanBase = newUsage.rxPlanBase;
			usage.rxRoamingDayBase = newUsage.rxRoamingDayBase;
			usage.txRoamingDayBase = newUsage.txRoamingDayBase;
			usage.rxDayBase = newUsage.rxDayBase;

			// Compute current-day-specific counting start dates
			if (isToday) { // today's usage
				// With no usage in the current plan, counting restarts at now.
				if (newUsage.rxQuota == 0 && newUsage.txQuota == 0) { // new period
					usage.startCountingDateMs = now; 
				} else { // we have usage for current plan
					final long newStartCountingDateMs = usageLocalPlanStart.getTimeInMillis();
					if (usage.startCountingDateMs < newStartCountingDateMs 
						|| usage.startCountingDateMs > now
						|| !planIsRoaming && plan0End >= usage.startCountingDateMs) {
						usage.startCountingDateMs = newStartCountingDateMs;
					}
				}
				if (newUsage.rxRoamingPlan == 0 && newUsage.txRoamingPlan == 0) { // new roaming period
					usage.roamingStartCountingDateMs = now; 
				} else { // we have usage for current roaming plan
					final long newRoamingStartCountingDateMs = usageRoamingPlanStart.getTimeInMillis();
					if (usage.roamingStartCountingDateMs < newRoamingStartCountingDateMs 
						|| usage.roamingStartCountingDateMs > now
						|| planIsRoaming && plan0End >= usage.roamingStartCountingDateMs) {
						usage.roamingStartCountingDateMs = newRoamingStartCountingDateMs;
					}
				}
				fillLastCounters(usage);
				usage.lastUpdatedMs = now;
				usage.wimaxStartCountingDateMs = now;	
			} 
			// Rows are collected in memory first so the read cursor is closed before the table is
			// cleared and rewritten.
			recalcList.add(new RecalcRow(this, usageStartLocalTz, usageWeekStart, usageMonthStart, 
				usageLocalPlanStart, usageRoamingPlanStart, usage));		
		} // while cursor
	} finally {
		if (!cursor.isClosed()) {
			cursor.close();
		}
	}
	// Clearing and reinserting share one transaction, so a failure while inserting leaves the
	// previous rows in place.
	database.beginTransaction();
	try {
		clearUsage(); // delete usage from the whole history 
		for (RecalcRow row : recalcList) {
			storeUsageRow(row.date, row.weekStart, row.monthStart, row.planStart, row.roamingPlanStart, row.raw);
		}
		Log.i(LOG_TAG, "doRecalculateHistories: inserted recalculated raw usage rows");
		database.setTransactionSuccessful();
	} finally {
		database.endTransaction();
	}
	return new Result(context.getString(R.string.repairStatus), history);
}

@Override
public final List getAllRaw() {
	StringBuffer b;
    List list = new ArrayList();
	TimeZone localTimeZone = null;
	long currentImsi = 0; // initialized with first row
	Cursor c = database.rawQuery(String.format(
		"SELECT * FROM %s WHERE imsi <> %d",
		"usage", 0L), null);
	try {
		while (c.moveToNext()) {
			final long imsi = c.getLong(0);
			if (imsi != currentImsi) {
				localTimeZone = settings.getLocalTimeZoneFor(imsi);
				currentImsi = imsi;
			}
			b = new StringBuffer();
			appendUsageCsv(c, b, localTimeZone);
			// Columns 21 to 28 are written as ISO durations, which loadRaw parses back with
			// parseIsoDuration.
			b.append(',').append(AppUtils.toIsoDuration(c.getLong(21)));
			b.append(',').append(AppUtils.toIsoDuration(c.getLong(22)));
			b.append(',').append(AppUtils.toIsoDuration(c.getLong(23)));
			b.append(',').append(AppUtils.toIsoDuration(c.getLong(24)));
			b.append(',').append(AppUtils.toIsoDuration(c.getLong(25)));
			b.append(',').append(AppUtils.toIsoDuration(c.getLong(26)));
			b.append(',').append(AppUtils.toIsoDuration(c.getLong(27)));
			b.append(',').append(AppUtils.toIsoDuration(c.getLong(28)));
			for (int i = 29; i < 33; i++) {
				b.append(',').append(c.getLong(i));
			}
			b.append(',').append(AppUtils.formatIsoDate(c.getLong(33), localTimeZone));
			b.append(',').append(c.getLong(34));
			b.append(',').append(c.getLong(35));
			b.append(',').append(AppUtils.formatIsoDate(c.getLong(36), localTimeZone));
			b.append(',').append(AppUtils.formatIsoDate(c.getLong(37), localTimeZone));
			b.append(',').append(c.getLong(38));
			b.append(',').append(c.getLong(39));
			b.append(',').append(AppUtils.formatIsoDate(c.getLong(40), localTimeZone));
			// Column 41 is written with its time of day; the other date columns are written as
			// dates only.
			b.append(',').append(AppUtils.formatIsoDateTime(c.getLong(41), localTimeZone));
			list.add(b.toString());
		} // while rows
	} finally {
		if (!c.isClosed()) {
			c.close();
		}
	}
	return list;
}

/** Appends formatted values from current row in cursor to the provided string buffer
 * 
 * @param cursor The query() result cursor
 * @param b The string buffer to append values to
 * @param currentTz Time zone to use when converting epoch millis to ISO date
 */
public static void appendUsageCsv(Cursor cursor, StringBuffer b, TimeZone currentTz) {
	b.append(cursor.getLong(0));
	b.append(',').append(AppUtils.formatIsoDateTime(cursor.getLong(1), currentTz));
	b.append(',').append(AppUtils.formatIsoDateTime(cursor.getLong(2), currentTz));
	b.append(',').append(AppUtils.formatIsoDateTime(cursor.getLong(3), currentTz));
	b.append(',').append(AppUtils.formatIsoDateTime(cursor.getLong(4), currentTz));
	for (int i = 5; i < 21; i++) {
		b.append(',').append(cursor.getLong(i));
	}
}

@Override
public final Calendar getPeriodStart(long imsi, TimeZone tz) {
	return queryDate(imsi, true, tz);
}

@Override
public final Calendar getNow(TimeZone tz) {
	return queryDate(0, false, tz);
}

private Calendar queryDate(long imsi, boolean min, TimeZone tz) {
	// MIN is used for one SIM, and MAX over all SIMs when imsi is 0. On an empty table the
	// aggregate is NULL.
	String query = String.format("SELECT %s(day) FROM %s", min ? "MIN" : "MAX", "usage");
	if (imsi != 0) {
		query += String.format(" WHERE imsi == %d", imsi);
	}
	Cursor cursor = database.rawQuery(query, null);
	try {
		cursor.moveToNext();
		return AppUtils.getCalendarFromMillis(cursor.getLong(0), tz);
	} finally {
		if (!cursor.isClosed()) {
			cursor.close();
		}
	}
}

@Override
public final UsageTotals[] getSnapshots(boolean includeExact) {
	// When includeExact is set, only positive imsi values are listed; otherwise every distinct
	// imsi is included.
	final String query = String.format(
		"SELECT distinct imsi FROM %s%s ORDER by imsi",
		"usage", 
		includeExact ? " WHERE imsi > 0" : "");
	Cursor cursor = database.rawQuery(query, null);
	// The array is sized from the cursor count before iterating, so each distinct imsi fills
	// exactly one slot.
	UsageTotals[] ustotals = new UsageTotals[cursor.getCount()]; 
	try {
		int i = 0;
		while (cursor.moveToNext()) {
			long imsi = cursor.getLong(0);
			RawUsage usage = getRawAt(imsi, Calendar.getInstance(settings.getLocalTimeZoneFor(imsi)));
			long total = 0;
			// A SIM without a row for today reports a total of 0.
			if (usage != null) {
				total = usage.rxQuota + usage.txQuota;
			}
			ustotals[i++] = new UsageTotals(imsi, total);
		}
	} finally {
		if (!cursor.isClosed()) {
			cursor.close();
		}
	}			 
	return ustotals;
}

/** Moves all usage rows of fromImsi to toImsi, replacing the existing rows of toImsi. */
@Override
public final OperationResult getRawRange(final long fromImsi,	final long toImsi) {
	try {
		// The target rows are deleted first, so moved rows do not collide with existing rows of
		// toImsi. Any error rolls back both steps and returns a failed result.
		database.beginTransaction();
		try {
			database.delete("usage", "imsi=?",
				new String[] { Long.toString(toImsi) });
			database.execSQL(String
				.format("UPDATE %s SET imsi=%s WHERE imsi=%s", "usage", toImsi,
					fromImsi));
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	} catch (Exception e) {
		return new OperationResult(false, String.format(
			"table %s: %s: %s", "usage",
			e.getClass().getSimpleName(), e.getMessage()));
	}
	return OperationResult.SUCCESS;
}

//
// Private methods
//
/**
 * Sets the last mobile and WiMAX counters of the usage to the current values, or to -1 when
 * they are not available.
 * 
 * @param usage
 */
private void fillLastCounters(RawUsage usage) {
	NetworkMonitor monitor = NetworkMonitor.peekInstance();
	// -1 marks counters that could not be read, both here and for WiMAX below.
	long[] mobile = monitor != null ? monitor.readMobileTraffic().counters : null;
	if (mobile != null) { 
		usage.rxLast = mobile[0];
		usage.txLast = mobile[1];
	} else {
		usage.txLast = -1;
		usage.rxLast = -1;
	}
	long[] wimax = NetworkMonitor.readWimaxCounters(context);
	if (wimax != null) {
		usage.rxLastWimax = wimax[0];
		usage.txLastWimax = wimax[1];
	} else {
		usage.txLastWimax = -1;
		usage.rxLastWimax = -1;
	}
}

/**
 * Returns the start of the current local plan for the given IMSI, as computed from the settings.
 * 
 * @param imsi
 * @return The current plan start time for the specified imsi
 */
private Calendar getPlanStart(long imsi) {
	return settings.getQuotaCurrentStartTimeFor(imsi);
}

/**
 * Same as getPlanStart(long) but for roaming
 * 
 * @param imsi
 * @return The current roaming plan start time for the specified imsi
 */
private Calendar getRoamingPlanStart(long imsi) {
	return settings.getRoamingPlanCurrentStartTimeFor(imsi);
}

}
