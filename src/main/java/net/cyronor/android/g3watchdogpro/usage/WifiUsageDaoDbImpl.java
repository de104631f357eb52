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
import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer.FixResult;
import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer.Mode;
import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer.Period;
import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer.UsageHistory;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.util.OperationResult;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Data Access implementation to  load & store wifi usage data.
 */
public class WifiUsageDaoDbImpl implements WifiUsageProvider {

	private static final String TAG = "3gwp.WifiUsageDaoDbImpl";

	// Singleton pattern
	private static WifiUsageDaoDbImpl instance = null;
	/**
	 * Only the first call's context and settings are used; later arguments are ignored.
	 */
	public static synchronized WifiUsageDaoDbImpl getInstance(Context _context, SettingsManager _settings) {
		if (instance == null) {
			instance = new WifiUsageDaoDbImpl(_context, _settings);
		}
		return instance;
	}
	
	/** Delete all wifi usage rows from db. Return the number of deleted rows. */
	private int clearUsage() {
		int rc=0;
		db.beginTransaction();
		try {
			// The "1" clause makes Android report the number of deleted rows; a null clause
			// deletes them all but returns 0.
			rc = db.delete("wifiUsage", "1", null);
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.i(TAG, String.format(
					"clearUsage: All wifi usage entries (%d) deleted from database", rc));
		}
		return rc;
	}
	
	/**
	 * Store the specified usage as the current day's row of its imsi.
	 *
	 * @param in_usage usage to store.
	 */
	@Override
	public final synchronized void save(WifiUsage in_usage) {
		assert in_usage != null;
		
		// Use the plan's time zone so that the start of day/week/month is computed in that zone
		// (a single wifi usage table contains rows for different imsis).
		Calendar currentCal = Calendar.getInstance(settings.getPlanTimeZoneAt(in_usage.imsi));

		// lastUpdatedMs is set to now on the caller's own object before the row is stored.
		in_usage.lastUpdatedMs = currentCal.getTimeInMillis();	
		
		storeUsageRow(currentCal, Util2.getStartOfWeek(currentCal),
				Util2.getStartOfMonth(currentCal), getPlanStart(in_usage.imsi), in_usage);
	}

	/**
	 * Insert or replace a usage row in db.
	 *
	 * @param dateCal the date of the usage entry
	 * @param startOfWeekCal the start of the week containing dateCal
	 * @param startOfMonthCal the start of the month containing dateCal
	 * @param startOfPlanCal the start of the plan containing dateCal
	 * @param usage usage to store.
	 */
	private synchronized void storeUsageRow(Calendar dateCal,
			Calendar startOfWeekCal, Calendar startOfMonthCal,
			Calendar startOfPlanCal, WifiUsage usage) {
		assert usage != null;
		long imsi = usage.imsi;

		// Don't store usage for the no-imsi and not-stored-imsi values
		if (imsi == 0L || imsi == -1L) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "storeUsage: don't store usage for imsi = {NO_IMSI, NOT_STORED_IMSI}");
			}
			return;
		}

		long day = Util2.truncateToDay(dateCal).getTimeInMillis();
		long startOfWeek = startOfWeekCal.getTimeInMillis();
		long startOfMonth = startOfMonthCal.getTimeInMillis();
		long startOfPlan = startOfPlanCal.getTimeInMillis();
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format(
					"storeUsage: [imsi=%s, dateKey=%d], startOfWeek=%d, startOfMonth=%d, startOfPlan=%d",
					imsi, day, startOfWeek, startOfMonth, startOfPlan));
		}

		// The compiled statement is shared and rebound for every row. This method is synchronized
		// so that two callers cannot interleave their binds.
		db.beginTransaction();
		try {
			
			// There are 18 parameters
			insertStatement.bindLong(1, imsi);
			insertStatement.bindLong(2, day);
			insertStatement.bindLong(3, startOfWeek);
			insertStatement.bindLong(4, startOfMonth);
			insertStatement.bindLong(5, startOfPlan);
			insertStatement.bindLong(6, usage.rxPlan);
			insertStatement.bindLong(7, usage.txPlan);
			insertStatement.bindLong(8, usage.rxDay);
			insertStatement.bindLong(9, usage.txDay);
			insertStatement.bindLong(10, usage.rxWeek);
			insertStatement.bindLong(11, usage.txWeek);
			insertStatement.bindLong(12, usage.rxMonth);
			insertStatement.bindLong(13, usage.txMonth);
			insertStatement.bindLong(14, usage.rxLast);
			insertStatement.bindLong(15, usage.txLast);
			insertStatement.bindLong(16, usage.lastUpdatedMs);
			insertStatement.bindLong(17, usage.rxNsDay);
			insertStatement.bindLong(18, usage.txNsDay);
			
			insertStatement.execute();
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, String.format("storeUsage: stored %s", usage));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	@Override
	public final WifiUsage getWifiUsage() {
		return getWifiUsageAt(SimCardHelper2.getImsi(context));
	}
	
	/**
	 * Load today's usage row for the specified imsi.
	 * @return today's usage data, or null if there is none
	 */
	@Override
	public final WifiUsage getWifiUsageAt(long imsi) {
		// "Today" is taken in the plan time zone of that imsi, so the same instant can give
		// different day keys for different imsis.
		return queryUsage(imsi, Calendar.getInstance(settings.getPlanTimeZoneAt(imsi)));
	}

	/**
	 * Load usage data for the specified imsi at the specified day.
	 */
	private synchronized WifiUsage queryUsage(long imsi, Calendar date) {

		long day = Util2.truncateToDay(date).getTimeInMillis();
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format("loadUsage: [imsi=%s, dateKey=%d]", imsi, day));
		}

		Cursor cursor = db.query("wifiUsage", null, "imsi=? AND day=?", new String[] {
			Long.toString(imsi), Long.toString(day)}, null, null, null);

		WifiUsage usage = null;
		try {
			int nbRows = cursor.getCount();
			if (nbRows == 0) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "loadUsage: SELECT returns NO rows => return null");
				}
				return null; // no result yet
			}
			
			// More than one row for one imsi and day throws rather than picking one of them.
			if (nbRows > 1) {
				throw new LoggedException(TAG, "loadUsage: SELECT returns more than one row");
			}
			cursor.moveToFirst();
			usage = readUsage(cursor);

			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, String.format("loadUsage: loaded %s", usage));
			}
		} finally {
			if (!cursor.isClosed()) cursor.close();
		}
		return usage;
	}

	/**
	 * Column order must match the table and the 18 positional values of INSERT_SQL: imsi, day,
	 * week, month, plan start, rxPlan, txPlan, rxDay, txDay, rxWeek, txWeek, rxMonth, txMonth,
	 * rxLast, txLast, lastUpdatedMs, rxNsDay, txNsDay. findLatestUsage and getNames read columns
	 * by these same indexes.
	 */
	private static WifiUsage readUsage(Cursor rs) {
		int n=0;
		long imsi = rs.getLong(n++);
		WifiUsage usage = new WifiUsage(imsi);

		n += 4; // skip day, week, month and plan start fields

		usage.rxPlan = rs.getLong(n++);
		usage.txPlan = rs.getLong(n++);
		usage.rxDay = rs.getLong(n++);
		usage.txDay = rs.getLong(n++);
		usage.rxWeek = rs.getLong(n++);
		usage.txWeek = rs.getLong(n++);
		usage.rxMonth = rs.getLong(n++);
		usage.txMonth = rs.getLong(n++);
		
		usage.rxLast = rs.getLong(n++);
		usage.txLast = rs.getLong(n++);
		
		usage.lastUpdatedMs = rs.getLong(n++);
		
		usage.rxNsDay = rs.getLong(n++);
		usage.txNsDay = rs.getLong(n++);
		
		return usage;
	}

	/**
	 * Replace all wifi usage rows by the specified exported lines, then create
	 * the current day's row of each imsi when missing.
	 */
	@Override
	public final void loadNames(List<String> in_lines) {
		db.beginTransaction();
		try {
			// This runs inside this method's transaction. If any line fails to parse or insert,
			// the outer transaction is never marked successful, and the deletion is rolled back
			// along with the inserts.
			clearUsage();
			// date fields are converted from their exported format to timestamps
			long lastImsi = 0;
			TimeZone timeZone = null;
			for (String sessionS : in_lines) {
				String[] toks = sessionS.split(",");

				long imsi = Long.valueOf(toks[0]);
				// The zone lookup is repeated only when the imsi differs from the previous line's.
				if (imsi != lastImsi) {
					timeZone = settings.getPlanTimeZoneAt(imsi);
					lastImsi = imsi;
				}

				// date
				convertField(toks, 1, timeZone);
				// week
				convertField(toks, 2, timeZone);
				// month
				convertField(toks, 3, timeZone);
				// quota
				convertField(toks, 4, timeZone);
				// last update date
				convertField(toks, 15, timeZone);

				final String[] toks_extend;
				// getNames writes only columns 0 to 15, so lines it exported come back with 16
				// fields and get -1 for both Ns counters.
				if (toks.length < 18) {
					toks_extend = new String[18];
					System.arraycopy(toks, 0, toks_extend, 0, toks.length);

					// Lines without Ns counters: mark them as unknown
					toks_extend[17] = "-1";
					toks_extend[16] = "-1";
				} else {
					toks_extend = toks;
				}

				db.execSQL(INSERT_SQL, toks_extend);
			}
			
			// Create the current day's entry of each imsi
			Cursor cursor = db.rawQuery(String.format("SELECT DISTINCT imsi FROM %s", "wifiUsage"), null);
			try {
				assert cursor.getCount() > 0;
				lastImsi = 0;
				Calendar currentCal = null;
				while (cursor.moveToNext()) {
					long imsi = cursor.getLong(0);
					if (imsi != lastImsi) {
						currentCal = Calendar.getInstance(settings.getPlanTimeZoneAt(imsi));
						lastImsi = imsi;
					}
					WifiUsage usage = findLatestUsage(imsi, currentCal);
					// A null result means today's row already exists. It is reloaded so that its
					// last counters are refreshed from the current wifi counters, and save stamps
					// lastUpdatedMs. When the result is not null, findLatestUsage has already
					// saved a new row.
					if (usage == null) {
						usage = queryUsage(imsi, currentCal);
						assert usage != null;
						fillNetStats(usage);
						save(usage);
					}
				}
			} finally {
				if (!cursor.isClosed()) cursor.close();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public final UsageProvider.Sample getSample(int days) {
		long imsi = SimCardHelper2.getImsi(context);
		Calendar nowCal = Calendar.getInstance(settings.getTimeZoneForUsage(imsi, NetworkType.WIFI));
		long nowMs = Util2.truncateToDay(nowCal).getTimeInMillis();
		Calendar dateCal = (Calendar) nowCal.clone();
		dateCal.add(Calendar.DATE, -days);
		long dateMs = Util2.truncateToDay(dateCal).getTimeInMillis();
		int nbDays = 0;
		long totalBytes = 0;
		// This covers rows from the start of the day `days` days back up to, but not including,
		// today. totalBytes holds the average rx plus the average tx per row; for example,
		// averages of 100 and 50 give 150.
		Cursor cursor = db.rawQuery(String.format("SELECT COUNT(*), AVG(rxDay), AVG(txDay) FROM %s WHERE imsi = %d AND day >= %d AND day < %d",
				"wifiUsage", imsi, dateMs, nowMs), null);
		try {
			cursor.moveToNext();
			nbDays = cursor.getInt(0);
			totalBytes = (long) (cursor.getFloat(1) + cursor.getFloat(2));
		} finally {
			if (!cursor.isClosed()) cursor.close();
		}
		return new UsageProvider.Sample(totalBytes, nbDays);
	}

	private static void convertField(String[] in_tokens, int in_tokIdx, TimeZone tz) {
		// A field that cannot be parsed as a date is kept as read.
		try {
			long millis = Util2.parseIsoDateTimeMillis(in_tokens[in_tokIdx], tz);
			in_tokens[in_tokIdx] = Long.toString(millis);
		} catch (Exception e) {
			// leave the field unchanged
		}
	}
	
	/**
	 * SQLite insert-or-replace statement for usage records. There are 18 parameters.
	 */
	private static final String INSERT_SQL = String.format(
			"INSERT OR REPLACE INTO %s VALUES(%s)", "wifiUsage", Util2.repeatString("?", 18, ","));

	private Context context;
	private SettingsManager settings;
	private SQLiteDatabase db;
	private SQLiteStatement insertStatement;

	/** Build the instance on the application's writable database. */
	private WifiUsageDaoDbImpl(Context _context, SettingsManager _settings) {
		// The application context is kept so that the singleton does not hold on to a
		// shorter-lived context.
		context = _context.getApplicationContext();
		settings = _settings;
		db = DbOpenHelper.getInstance(context).getWritableDatabase();
		insertStatement = db.compileStatement(INSERT_SQL);
	}

	/**
	 * Return null if the latest row of the specified imsi is for the current day.
	 * Otherwise create, save and return a new row for the current day, carrying over
	 * the week, month and plan totals that are still current and the last counters.
	 */
	private WifiUsage findLatestUsage(long imsi, Calendar currentCal) {
		Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE imsi=%s ORDER BY day DESC LIMIT 1", "wifiUsage", imsi), null);
		WifiUsage usage = null;
		try {
			// A new day row is built when there is no row at all, or when the latest row is for an
			// earlier day. Short-circuiting keeps getLong(1) from being read on an empty cursor.
			if (!cursor.moveToFirst() || cursor.getLong(1) != Util2.truncateToDay(currentCal).getTimeInMillis()) {
				usage = new WifiUsage(imsi); 
				// With no prior row there is nothing to carry over, so only the last counters are
				// seeded.
				if (cursor.getCount() <= 0) {
					fillNetStats(usage);
				} else {		
					long lastWeek = cursor.getLong(2);
					long currentWeek =  Util2.getStartOfWeek(currentCal).getTimeInMillis();
					// Totals are carried over only when the latest row's period start equals the
					// current one; otherwise they start at 0. Daily values always start at 0.
					if (lastWeek == currentWeek) {
						usage.rxWeek = cursor.getLong(9);
						usage.txWeek = cursor.getLong(10);
					}
					long lastMonth = cursor.getLong(3);
					long currentMonth = Util2.getStartOfMonth(currentCal).getTimeInMillis();
					if (lastMonth == currentMonth) {
						usage.rxMonth = cursor.getLong(11);
						usage.txMonth = cursor.getLong(12);
					}
					long lastQuota = cursor.getLong(4);
					long currentQuota = getPlanStart(imsi).getTimeInMillis();
					if (lastQuota == currentQuota) {
						usage.rxPlan = cursor.getLong(5);
						usage.txPlan = cursor.getLong(6);
					}	
					usage.rxLast = cursor.getLong(13);
					usage.txLast = cursor.getLong(14);
				}
				save(usage);
			}
		} finally {
			if (!cursor.isClosed()) cursor.close();
		}
		// Null means today's row already existed. getLastWifi passes that null on to its caller.
		return usage;
	}

	@Override
	public final WifiUsage getLastWifi() {
		long imsi = SimCardHelper2.getImsi(context);
		Calendar currentCal = Calendar.getInstance(settings.getPlanTimeZoneAt(imsi));	
		return findLatestUsage(imsi, currentCal);
	}
	
	/**
	 * Recalculate the wifi usage histories. On error, return a result holding the error message.
	 */
	@Override
	public final FixResult getResult(Period period, int hoursAheadForPlanStart) {
		// The service's lock is held for the whole rebuild, so it does not run alongside other
		// code synchronized on that lock. Any exception is turned into a FixResult carrying its
		// message.
		synchronized (NetMonitorService.getMonitorLock()) {
			try {
				return recalculateHistories(period, hoursAheadForPlanStart);
			} catch (Exception e) {
				// Report the error message instead of letting the exception propagate
				String status = context.getString(R.string.dbCantRepair, e.getMessage()); 
				Log.e(TAG, status);
				return new FixResult(status);
			}
		}
	}

	/**
	 * Recalculate wifi usage histories (rx/tx values + start of periods).
	 * 
	 * @param in_period period of new data, used for replacing old ones, used only if networkType equals Wifi; can be null
	 * @param hoursAheadForPlanStart number of hours by which the current imsi's dates are shifted back
	 * @return status of operation, for reporting to user 
	 */
	private FixResult recalculateHistories(Period in_period, int hoursAheadForPlanStart) {

		/*
		 * Rebuild all wifi usage rows: recompute the week, month and plan totals,
		 * reset at the start of each period, optionally replacing the daily
		 * values of the specified period.
		 */

		// Optionally provide replacement values
		if (in_period != null && in_period.type != NetworkType.WIFI) {
			// Period values are not for wifi; ignore them
			in_period = null;
		}
		UsageHistory newUsageHistory = new UsageHistory(in_period != null ? in_period.imsi : 0);
		long periodBeginMs = 0, periodEndMs = 0;
		long dayBeginMs = 0;
		long totalReplacementRxBytes = 0, totalReplacementTxBytes = 0;
		long dayRxValueForFirstMode = 0, dayTxValueForFirstMode = 0;
		long dayRxValueForSecondMode = 0, dayTxValueForSecondMode = 0;
		int rxMode = Mode.FIRST, txMode = Mode.FIRST;
		if (in_period != null) {
			periodBeginMs = Util2.truncateToDay(in_period.start).getTimeInMillis();
			periodEndMs = in_period.end.getTimeInMillis();
			dayBeginMs = Util2.truncateToDay(in_period.end).getTimeInMillis(); // start of the period's last day
			// Bytes per full day when spreading the period's bytes uniformly
			double nbFullDays = (periodEndMs - periodBeginMs) / 8.64E07;
			dayRxValueForFirstMode = Math.round(in_period.rxBytes / nbFullDays);
			dayTxValueForFirstMode = Math.round(in_period.txBytes / nbFullDays);
			// Bytes for the period's last, partial day
			double lastDayFraction = (periodEndMs - dayBeginMs) / 8.64E07;
			dayRxValueForSecondMode = Math.round(dayRxValueForFirstMode * lastDayFraction);
			dayTxValueForSecondMode = Math.round(lastDayFraction * dayTxValueForFirstMode);
			rxMode = txMode = in_period.mode;
			if (in_period.mode == Mode.SECOND) {
				// Total bytes currently stored for the period, used to spread the
				// replacement bytes in proportion to each day's stored bytes.
				Cursor cursor = db.rawQuery(String.format(
						"SELECT SUM(rxDay), SUM(txDay) FROM %s WHERE imsi = %d AND day BETWEEN %d AND %d", 
						"wifiUsage", in_period.imsi, periodBeginMs, periodEndMs), null);
				try {
					assert cursor.getCount() == 1;
					cursor.moveToFirst();
					totalReplacementRxBytes = cursor.getLong(0);
					totalReplacementTxBytes = cursor.getLong(1);
				} finally {
					cursor.close();
				}
				// Nothing to spread in proportion to: spread uniformly instead
				if (totalReplacementRxBytes == 0) rxMode = Mode.FIRST;
				if (totalReplacementTxBytes == 0) txMode = Mode.FIRST;
			}		
		}
		// Ordering by imsi, then day, lets the running totals accumulate in date order and restart
		// when the imsi changes. Rows with imsi 0 are not collected, so the clearUsage below
		// removes them.
		Cursor cursor = db.rawQuery(String.format(
				"SELECT * FROM %s WHERE imsi <> %d ORDER BY imsi, day", "wifiUsage", 0L), null);
		
		int quotaType = 0;
		int quotaValue = 0;
		Calendar quotaStartCal = null;
		TimeZone timeZone = null;
		Calendar dateCalForTZ = null; 
		Calendar usageCal = null;
		// Lowest possible period starts
		Calendar maxWeekCal = Util2.EPOCH_CALENDAR;
		Calendar maxMonthCal = maxWeekCal;
		Calendar maxPlanCal = maxWeekCal;
		long planBeginDateMs = 0;
		long currentImsi = 0;
		WifiUsage newUsage = null; // current WifiUsage entry
		long offset = 0;
		/** Store session information before storing them in history. */
		final class RecalcEntry {		
			
			WifiUsage newUsage;
			Calendar usageCal;
			Calendar maxWeekCal;
			Calendar maxMonthCal;
			Calendar maxPlanCal;
			
			public RecalcEntry(Calendar usageCal, Calendar maxWeekCal, Calendar maxMonthCal, Calendar maxPlanCal, WifiUsage newUsage) {
				this.usageCal = usageCal;
				this.maxWeekCal = maxWeekCal;
				this.maxMonthCal = maxMonthCal;
				this.maxPlanCal = maxPlanCal;
				this.newUsage = newUsage;
			}
		}
		// List of wifi usage entries that will be stored at db commit. 
		List<RecalcEntry> newEntries = new ArrayList<RecalcEntry>();
		try {
			while (cursor.moveToNext()) {
				WifiUsage usage = readUsage(cursor);
				long dateMs = cursor.getLong(1);
				
				// Per-imsi state is reset here. The period starts go back to EPOCH_CALENDAR, so the first
				// row of each imsi always opens new periods.
				if (usage.imsi != currentImsi) {
					currentImsi = usage.imsi;
					// Shift the current imsi's dates back by the specified number of hours
					offset = (hoursAheadForPlanStart != 0 && currentImsi == SimCardHelper2.getImsi(context)) ?
								hoursAheadForPlanStart * 3600000L : 0;
							
					timeZone = settings.getPlanTimeZoneAt(currentImsi);
					dateCalForTZ = Calendar.getInstance(timeZone);
					// This is today's start in the plan's zone. Only the row for this day gets
					// fresh counters and a lastUpdated time below.
					planBeginDateMs = Util2.truncateToDay(dateCalForTZ).getTimeInMillis();
					quotaType = settings.getQuotaPeriodTypeAt(currentImsi);
					quotaValue = settings.getQuotaPeriodValueAt(currentImsi);
					quotaStartCal = settings.getQuotaStartCalendarAt(currentImsi);
					newUsage = new WifiUsage(currentImsi);
					maxPlanCal = Util2.EPOCH_CALENDAR;
					maxMonthCal = maxPlanCal;
					maxWeekCal = maxPlanCal;
					
				}
				// The shift is applied before any comparison or bucketing. storeUsageRow later
				// truncates to the start of the day, so with 2 hours (7,200,000 ms) a row dated
				// 00:00 moves to the previous day.
				dateMs = dateMs - offset;
				boolean isPlanBeginDate = (dateMs == planBeginDateMs);
				usageCal = Util2.getCalendarAt(dateMs, timeZone);
				String invalidDateMsg = null;
				// Rows dated before CUTOFF_CALENDAR or after now (after the shift) are not collected,
				// so the clearUsage below removes them.
				if (usageCal.before(Util2.CUTOFF_CALENDAR)) invalidDateMsg = "too old";
				else if (usageCal.after(dateCalForTZ)) invalidDateMsg = "in the future";
				if (invalidDateMsg != null) {
					Log.w(TAG, String.format("doRepairDatabase: discarded entry with invalid - %s - date (%s)",
							invalidDateMsg, Util2.formatMediumDate(usageCal)));
					continue;
				}

				Calendar maxPlanLowerCal = Util2.getStartOfWeek(usageCal);
				Calendar maxMonthLowerCal = Util2.getStartOfMonth(usageCal);
				Calendar maxPlanUserCal = Util2.getPlanStart(usageCal, quotaType, quotaValue, quotaStartCal);
				
				// Replace bytes if entry is concerned
				long rxBytes = usage.rxDay;
				long txBytes = usage.txDay;
				// Both bounds are inclusive and are compared against the shifted date.
				boolean isUpdated = (in_period != null && in_period.imsi == currentImsi && dateMs >= periodBeginMs && dateMs <= periodEndMs);
				if (isUpdated) {
					if (rxMode == Mode.SECOND) {
						// The replacement is spread in proportion to the stored bytes. A day
						// holding 300 of 1200 stored bytes gets a quarter of the replacement, e.g.
						// 600 of 2400. The divisor is never 0 here, because a zero total switches
						// the mode to FIRST above.
						rxBytes = Math.round(rxBytes / (double)totalReplacementRxBytes * in_period.rxBytes);
					} else {
						rxBytes = (dateMs >= dayBeginMs) ? dayRxValueForSecondMode : dayRxValueForFirstMode;
					}
					if (txMode == Mode.SECOND) {
						txBytes = Math.round(txBytes / (double)totalReplacementTxBytes * in_period.txBytes);
					} else {
						txBytes = (dateMs >= dayBeginMs) ? dayTxValueForSecondMode : dayTxValueForFirstMode;
					}
					
					usage.rxDay = rxBytes;
					usage.txDay = txBytes;
					// The returned history holds only the replaced days.
					newUsageHistory.addEntry(dateMs, rxBytes, txBytes, NetworkType.WIFI);
				}
				
				// Update quota/week/month total, resetting it at the start of a new period
				if (maxPlanUserCal.after(maxPlanCal)) {
					newUsage.txPlan = 0;
					newUsage.rxPlan = 0;
					maxPlanCal = maxPlanUserCal;
				}
				newUsage.txPlan += txBytes;
				newUsage.rxPlan += rxBytes;
				
				if (maxPlanLowerCal.after(maxWeekCal)) {
					newUsage.txWeek = 0;
					newUsage.rxWeek = 0;
					maxWeekCal = maxPlanLowerCal;
				}
				newUsage.txWeek += txBytes;
				newUsage.rxWeek += rxBytes;

				if (maxMonthLowerCal.after(maxMonthCal)) {
					newUsage.txMonth = 0;
					newUsage.rxMonth = 0;
					maxMonthCal = maxMonthLowerCal;
				}
				newUsage.txMonth += txBytes;
				newUsage.rxMonth += rxBytes;
				
				// Usage is updated here 
				usage.txPlan = newUsage.txPlan;
				usage.rxPlan = newUsage.rxPlan;

				usage.txWeek = newUsage.txWeek;
				usage.rxWeek = newUsage.rxWeek;

				usage.txMonth = newUsage.txMonth;
				usage.rxMonth = newUsage.rxMonth;
				
				if (isPlanBeginDate) {
					// Only the current day's entry holds the latest counters
					fillNetStats(usage);
					usage.lastUpdatedMs = dateCalForTZ.getTimeInMillis();
				}

				newEntries.add(new RecalcEntry(usageCal, maxPlanLowerCal, maxMonthLowerCal, maxPlanUserCal, usage));
			}
		} finally {
			if (!cursor.isClosed()) cursor.close();
		}
		
		// Delete previous wifi usage values
		db.beginTransaction();
		try {
			clearUsage();
			for (RecalcEntry session : newEntries) {
				storeUsageRow(session.usageCal, session.maxWeekCal, session.maxMonthCal, session.maxPlanCal, session.newUsage);
			}
			Log.i(TAG, "doRecalculateHistories: inserted recalculated wifi usage rows");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		String status = context.getString(R.string.repairStatus);
		return new FixResult(status, newUsageHistory);
	}

	@Override
	public final List<String> getNames() {
		Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE imsi <> %d", "wifiUsage", 0L), null);
		long currentImsi = 0;
		TimeZone  timeZone = null;
		List<String> lines = new ArrayList<String>();
		try {
			while (cursor.moveToNext()) {
				long imsi = cursor.getLong(0);
				if (imsi != currentImsi) {
					timeZone = settings.getPlanTimeZoneAt(imsi);
					currentImsi =  imsi;
				}
				StringBuffer buff = new StringBuffer();
				buff.append(cursor.getLong(0));
				// date / week / month fields are converted from timestamps to dates
				// in the plan's time zone for export. 
				buff.append(',').append(Util2.formatIsoDate(cursor.getLong(1), timeZone));
				buff.append(',').append(Util2.formatIsoDate(cursor.getLong(2), timeZone));
				buff.append(',').append(Util2.formatIsoDate(cursor.getLong(3), timeZone));
				// plan start
				buff.append(',').append(Util2.formatIsoDateTime(cursor.getLong(4), timeZone));

				// Columns 5 to 14 are written as plain numbers. The Ns counters (16, 17) are not
				// exported.
				for (int i = 5; i < 15; i++) {
					buff.append(',').append(cursor.getLong(i));
				}
				// Convert last update date
				buff.append(',').append(Util2.formatIsoDateTime(cursor.getLong(15),timeZone));

				lines.add(buff.toString());
			}
		} finally {
			if (!cursor.isClosed()) cursor.close();
		}
		return lines;
	}
		
	@Override
	public final Calendar calendarAt(long imsi, TimeZone timeZone) {
        Cursor cursor = db.rawQuery(String.format("SELECT MIN(day) FROM %s WHERE imsi == %d", "wifiUsage", imsi), null);
        try {
            cursor.moveToNext();
            long dateMs = cursor.getLong(0);
            return Util2.getCalendarAt(dateMs, timeZone);
        } finally {
            if (!cursor.isClosed()) cursor.close();
        }
	}
	
	@Override
	public final OperationResult getRange(long start, long end) {
		// Move the rows of imsi start to imsi end, replacing the rows of imsi end.
		try {
			db.beginTransaction();
			try {
				// Deleting first leaves only start's rows to be renamed. If start equals end, that
				// imsi ends up with no rows. Any error rolls back both statements and is returned
				// as a failed result.
				db.delete("wifiUsage", "imsi=?", new String[]{Long.toString(end)});
				db.execSQL(String.format("UPDATE %s SET imsi=%s WHERE imsi=%s", "wifiUsage", end, start));
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			return new OperationResult(false, String.format("table %s: %s: %s",
					"wifiUsage", e.getClass().getSimpleName(), e.getMessage()));
		}
		return OperationResult.SUCCESS;
	}
	
	/**
	 * Fill usage entry with the current wifi counters.
	 */
	private void fillNetStats(WifiUsage usage) {
		long[] counters = NetworkMonitor2.getWifiCounters(context);
		if (counters != null) {
			usage.rxLast = counters[0];
			usage.txLast = counters[1];
		} else {
			// When the counters cannot be read, both last values become 0.
			usage.txLast = 0;
			usage.rxLast = 0;
		}
	}
	
	private Calendar getPlanStart(long imsi) {
		return settings.getQuotaStartCalendarAt(imsi);
	}
}
