/*
 * Keeps per-SIM, per-day raw traffic counters in the SQLite table "usage". Each row is keyed by
 * IMSI and day start and holds 46 columns. A single instance owns one writable database and a
 * precompiled INSERT OR REPLACE statement. storeUsageRow binds columns in table order and
 * readUsage reads them back by position, so the two must keep the same layout. loadOrCreateUsage
 * starts each new day's row and carries over week, month and plan totals whose period has not
 * changed. getNames and loadNames export and import rows as comma-separated text, and
 * recalculateHistories rebuilds every running total from the per-day values.
 */
package net.cyronor.android.g3watchdogpro.usage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer.FixResult;
import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer.Mode;
import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer.Period;
import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer.UsageHistory;
import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.util.OperationResult;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Has only a private constructor, so getInstance is the only way to create it. The SettingsManager
 * passed on the first call is kept for the instance's lifetime.
 */
public class RawUsageDaoImpl implements RawUsageProvider {
	private static final String TAG = "3gwp.RawUsageDaoDbImpl";
	/**
	 * Set once by getInstance and never cleared, so requireInstance succeeds after the first
	 * getInstance call.
	 */
	private static RawUsageDaoImpl instance = null;

	private Context context;
    private SettingsManager settings;

	private SQLiteDatabase database;
	private SQLiteStatement insertStatement;

	/**
	 * Has one placeholder per column of the usage table. storeUsageRow binds exactly 46 values, so
	 * adding a column means changing both this count and that binding order.
	 */
	private static final String INSERT_SQL = String.format("INSERT OR REPLACE INTO %s VALUES(%s)", 
		"usage", Util2.repeatString("?", 46, ","));

	/**
	 * Keeps the application context rather than the given one, so the long-lived singleton holds
	 * no reference to a shorter-lived context.
	 */
	private RawUsageDaoImpl(Context context, SettingsManager settings) {
        this.context = context.getApplicationContext();
        this.settings = settings;
		this.database = DbOpenHelper.getInstance(this.context).getWritableDatabase();
		this.insertStatement = database.compileStatement(INSERT_SQL);
	}

    /**
     * @param settings cannot be null
     * @return single instance. Can throw runtime exception if the database can't be opened. 
     */
    public static synchronized RawUsageDaoImpl getInstance(Context context, SettingsManager settings) {
        // On later calls both arguments are ignored and the existing instance is returned.
        if (instance == null) {
            instance = new RawUsageDaoImpl(context, settings);
        }
        return instance;
    }

    /**
     * Call this method when a valid instance is mandatory. If it returns, you are guaranteed to get the same single
     * instance, not <code>null</code>.
     * 
     * @return current instance; can't be <code>null</code>, otherwise throws a LoggedException.  
     */
    public static synchronized RawUsageDaoImpl requireInstance() {
        if (instance == null) {
        	throw new LoggedException(TAG, "Can't get RawUsageDaoDatabaseImpl singleton: not created yet.");
        }
        return instance;
	}

	/**
	 * The where clause "1" matches every row, so the whole table is emptied and the number of
	 * deleted rows is returned. When called inside another open transaction, the deletion commits
	 * or rolls back with that outer transaction.
	 */
	private int clearUsage() {
		int delCount = 0;
		database.beginTransaction();
		try {
			delCount = database.delete("usage", "1", null);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.i(TAG, String.format("clearUsage: all raw usage entries (%d) deleted from database", delCount));
		return delCount;
	}

	@Override
	public final synchronized void save(RawUsage usage) {
		assert usage != null;

		Calendar today = Calendar.getInstance(settings.getPlanTimeZone());
        usage.lastUpdatedMs = today.getTimeInMillis();
		storeUsageRow(today, Util2.getStartOfWeek(today), Util2.getStartOfMonth(today), getLocalPlanStart(usage.imsi), 
			getRoamingPlanStart(usage.imsi), usage);
	}

	/**
	 * Rows for IMSI 0 or -1 are never written; the log names these NO_IMSI and NOT_STORED_IMSI.
	 * The period starts come from the caller, so the same method serves both live saves and the
	 * rebuilt rows of recalculateHistories.
	 */
	private synchronized void storeUsageRow(Calendar day, Calendar weekStartDay, Calendar monthStartDay, 
		Calendar localPlanStartDay, Calendar roamingPlanStartDay, RawUsage u) {

		assert u != null;
		long imsi = u.imsi;
		if (imsi != 0 && imsi != -1) {
			// The day key is the day's start in milliseconds, so every save made during the same
			// day replaces the same row.
			long dateKey = Util2.truncateToDay(day).getTimeInMillis();
            long startOfWeek = weekStartDay.getTimeInMillis();
            long startOfMonth = monthStartDay.getTimeInMillis();
			long startOfLocalPlan = localPlanStartDay.getTimeInMillis();
			long startOfRoamingPlan = roamingPlanStartDay.getTimeInMillis();
			if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format(
				"storeUsage: [imsi=%s, dateKey=%d], startOfWeek=%d, startOfMonth=%d, startOfLocalPlan=%d, startOfRoamingPlan=%d ", 
				imsi, dateKey, startOfWeek, startOfMonth, startOfLocalPlan, startOfRoamingPlan));

			// Callers such as loadNames, isInPeriod and recalculateHistories already hold a
			// transaction, so this one nests inside theirs and only commits with them.
			database.beginTransaction();
			try {
				// Bind indexes are 1-based, and the pre-increment makes the first bind use index
				// 1. Bind n fills column n-1, the position readUsage uses.
				int i = 0;
				insertStatement.bindLong(++i, imsi);
				insertStatement.bindLong(++i, dateKey);
				insertStatement.bindLong(++i, startOfWeek);
				insertStatement.bindLong(++i, startOfMonth);
				insertStatement.bindLong(++i, startOfLocalPlan);
				insertStatement.bindLong(++i, u.rxPlan);
				insertStatement.bindLong(++i, u.txPlan);
				insertStatement.bindLong(++i, u.rxDay);
				insertStatement.bindLong(++i, u.txDay);
				insertStatement.bindLong(++i, u.rxWeek);
				insertStatement.bindLong(++i, u.txWeek);
				insertStatement.bindLong(++i, u.rxMonth);
				insertStatement.bindLong(++i, u.txMonth);
				insertStatement.bindLong(++i, u.rxRoamingPlan);
				insertStatement.bindLong(++i, u.txRoamingPlan);
				insertStatement.bindLong(++i, u.rxRoamingDay);
				insertStatement.bindLong(++i, u.txRoamingDay);
				insertStatement.bindLong(++i, u.rxRoamingWeek);
				insertStatement.bindLong(++i, u.txRoamingWeek);
				insertStatement.bindLong(++i, u.rxRoamingMonth);
				insertStatement.bindLong(++i, u.txRoamingMonth);
				insertStatement.bindLong(++i, u.rxLastPlanStart);
				insertStatement.bindLong(++i, u.txLastPlanStart);
				insertStatement.bindLong(++i, u.rxLastDayStart);
				insertStatement.bindLong(++i, u.txLastDayStart);
				insertStatement.bindLong(++i, u.rxLastWeekStart);
				insertStatement.bindLong(++i, u.txLastWeekStart);
				insertStatement.bindLong(++i, u.rxLastMonthStart);
				insertStatement.bindLong(++i, u.txLastMonthStart);
				insertStatement.bindLong(++i, u.rxWraps);
				insertStatement.bindLong(++i, u.txWraps);
				insertStatement.bindLong(++i, u.rxWrapsWimax);
				insertStatement.bindLong(++i, u.txWrapsWimax);
				insertStatement.bindLong(++i, u.startCountingDateMs);
				insertStatement.bindLong(++i, u.rxLast);
				insertStatement.bindLong(++i, u.txLast);
				insertStatement.bindLong(++i, u.startCountingDateWimaxMs);
                insertStatement.bindLong(++i, u.lastUpdatedMs);
                insertStatement.bindLong(++i, u.rxLastWimax);
                insertStatement.bindLong(++i, u.txLastWimax);
                insertStatement.bindLong(++i, u.roamingStartCountingDateMs);
                // Bound as the 42nd value, that is column 41, because that is its place in the
                // table. The other period starts sit in columns 2 to 4.
                insertStatement.bindLong(++i, startOfRoamingPlan);
                insertStatement.bindLong(++i, u.rxNsDay);
                insertStatement.bindLong(++i, u.txNsDay);
                insertStatement.bindLong(++i, u.rxNsDayWimax);
                insertStatement.bindLong(++i, u.txNsDayWimax);
                
                insertStatement.execute();
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("storeUsage: stored %s", u));

				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} else {
			if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "storeUsage: don't store usage for imsi = {NO_IMSI, NOT_STORED_IMSI}");
		}
	}

    @Override
    public final RawUsage getRawUsage() {
        // Returns the current SIM's row for today in the plan time zone, or null if none exists
        // yet.
        return loadUsage(Calendar.getInstance(settings.getPlanTimeZone()));
    }
    
	/**
	 * @return raw usage entry for the current SIM card at date <code>d</code>, or <code>null</code> if not found 
	 */
	private synchronized RawUsage loadUsage(Calendar d) {
		return getRawUsageAt(SimCardHelper2.getImsi(context), d);
	}

    @Override
    public final synchronized RawUsage getRawUsageAt(long imsi, Calendar d) {
		long dateKey = Util2.truncateToDay(d).getTimeInMillis();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("loadUsage: [imsi=%s, dateKey=%d]", imsi, dateKey));

		Cursor c = database.query("usage", null, "imsi=? AND day=?", 
			new String[] { Long.toString(imsi), Long.toString(dateKey) }, null, null, null);
		try {
			int count = c.getCount();
			if (count == 0) {
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "loadUsage: SELECT returns NO rows => return null");
				return null;
			} else if (count > 1) {
				throw new LoggedException(TAG, "loadUsage: SELECT returns more than one row");
			} else {
				c.moveToFirst();
				RawUsage u = readUsage(c);
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("loadUsage: loaded %s", u));
				return u;
			}
		} finally {
			if (!c.isClosed()) c.close();
		}
	}

	/**
	 * Maps columns by position, mirroring storeUsageRow. Column 0 goes to the constructor. Columns
	 * 1 to 4 (day, week, month, plan) and 41 (roaming plan start) are not copied, because
	 * storeUsageRow takes them as separate arguments. Columns 29 to 32 are read as int.
	 */
	private static RawUsage readUsage(Cursor c) {
		RawUsage u = new RawUsage(c.getLong(0));
		u.rxPlan = c.getLong(5);
		u.txPlan = c.getLong(6);
		u.rxDay = c.getLong(7);
		u.txDay = c.getLong(8);
		u.rxWeek = c.getLong(9);
		u.txWeek = c.getLong(10);
		u.rxMonth = c.getLong(11);
		u.txMonth = c.getLong(12);
		u.rxRoamingPlan = c.getLong(13);
		u.txRoamingPlan = c.getLong(14);
		u.rxRoamingDay = c.getLong(15);
		u.txRoamingDay = c.getLong(16);
		u.rxRoamingWeek = c.getLong(17);
		u.txRoamingWeek = c.getLong(18);
		u.rxRoamingMonth = c.getLong(19);
		u.txRoamingMonth = c.getLong(20);
		u.rxLastPlanStart = c.getLong(21);
		u.txLastPlanStart = c.getLong(22);
		u.rxLastDayStart = c.getLong(23);
		u.txLastDayStart = c.getLong(24);
		u.rxLastWeekStart = c.getLong(25);
		u.txLastWeekStart = c.getLong(26);
		u.rxLastMonthStart = c.getLong(27);
		u.txLastMonthStart = c.getLong(28);
		u.rxWraps = c.getInt(29);
		u.txWraps = c.getInt(30);
		u.rxWrapsWimax = c.getInt(31);
		u.txWrapsWimax = c.getInt(32);
		u.startCountingDateMs = c.getLong(33);
		u.rxLast = c.getLong(34);
		u.txLast = c.getLong(35);
		u.startCountingDateWimaxMs = c.getLong(36);
		u.lastUpdatedMs = c.getLong(37);
		u.rxLastWimax = c.getLong(38);
		u.txLastWimax = c.getLong(39);
		u.roamingStartCountingDateMs = c.getLong(40);
		u.rxNsDay = c.getLong(42);
		u.txNsDay = c.getLong(43);
		u.rxNsDayWimax = c.getLong(44);
		u.txNsDayWimax = c.getLong(45);
		return u;
	}

	@Override
	public final synchronized void loadNames(List<String> allNames) {
		Calendar cal = null;
		// Important: we do the whole import in a single transaction, so that other threads have to wait for the import to
		// complete before accessing the table, to avoid loading unfinished usage and recording it.
		database.beginTransaction();
		try {
			// A failure anywhere below, such as Long.valueOf on a non-numeric IMSI, ends the outer
			// transaction without success. That rolls back this deletion together with the partial
			// import.
			clearUsage(); // all data deleted at once
			long currentImsi = 0;
			TimeZone timezone = null;
			for (String s : allNames) {
				String[] fields = s.split(",");
				long imsi = Long.valueOf(fields[0]);
				if (imsi != currentImsi) {
					currentImsi = imsi;
					timezone = settings.getPlanTimeZoneAt(imsi);
				}
				// day, week, month and plan columns have ISO dates
				convertTimestamps(fields, timezone);
				// duration counters have ISO DURATIONS
				convertDate(fields, 21);
				// Fields 21 to 28 are the columns getNames writes with formatDurationIso.
				convertDate(fields, 22);
				convertDate(fields, 23);
				convertDate(fields, 24);
				convertDate(fields, 25);
				convertDate(fields, 26);
				convertDate(fields, 27);
				convertDate(fields, 28);
				// date counters have ISO DATETIMES
				convertTimestamp(fields, 33, timezone);
				convertTimestamp(fields, 36, timezone);
				convertTimestamp(fields, 37, timezone);
				convertTimestamp(fields, 40, timezone);
                // Field 41 is the roaming plan start, the last field getNames writes.
                convertTimestamp(fields, 41, timezone);
                String[] newFields = fields;
				// getNames writes 42 fields, columns 0 to 41, so an exported row is padded here to
				// 46 with "-1" in columns 42 to 45. An array of more than 46 fields is passed
				// through unchanged and gets as many placeholders.
				if (fields.length < 46) { // historic data has four less columns
                    newFields = new String[46];
                    System.arraycopy(fields, 0, newFields, 0, fields.length);
                    newFields[45] = "-1";
                    newFields[44] = "-1";
                    newFields[43] = "-1";
                    newFields[42] = "-1";
				}
				database.execSQL(String.format("INSERT OR REPLACE INTO %s VALUES(%s)", "usage", 
					Util2.repeatString("?", newFields.length, ",")), newFields);
			}

			// Then for all IMSI, create the row for the current day, or refresh its counters if it already exists.
			// --------------------------------------------------------------
			currentImsi = 0;
			// This second pass runs inside the same transaction, so other threads never see the
			// imported rows without today's row.
			Cursor cursor = database.rawQuery(String.format("SELECT DISTINCT imsi FROM %s", "usage"), null);
			try {
				assert cursor.getCount() > 0;
				int imsiIndex = cursor.getColumnIndexOrThrow("imsi");
				while (cursor.moveToNext()) {
					long imsi = cursor.getLong(imsiIndex);
					if (imsi != currentImsi) {
						cal = Calendar.getInstance(settings.getPlanTimeZoneAt(imsi));
						currentImsi = imsi;
					}
					// loadOrCreateUsage returns null only when the latest row for this IMSI is
					// already dated today. In that case the row is read back, given live network
					// counters and saved again.
					if (loadOrCreateUsage(imsi, cal) == null) { // a row for today already exists: refresh its counters
						RawUsage u = getRawUsageAt(imsi, cal);
						assert u != null;
						fillNetworkCounters(u);
                        // While mobile data is connected, any of the four wrap counters still at 0
                        // is raised to 1. Non-zero counters are left as they are.
                        if (NetworkMonitor2.isMobileConnected(context, settings.isCountWimaxAsMobile())) {
                            if (u.txWraps == 0) u.txWraps = 1;
                            if (u.rxWrapsWimax == 0) u.rxWrapsWimax = 1;
                            if (u.txWrapsWimax == 0) u.txWrapsWimax = 1;
                            if (u.rxWraps == 0) u.rxWraps = 1;
                        }
						save(u);
					}
				}
			} finally {
				if (!cursor.isClosed()) cursor.close();
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
    /**
     * Converts fields 1 to 4 (day, week, month and plan start) from ISO text to milliseconds in
     * the given zone. Each field that fails to parse keeps its text.
     */
    public static void convertTimestamps(String[] fields, TimeZone zone) {
        convertTimestamp(fields, 1, zone);
        convertTimestamp(fields, 2, zone);
        convertTimestamp(fields, 3, zone);
        convertTimestamp(fields, 4, zone);
	}

	/**
	 * Any exception, including a parse error or an index past the end of the array, is swallowed
	 * and leaves the field unchanged.
	 */
	public static void convertTimestamp(String[] fields, int columnIndex, TimeZone zone) {
        try {
            fields[columnIndex] = Long.toString(Util2.parseIsoDateTimeMillis(fields[columnIndex], zone));
        } catch (Exception e) {
            // invalid value: kept as is
        }
	}

    /**
     * Same contract as convertTimestamp, but parses an ISO duration into a number.
     */
    private static void convertDate(String[] fields, int columnIndex) {
		try {
			fields[columnIndex] = Long.toString(Util2.parseDurationIso(fields[columnIndex]));
		} catch (Exception e) {
			// invalid value: kept as is
		}
	}

	/**
	 * Creates and saves the raw usage entry for today if no entry exists yet for today, carrying over the week,
	 * month and plan totals of the previous entry while they are still current.
	 * 
	 * @return the created entry, or <code>null</code> if an entry already exists for today.
	 */
	private RawUsage loadOrCreateUsage(long imsi, Calendar today) {
		RawUsage usage = null;
		// Reads only the latest row for this SIM; its stored period starts decide what carries
		// over into the new row.
		String query = String.format("SELECT * FROM %s WHERE imsi=%s ORDER BY day DESC LIMIT 1", "usage", imsi);
		Cursor c = database.rawQuery(query, null);
		try {
            boolean storeUsageRow = false;
			if (c.moveToFirst()) { 
				long dayMs = c.getLong(c.getColumnIndexOrThrow("day"));
                // last stored day is not today: start a new day
				if (dayMs != Util2.truncateToDay(today).getTimeInMillis()) { 
					// another day: init raw usage based on previous one
					usage = new RawUsage(imsi);
					// The table's tWeek, tRoamingWeek and cxWeek columns are held in RawUsage's
					// rxLastDayStart, rxLastMonthStart and rxWrapsWimax. recalculateHistories
					// resets the same three fields on a new week.
					Calendar startOfWeek = Util2.getStartOfWeek(today);
					// Carry-over needs the stored week start to equal today's week start to the
					// millisecond. Example: a row from earlier in the same week has the same
					// start, so its totals continue. A week start that differs in any way leaves
					// the new row's week fields at their RawUsage defaults.
					if (c.getLong(c.getColumnIndexOrThrow("week")) == startOfWeek.getTimeInMillis()) {
						// not a new week: keep week values
						usage.rxWeek = c.getLong(c.getColumnIndexOrThrow("rxWeek"));
						usage.txWeek = c.getLong(c.getColumnIndexOrThrow("txWeek"));
						usage.rxLastDayStart = c.getLong(c.getColumnIndexOrThrow("tWeek"));
						usage.rxRoamingWeek = c.getLong(c.getColumnIndexOrThrow("rxRoamingWeek"));
						usage.txRoamingWeek = c.getLong(c.getColumnIndexOrThrow("txRoamingWeek"));
						usage.rxLastMonthStart = c.getLong(c.getColumnIndexOrThrow("tRoamingWeek"));
                        usage.rxWrapsWimax = c.getInt(c.getColumnIndexOrThrow("cxWeek"));
					}
					Calendar startOfMonth = Util2.getStartOfMonth(today);
					if (c.getLong(c.getColumnIndexOrThrow("month")) == startOfMonth.getTimeInMillis()) {
						// not a new month: keep month values
						usage.rxMonth = c.getLong(c.getColumnIndexOrThrow("rxMonth"));
						usage.txMonth = c.getLong(c.getColumnIndexOrThrow("txMonth"));
						// tMonth, tRoamingMonth and cxMonth live in txLastDayStart,
						// txLastMonthStart and txWrapsWimax, which recalculateHistories resets on
						// a new month.
						usage.txLastDayStart = c.getLong(c.getColumnIndexOrThrow("tMonth"));
						usage.rxRoamingMonth = c.getLong(c.getColumnIndexOrThrow("rxRoamingMonth"));
						usage.txRoamingMonth = c.getLong(c.getColumnIndexOrThrow("txRoamingMonth"));
						usage.txLastMonthStart = c.getLong(c.getColumnIndexOrThrow("tRoamingMonth"));
						usage.txWrapsWimax = c.getInt(c.getColumnIndexOrThrow("cxMonth"));
					}
					long planMs = c.getLong(c.getColumnIndexOrThrow("plan"));
					// Runs before getLocalPlanStart and getRoamingPlanStart are read below, so
					// both comparisons see the settings as they stand after this call.
					NetMonitorService.computePlanPeriods(imsi, settings);
					if (planMs == getLocalPlanStart(imsi).getTimeInMillis()) {
						usage.startCountingDateMs = c.getLong(c.getColumnIndexOrThrow("startCountingDate"));
						usage.rxPlan = c.getLong(c.getColumnIndexOrThrow("rxQuota"));
						usage.txPlan = c.getLong(c.getColumnIndexOrThrow("txQuota"));
						// tQuota and cxQuota live in rxLastPlanStart and rxWraps; tRoamingPlan, a
						// few lines below, lives in rxLastWeekStart.
						usage.rxLastPlanStart = c.getLong(c.getColumnIndexOrThrow("tQuota"));
						usage.rxWraps = c.getInt(c.getColumnIndexOrThrow("cxQuota"));
					}
					planMs = c.getLong(c.getColumnIndexOrThrow("roamingPlan"));
					if (planMs == getRoamingPlanStart(imsi).getTimeInMillis()) {
						usage.roamingStartCountingDateMs = c.getLong(c.getColumnIndexOrThrow("roamingStartCountingDate"));
						usage.rxRoamingPlan = c.getLong(c.getColumnIndexOrThrow("rxRoamingPlan"));
						usage.txRoamingPlan = c.getLong(c.getColumnIndexOrThrow("txRoamingPlan"));
						usage.rxLastWeekStart = c.getLong(c.getColumnIndexOrThrow("tRoamingPlan"));
					}
					// rxLast and txLast are copied from the previous row whether or not any period
					// changed. Unlike the no-row branch, live network counters are not read here.
					usage.rxLast = c.getLong(c.getColumnIndexOrThrow("rxLast"));
					usage.txLast = c.getLong(c.getColumnIndexOrThrow("txLast"));
                    storeUsageRow = true;
				}
			} else {
                // no row at all for this SIM card
                usage = new RawUsage(imsi);
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("No row found in DB for the current day, and NO previous day, startCountingDateMs=%d", 
					usage.startCountingDateMs));
                storeUsageRow = true;
                fillNetworkCounters(usage);
			}
		    // When the latest row is already today, nothing is written and null is returned.
		    if (storeUsageRow) {
				save(usage);
			}
		} finally {
			if (!c.isClosed()) c.close();
		}
		return usage;
	}
	
	@Override
	public final RawUsage getLastRaw() {
		long imsi = SimCardHelper2.getImsi(context);
		Calendar today = Calendar.getInstance(settings.getPlanTimeZoneAt(imsi));
		return loadOrCreateUsage(imsi, today);
	}

	/**
	 * Adds the given day usage to the plan totals of the entry stored at <code>date</code>.
	 * 
	 * @return <code>false</code> if no entry exists at that date
	 */
	@Override
	public final synchronized boolean isInPeriod(Usage.NetworkType networkType, RawUsage usageToInsert, Calendar date, 
		Calendar localPlanPeriodStart, Calendar roamingPlanPeriodStart) {
		
		boolean success = false;
		database.beginTransaction();
		try {
			RawUsage u = loadUsage(date);
			if (u != null) {
				if (networkType == Usage.NetworkType.LOCAL) {
					u.rxPlan += usageToInsert.rxDay;
					u.txPlan += usageToInsert.txDay;
					u.rxWraps += usageToInsert.txWraps;
					u.rxLastPlanStart += usageToInsert.txLastPlanStart;
				} else {
					u.rxRoamingPlan += usageToInsert.rxRoamingDay;
					u.txRoamingPlan += usageToInsert.txRoamingDay;
					u.rxLastWeekStart += usageToInsert.txLastWeekStart;
				}
				storeUsageRow(date, Util2.getStartOfWeek(date), Util2.getStartOfMonth(date), 
					localPlanPeriodStart, roamingPlanPeriodStart, u);
				database.setTransactionSuccessful();
				success = true;
			}
		} finally {
			database.endTransaction();
		}
		return success;
	}

	/**
	 * @return the repair result, or a result holding the error message if the repair failed
	 */
	@Override
	public final FixResult getResult(Period period, int hourOffset) {
		// Holds NetMonitorService's monitor lock for the whole rebuild, so code that writes usage
		// under that lock waits until it finishes. Any exception is turned into a FixResult
		// carrying the dbCantRepair message.
		synchronized (NetMonitorService.getMonitorLock()) {
			FixResult result;
			try {
				result = recalculateHistories(period, hourOffset);
			} catch (Exception e) {
				String msg = context.getString(R.string.dbCantRepair, e.getMessage());
				Log.e(TAG, msg);
				result = new FixResult(msg);
			}
			return result;
		}
	}

	/**
	 * Recomputes the week, month and plan totals of all stored rows, optionally spreading the traffic given by
	 * <code>fix</code> over its period.
	 */
	private FixResult recalculateHistories(Period fix, int hourOffset) {
		if (fix != null) {
			// A fix whose type is neither LOCAL nor ROAMING is dropped, and the rebuild runs
			// without any correction.
			if (!(fix.type == Usage.NetworkType.LOCAL || fix.type == Usage.NetworkType.ROAMING)) fix = null;
		}
		// fix.imsi is compared with row IMSI values below.
		UsageHistory histories = new UsageHistory(fix != null ? fix.imsi : 0);
		long lastDayRx = 0;
		long lastDayTx = 0;
        long sumRxDay = 0, sumTxDay = 0, sumRxRoamingDay = 0, sumTxRoamingDay = 0;
		long firstDayRx = 0;
		long firstDayTx = 0;
		long perDayRx = 0;
		long perDayTx = 0;
		long fixPeriodEnd = 0;
		long fixPeriodFirstDay = 0;
        long fixPeriodLastDay = 0;
        long endOfFirstDay = 0;
		boolean fixPeriodIsRoaming = false;
		// mode used for tx traffic
		int fixPeriodMode = Mode.FIRST;
		// mode used for rx traffic
		int effectivelyUpdatedMode = Mode.FIRST;

		if (fix != null) {
			long fixPeriodStart = fix.start.getTimeInMillis();
			fixPeriodFirstDay = Util2.truncateToDay(fix.start).getTimeInMillis();
			fixPeriodEnd = fix.end.getTimeInMillis();
            fixPeriodLastDay = Util2.truncateToDay(fix.end).getTimeInMillis();
			fixPeriodIsRoaming = fix.type == Usage.NetworkType.ROAMING;
			// 8.64E07 is the number of milliseconds in a day. Example: a period from 10:00 on day
			// 1 to 10:00 on day 3 lasts 2.0 days, so an rxBytes of 1000 gives a perDayRx of 500.
			double fixPeriodDays = (fixPeriodEnd - fixPeriodStart) / 8.64E07; 
			perDayRx = Math.round(fix.rxBytes / fixPeriodDays); 
			perDayTx = Math.round(fix.txBytes / fixPeriodDays);
            // With the example above, the first day covers 14 hours, about 0.583 days, so
            // firstDayRx is round(500 * 0.583) = 292. The last day covers 10 hours, giving 208,
            // and the middle day gets 500, for a total of 1000.
            endOfFirstDay = fixPeriodFirstDay + 86400000L;
            double daysInFirstDay = (Math.min(endOfFirstDay, fixPeriodEnd) - fixPeriodStart) / 8.64E07;
			firstDayRx = Math.round(perDayRx * daysInFirstDay);
			firstDayTx = Math.round(daysInFirstDay * perDayTx);
            // A period that ends inside its first day leaves lastDayRx and lastDayTx at 0.
            // Example: 10:00 to 16:00 gives fixPeriodDays 0.25, so perDayRx is 4 * rxBytes and
            // firstDayRx comes back to rxBytes.
            if (fixPeriodEnd > endOfFirstDay) {
                double daysInLastDay = (fixPeriodEnd - fixPeriodLastDay) / 8.64E07;
                lastDayRx = Math.round(perDayRx * daysInLastDay);
                lastDayTx = Math.round(daysInLastDay * perDayTx);
            }
			// Only Mode.SECOND needs the sums below. Any other mode spreads the traffic by time,
			// using the per-day figures above.
			fixPeriodMode = fix.mode;
			// The sums cover the rows of the IMSI held in fix.imsi whose day key lies
			// between the period's first day and its end.
			if (fix.mode == Mode.SECOND) {
				// traffic can't be spread in proportion to the recorded one if nothing was recorded: use the first mode then
				Cursor fixSumCursor = database.rawQuery(String.format(
                    "SELECT SUM(rxDay), SUM(txDay), SUM(rxRoamingDay), SUM(txRoamingDay) FROM %s WHERE imsi = %d AND day BETWEEN %d AND %d",
                    "usage", fix.imsi, fixPeriodFirstDay, fixPeriodEnd), null);
                try {
                    assert fixSumCursor.getCount() == 1;
                    fixSumCursor.moveToFirst();
                    // The rx and tx sums are checked separately below, so one direction can fall
                    // back to the first mode while the other stays proportional. Example: sumRxDay
                    // 0 and sumTxDay 5000 spread rx evenly and tx in proportion.
                    sumRxDay = fixSumCursor.getLong(0);
                    sumTxDay = fixSumCursor.getLong(1);
                    sumRxRoamingDay = fixSumCursor.getLong(2);
                    sumTxRoamingDay = fixSumCursor.getLong(3);
                } finally {
                    fixSumCursor.close();
                }
                effectivelyUpdatedMode = !fixPeriodIsRoaming && sumRxDay == 0 || fixPeriodIsRoaming && sumRxRoamingDay == 0
                    ? Mode.FIRST : fixPeriodMode;
                if (!fixPeriodIsRoaming && sumTxDay == 0 || fixPeriodIsRoaming && sumTxRoamingDay == 0) {
                    fixPeriodMode = Mode.FIRST;
                }
            } else {
                effectivelyUpdatedMode = fixPeriodMode;
            }
		}

		// Rows must come in IMSI then day order: the totals reset when the IMSI changes or a later
		// period start appears, and are summed in between.
		Cursor c = database.rawQuery(String.format("SELECT * FROM %s WHERE imsi <> %d ORDER BY imsi, day", "usage", 0L), null);
		long imsi = 0;
		TimeZone timezone = null;
		Calendar latestCurrentWeek = null;
        Calendar latestCurrentMonth = null;
		Calendar latestCurrentPlan = null;
		Calendar latestCurrentRoamingPlan = null;
		Calendar now = null;
		long today = 0;
		long todayMs = 0;
		int quotaType = SettingsManager.defaultQuotaPeriodType;
		int quotaValue = 0;
		Calendar quotaStart = null;
		int rquotaType = SettingsManager.defaultQuotaPeriodType;
		int rquotaValue = 0;
		Calendar rquotaStart = null;
        RawUsage u = null;
        long hourOffsetMs = 0;
		
		// Keeps each recomputed row with the calendars it will be stored under, so nothing is
		// written until the read cursor is closed and every row is computed.
		class RecalcRow {
			Calendar cal;
			Calendar currentWeek;
			Calendar currentMonth;
			Calendar currentPlan;
			Calendar currentRoamingPlan;
			RawUsage u;
			private RecalcRow(Calendar cal, Calendar currentWeek, Calendar currentMonth,
					Calendar currentPlan, Calendar currentRoamingPlan, RawUsage u) {
				this.cal = cal;
				this.currentWeek = currentWeek;
				this.currentMonth = currentMonth;
				this.currentPlan = currentPlan;
				this.currentRoamingPlan = currentRoamingPlan;
				this.u = u;
			}
		}
		List<RecalcRow> recalcRows = new ArrayList<RecalcRow>();

		try {
			while (c.moveToNext()) {
				RawUsage orig = readUsage(c);
				long dateMs = c.getLong(1);

	            // Reads the plan settings only on each SIM's first row. hourOffset applies only to
	            // the current SIM. Example: an offset of 2 gives 7,200,000 ms, which is subtracted
	            // from each of its day keys.
	            if (orig.imsi != imsi) { // first row of a SIM card: read its plan settings
					imsi = orig.imsi;
	                hourOffsetMs = (hourOffset != 0 && imsi == SimCardHelper2.getImsi(context) 
						? hourOffset * 3600000L
						: 0L);
	                timezone = settings.getPlanTimeZoneAt(imsi);
	                now = Calendar.getInstance(timezone);
					today = now.getTimeInMillis();
	                todayMs = Util2.truncateToDay(now).getTimeInMillis();
                    quotaType = settings.getQuotaPeriodTypeAt(imsi);
					quotaValue = settings.getQuotaPeriodValueAt(imsi);
					quotaStart = settings.getQuotaStartCalendarAt(imsi);
					rquotaType = settings.getRoamingPlanPeriodTypeAt(imsi);
					rquotaValue = settings.getRoamingPlanPeriodValueAt(imsi);
					rquotaStart = settings.getRoamingStartCalendarAt(imsi);
					
	                u = new RawUsage(imsi);
	                // Every latest-period marker starts at EPOCH_CALENDAR, so a SIM's first row
	                // resets all totals whenever its period starts lie after that calendar.
	                latestCurrentMonth = Util2.EPOCH_CALENDAR;
	                latestCurrentWeek = latestCurrentMonth;
	                latestCurrentRoamingPlan = latestCurrentMonth;
	                latestCurrentPlan = latestCurrentMonth;
	            }
				dateMs -= hourOffsetMs;
                boolean isToday = (dateMs == todayMs);
                
		        Calendar cal = Util2.getCalendarAt(dateMs, timezone);
				String invalidCalReason = null;
				// A skipped row is not added to recalcRows, so it is gone once the table is
				// cleared and rewritten.
				if (cal.before(Util2.CUTOFF_CALENDAR)) {
					invalidCalReason = "too old";
				} else if (cal.after(now)) {
					invalidCalReason = "in the future";
				}
				if (invalidCalReason != null) {
					Log.w(TAG, String.format("doRepairDatabase: discarded entry with invalid - %s - date (%s)", invalidCalReason, 
						Util2.formatMediumDate(cal)));
					continue;
				}

				Calendar currentWeek = Util2.getStartOfWeek(cal);
				Calendar currentMonth = Util2.getStartOfMonth(cal);
				Calendar currentPlan = Util2.getPlanStart(cal, quotaType, quotaValue, quotaStart);
				Calendar currentRoamingPlan = Util2.getPlanStart(cal, rquotaType, rquotaValue, rquotaStart);

				long periodRx = orig.rxDay;
				long periodTx = orig.txDay;
				long roamingPeriodRx = orig.rxRoamingDay;
				long roamingPeriodTx = orig.txRoamingDay;

				// fix traffic in period
				if (fix != null && fix.imsi == imsi && dateMs >= fixPeriodFirstDay && dateMs <= fixPeriodEnd) {
					// Example: sumRxDay 4000, a row rxDay of 1000 and fix.rxBytes of 6000 give
					// this row round(6000 * 0.25) = 1500.
					if (effectivelyUpdatedMode == Mode.SECOND) {
						// spread the given amount in proportion to the recorded traffic
						if (fixPeriodIsRoaming) {
							roamingPeriodRx = Math.round((double)roamingPeriodRx / sumRxRoamingDay * fix.rxBytes);
						} else {
							periodRx = Math.round(fix.rxBytes * ((double)periodRx / sumRxDay));
						}
					} else if (dateMs < endOfFirstDay) {
						if (fixPeriodIsRoaming) {
							roamingPeriodRx = firstDayRx; 
						} else {
							periodRx = firstDayRx;
						}
					} else if (dateMs >= fixPeriodLastDay) {
						if (fixPeriodIsRoaming) {
							roamingPeriodRx = lastDayRx; 
						} else {
							periodRx = lastDayRx;
						}
					} else {
						if (fixPeriodIsRoaming) {
							roamingPeriodRx = perDayRx; 
						} else {
							periodRx = perDayRx;
						}
					}

					if (fixPeriodMode == Mode.SECOND) {
						if (fixPeriodIsRoaming) {
							roamingPeriodTx = Math.round((double)roamingPeriodTx / sumTxRoamingDay * fix.txBytes);
						} else {
							periodTx = Math.round(fix.txBytes * ((double)periodTx / sumTxDay));
						}
					} else if (dateMs < endOfFirstDay) {
						if (fixPeriodIsRoaming) {
							roamingPeriodTx = firstDayTx; 
						} else {
							periodTx = firstDayTx;
						}
					} else if (dateMs >= fixPeriodLastDay) {
						if (fixPeriodIsRoaming) {
							roamingPeriodTx = lastDayTx; 
						} else {
							periodTx = lastDayTx;
						}
					} else {
						if (fixPeriodIsRoaming) {
							roamingPeriodTx = perDayTx; 
						} else {
							periodTx = perDayTx;
						}
					}

					if (fixPeriodIsRoaming) {
						orig.rxRoamingDay = roamingPeriodRx;
						orig.txRoamingDay = roamingPeriodTx;
					} else {
						orig.rxDay = periodRx;
						orig.txDay = periodTx;
					}
					// Clears this row's txLastPlanStart before it is summed into the week, month
					// and plan fields below.
					orig.txLastPlanStart = 0;
					
					// Gives the row's txWraps for summing into the week, month and plan cx fields.
					// Today's row takes the live mobile state code. Other days get 1 if any of the
					// four values after correction is positive, else 0.
					orig.txWraps = isToday ? NetworkMonitor2.mobileStateCode(context, settings.isCountWimaxAsMobile())
						: periodRx <= 0 && periodTx <= 0 && roamingPeriodRx <= 0 && roamingPeriodTx <= 0 ? 0 : 1;
					if (fixPeriodIsRoaming) {
						// Records the corrected day values for the returned FixResult.
						histories.addEntry(dateMs, roamingPeriodRx, roamingPeriodTx, Usage.NetworkType.ROAMING);
					} else {
						histories.addEntry(dateMs, periodRx, periodTx, Usage.NetworkType.LOCAL);
					}
				}

				// new week: reset week totals
				if (currentWeek.after(latestCurrentWeek)) {
					u.rxWrapsWimax = 0;
					u.rxLastMonthStart = 0;
					u.rxLastDayStart = 0;
					u.txRoamingWeek = 0;
					u.txWeek = 0;
					u.rxRoamingWeek = 0;
					u.rxWeek = 0;
					latestCurrentWeek = currentWeek;
				}
				u.rxWrapsWimax += orig.txWraps;
                u.rxLastDayStart += orig.txLastPlanStart;
                u.rxLastMonthStart += orig.txLastWeekStart;
				u.rxWeek += periodRx;
				u.txWeek += periodTx;
				u.rxRoamingWeek += roamingPeriodRx;
				u.txRoamingWeek += roamingPeriodTx;

				// new month: reset month totals
				if (currentMonth.after(latestCurrentMonth)) {
					u.txWrapsWimax = 0;
					u.txLastMonthStart = 0;
					u.txLastDayStart = 0;
					u.txRoamingMonth = 0;
					u.txMonth = 0;
					u.rxRoamingMonth = 0;
					u.rxMonth = 0;
					latestCurrentMonth = currentMonth;
				}
				u.txWrapsWimax += orig.txWraps;
                u.txLastDayStart += orig.txLastPlanStart;
                u.txLastMonthStart += orig.txLastWeekStart;
				u.rxMonth += periodRx;
				u.txMonth += periodTx;
				u.rxRoamingMonth += roamingPeriodRx;
				u.txRoamingMonth += roamingPeriodTx;

				// new plan period already started: reset plan totals
				if (currentPlan.after(latestCurrentPlan) && !currentPlan.after(now)) {
					u.rxWraps = 0;
					u.rxLastPlanStart = 0;
					u.txPlan = 0;
					u.rxPlan = 0;
					latestCurrentPlan = currentPlan;
				}
				if (currentRoamingPlan.after(latestCurrentRoamingPlan) && !currentRoamingPlan.after(now)) {
					u.rxLastWeekStart = 0;
					u.txRoamingPlan = 0;
					u.rxRoamingPlan = 0;
					latestCurrentRoamingPlan = currentRoamingPlan;
				}
				u.rxWraps += orig.txWraps;
                u.rxLastPlanStart += orig.txLastPlanStart;
                u.rxLastWeekStart += orig.txLastWeekStart;
				u.rxPlan = periodRx + u.rxPlan;
				u.txPlan += periodTx;
				u.rxRoamingPlan += roamingPeriodRx;
				u.txRoamingPlan += roamingPeriodTx;
			
				// Each stored row then holds totals up to and including its own day. Example:
				// Monday 100 and Tuesday 50 in one week store rxWeek 100 and then 150.
				orig.rxWeek = u.rxWeek;
				orig.txWeek = u.txWeek;
				orig.rxMonth = u.rxMonth;
				orig.txMonth = u.txMonth;
				orig.rxPlan = u.rxPlan;
				orig.txPlan = u.txPlan;
				orig.rxRoamingWeek = u.rxRoamingWeek;
				orig.txRoamingWeek = u.txRoamingWeek;
				orig.rxRoamingMonth = u.rxRoamingMonth;
				orig.txRoamingMonth = u.txRoamingMonth;
				orig.rxRoamingPlan = u.rxRoamingPlan;
				orig.txRoamingPlan = u.txRoamingPlan;
				orig.rxWrapsWimax = u.rxWrapsWimax;
				orig.txWrapsWimax = u.txWrapsWimax;
				orig.rxWraps = u.rxWraps;
                orig.rxLastDayStart = u.rxLastDayStart;
                orig.txLastDayStart = u.txLastDayStart;
                orig.rxLastPlanStart = u.rxLastPlanStart;
                orig.rxLastMonthStart = u.rxLastMonthStart;
                orig.txLastMonthStart = u.txLastMonthStart;
                orig.rxLastWeekStart = u.rxLastWeekStart;

				// entry for today: check start counting dates and refresh counters
                if (isToday) {
					// With no plan traffic at all, counting starts now.
					if (u.rxPlan == 0 && u.txPlan == 0) {
						orig.startCountingDateMs = today; // now
					} else {
						// outside the current plan, or within the fixed period: use the plan start
						long planStart = currentPlan.getTimeInMillis();
                        // Otherwise the start moves back to the plan start if it lies outside
                        // [plan start, now], or if a local fix ends at or after it. fixPeriodEnd
                        // is 0 without a fix, so that last test never matches then.
                        if (orig.startCountingDateMs < planStart
                                        || orig.startCountingDateMs > today
                                        || (!fixPeriodIsRoaming && fixPeriodEnd >= orig.startCountingDateMs)) {
							orig.startCountingDateMs = planStart;
						}
					}
					if (u.rxRoamingPlan == 0 && u.txRoamingPlan == 0) {
						orig.roamingStartCountingDateMs = today; // now
					} else {
						long planRoamingStart = currentRoamingPlan.getTimeInMillis();
                        if (orig.roamingStartCountingDateMs < planRoamingStart || orig.roamingStartCountingDateMs > today
                                        || (fixPeriodIsRoaming && fixPeriodEnd >= orig.roamingStartCountingDateMs)) {
                            orig.roamingStartCountingDateMs = planRoamingStart;
                        }
					}
					
					// Only today's row is refreshed from the live mobile and WiMAX counters.
					fillNetworkCounters(orig);
					
                    orig.lastUpdatedMs = today;
					orig.startCountingDateWimaxMs = today;
                }

				recalcRows.add(new RecalcRow(cal, currentWeek, currentMonth, currentPlan, currentRoamingPlan, orig));
			}

		} finally {
			if (!c.isClosed()) c.close();
		}
		// An exception here rolls back both the deletion and the inserts, leaving the old rows.
		// getResult then turns it into an error result.
		database.beginTransaction();
		try {
			// then clear the table and insert all entries
			clearUsage();
			for (RecalcRow row : recalcRows) {
				storeUsageRow(row.cal, row.currentWeek, row.currentMonth, row.currentPlan, row.currentRoamingPlan, row.u);
			}

			Log.i(TAG, "doRecalculateHistories: inserted recalculated raw usage rows");
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return new FixResult(context.getString(R.string.repairStatus), histories);
	}

	@Override
	public final List<String> getNames() {
		long imsi = 0;
		TimeZone timezone = null;
		String query;
		query = String.format("SELECT * FROM %s WHERE imsi <> %d", "usage", 0L);
		Cursor usageCursor = database.rawQuery(query, null);
		List<String> allNames = new ArrayList<String>();
		try {
			while (usageCursor.moveToNext()) {
				long cursorImsi = usageCursor.getLong(0);
				if (cursorImsi != imsi) {
					timezone = settings.getPlanTimeZoneAt(cursorImsi);
					imsi = cursorImsi;
				}
				StringBuffer sb = new StringBuffer();
				appendUsageRow(usageCursor, sb, timezone);
				sb.append(',').append(Util2.formatDurationIso(usageCursor.getLong(21)));
				sb.append(',').append(Util2.formatDurationIso(usageCursor.getLong(22)));
				sb.append(',').append(Util2.formatDurationIso(usageCursor.getLong(23)));
				sb.append(',').append(Util2.formatDurationIso(usageCursor.getLong(24)));
				sb.append(',').append(Util2.formatDurationIso(usageCursor.getLong(25)));
				sb.append(',').append(Util2.formatDurationIso(usageCursor.getLong(26)));
				sb.append(',').append(Util2.formatDurationIso(usageCursor.getLong(27)));
				sb.append(',').append(Util2.formatDurationIso(usageCursor.getLong(28)));
				for (int i = 29; i < 33; ++i) {
					sb.append(',').append(usageCursor.getLong(i));
				}
                sb.append(',').append(Util2.formatIsoDateTime(usageCursor.getLong(33), timezone));
                sb.append(',').append(usageCursor.getLong(34));
                sb.append(',').append(usageCursor.getLong(35));
                sb.append(',').append(Util2.formatIsoDateTime(usageCursor.getLong(36), timezone));
                sb.append(',').append(Util2.formatIsoDateTime(usageCursor.getLong(37), timezone)); // updated date
                sb.append(',').append(usageCursor.getLong(38));
                sb.append(',').append(usageCursor.getLong(39));
                sb.append(',').append(Util2.formatIsoDateTime(usageCursor.getLong(40), timezone)); // roaming start counting date
                sb.append(',').append(Util2.formatIsoDateTime(usageCursor.getLong(41), timezone));
				allNames.add(sb.toString());
			}
		} finally {
			if (!usageCursor.isClosed()) usageCursor.close();
		}
		return allNames;
	}

	/**
	 * Writes column 0 as a number, columns 1 to 3 as ISO dates, column 4 as an ISO datetime and
	 * columns 5 to 20 as numbers. This matches what convertTimestamps parses back.
	 */
	public static void appendUsageRow(Cursor c, StringBuffer sb, TimeZone timezone) {
		sb.append(c.getLong(0));
	    sb.append(',').append(Util2.formatIsoDate(c.getLong(1), timezone));
		sb.append(',').append(Util2.formatIsoDate(c.getLong(2), timezone));
		sb.append(',').append(Util2.formatIsoDate(c.getLong(3), timezone));
		sb.append(',').append(Util2.formatIsoDateTime(c.getLong(4), timezone));
		for (int i = 5; i < 21; ++i) {
			sb.append(',').append(c.getLong(i));
		}
	}

	@Override
	public final Calendar calendarAt(long imsi, TimeZone timeZone) {
	    // Gives the earliest stored day for the IMSI; an IMSI of 0 covers every SIM.
	    return queryDay(imsi, true, timeZone);
	}

	@Override
	public final Calendar currentCalendar(TimeZone timeZone) {
	    // Gives the latest stored day across all SIMs.
	    return queryDay(0, false, timeZone);
	}

	private Calendar queryDay(long imsi, boolean min, TimeZone timeZone) {
	    String sql = String.format("SELECT %s(day) FROM %s", min ? "MIN" : "MAX", "usage");
	    // IMSI 0 adds no filter, so the MIN or MAX runs over the whole table.
	    if (imsi != 0) sql += String.format(" WHERE imsi == %d", imsi);
	    Cursor c = database.rawQuery(sql, null);
	    try {
	        c.moveToNext();
	        return Util2.getCalendarAt(c.getLong(0), timeZone);
	    } finally {
	        if (!c.isClosed()) c.close();
	    }
	}

    @Override
	public final SimCardHelper2.SimCardInfo[] getSimCards(boolean kno) {
		String query = String.format("SELECT distinct imsi FROM %s%s ORDER by imsi", "usage", 
			(kno ? " WHERE imsi > 0" : ""));
		Cursor usageCursor = database.rawQuery(query, null);
		SimCardHelper2.SimCardInfo[] cardsInfo = new SimCardHelper2.SimCardInfo[usageCursor.getCount()];
		try {
			int i = 0;
			while (usageCursor.moveToNext()) {
				long imsi = usageCursor.getLong(0);
				TimeZone timezone = settings.getPlanTimeZoneAt(imsi);
				RawUsage u = getRawUsageAt(imsi, Calendar.getInstance(timezone));
				long counter = u != null ? u.rxPlan + u.txPlan : 0;
				cardsInfo[i++] = new SimCardHelper2.SimCardInfo(imsi, counter);
			}
		} finally {
			if (!usageCursor.isClosed()) usageCursor.close();
		}
		return cardsInfo;
	}

	@Override
	public final OperationResult getRange(long startImsi, long endImsi) {
		try {
			database.beginTransaction();
			try {
				// first erase old rows with end IMSI
				database.delete("usage", "imsi=?", new String[]{ Long.toString(endImsi) });
				database.execSQL(String.format("UPDATE %s SET imsi=%s WHERE imsi=%s", "usage", endImsi, startImsi));
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (Exception e) {
			return new OperationResult(false, String.format("table %s: %s: %s", "usage", e.getClass().getSimpleName(), e.getMessage()));
		}
		return OperationResult.SUCCESS;
	}
	
	/**
	 * In each array, index 0 is received and index 1 is sent. Mobile counters need a
	 * NetworkMonitor2 instance to exist, while WiMAX counters are read directly.
	 */
	private void fillNetworkCounters(RawUsage u) {
		// current mobile and WiMAX counters, or -1 when they can't be read
		NetworkMonitor2 nm = NetworkMonitor2.peekInstance();
		long[] data = null;
        if (nm != null) {
			data = nm.getMobileTraffic().counters;
		}
		if (data != null) {
			u.rxLast = data[0];
			u.txLast = data[1];
		} else {
			u.txLast = -1L;
			u.rxLast = -1L;
		}
        
		data = NetworkMonitor2.getWimaxCounters(context);
		if (data != null) {
			u.rxLastWimax = data[0];
			u.txLastWimax = data[1];
		} else {
			u.txLastWimax = -1L;
			u.rxLastWimax = -1L;
		}
	}

	/**
	 * Returns the configured local plan start for the IMSI from settings.
	 */
	private Calendar getLocalPlanStart(long imsi){
        return settings.getQuotaStartCalendarAt(imsi);
	}
	private Calendar getRoamingPlanStart(long imsi){
        return settings.getRoamingStartCalendarAt(imsi);
	}
}
