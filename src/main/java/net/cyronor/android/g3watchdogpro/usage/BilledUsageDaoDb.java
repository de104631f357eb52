/*
 * Stores per-SIM billed usage in the SQLite table billedUsage. Rows are keyed by imsi and day, and
 * each row carries that day's counters plus running week, month, local-plan and roaming-plan
 * totals, their costs and the period start keys. Live billing goes through billUsage and
 * loadOrCreateUsage, which open today's row by carrying over totals from the latest row whose
 * period keys still match, and through save and insertUsage, which bind all 27 columns on one
 * shared compiled statement. Readers fetch a day's row, day averages, or the totals of the
 * previous plan period. getNames and loadNames export and re-import rows as comma-separated text,
 * getRange moves rows from one imsi to another, and getResult rebuilds every running total from
 * the day counters under the monitor lock.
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
import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer;
import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.util.OperationResult;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * SQLite implementation of the UsageProvider interface,
 * storing billed usage in the billedUsage table.
 * 
 * Singleton, obtained through getInstance().
 */
public class BilledUsageDaoDb implements UsageProvider {
  private static final String sTAG = "3gwp.BilledUsageDaoDb";

  private Context context;
  /**
   * Writable handle from the shared DbOpenHelper; every query and transaction in this class goes
   * through it.
   */
  private SQLiteDatabase database;
  /**
   * Compiled once from insertSql and reused by every insertUsage call; insertUsage is
   * synchronized, so bindings from two threads cannot interleave on this one statement.
   */
  private SQLiteStatement insertStatement;
  private SettingsManager settings;
  
  /**
   * 27 comma-joined placeholders ("?,?,...,?"), one per billedUsage column in table order;
   * insertUsage binds positions 1 to 27, so adding a column means changing both the count here and
   * the bindings there.
   */
  private static final String insertSql =
      String.format("INSERT OR REPLACE INTO %s VALUES(%s)", 
          "billedUsage",
          Util2.repeatString("?", 27, ","));
  
  private static BilledUsageDaoDb instance = null;
  
  /**
   * Only the first call's context and settings are kept; later calls return the existing instance
   * and ignore their arguments. Synchronized so that two concurrent first calls cannot build two
   * instances.
   */
  public synchronized static BilledUsageDaoDb getInstance(Context context,
      SettingsManager settings) {
    
    if (instance == null) {
      instance = new BilledUsageDaoDb(context, settings);
    }
    
    return instance;
  }

  private BilledUsageDaoDb(Context context, SettingsManager settings) {
    // Keeps the application context, which lives as long as the process, rather than the caller's
    // possibly shorter-lived one.
    this.context = context.getApplicationContext();
    this.settings = settings;
    
    this.database = DbOpenHelper.getInstance(this.context).getWritableDatabase();
    this.insertStatement = database.compileStatement(insertSql);
  }

  /**
   * Clear all billed usage stored in the database
   * 
   * Called from loadNames() and recalculateHistories()
   * 
   * @return number of rows in the billedUsage table
   *         that have been deleted
   * 
   */
  private int clearUsage() {
    int rowCount = -1;

    // When called inside an outer transaction, as from loadNames and recalculateHistories, this
    // nests, so the delete commits or rolls back together with the outer work.
    database.beginTransaction();
    try {
      // The where clause "1" matches every row and makes SQLite report the real number of removed
      // rows.
      rowCount = database.delete("billedUsage", "1", null); // delete all rows
      
      database.setTransactionSuccessful();
      Log.i(sTAG, "clearUsage: all billed usage deleted from database");
    } finally {
      database.endTransaction();
    }
    
    return rowCount;
  }
  
  /**
   * Stamps lastUpdatedMs on the caller's object with the current time and then stores it under
   * today's day key. The week and month starts are taken in the plan time zone of usage.imsi, and
   * the local and roaming plan starts come from settings. The passed object is modified.
   */
  @Override
  public final synchronized void save(BilledUsage usage) {
    assert usage != null;
  
    long imsi = usage.imsi;
    TimeZone planTz = settings.getPlanTimeZoneAt(imsi);
    Calendar now = Calendar.getInstance(planTz);

    usage.lastUpdatedMs = now.getTimeInMillis();
    
    insertUsage(
        now,
        Util2.getStartOfWeek(now), Util2.getStartOfMonth(now),
        getLocalPlanStart(imsi), getRoamingPlanStart(imsi),
        usage);
  }
  
  /**
   * Store specified information into database
   * 
   * Specified rows get replaced without warning (REPLACE issued)
   * 
   * @param calendar used to calculate the day key
   * @param startOfWeek start of current week
   * @param startOfMonth start of current month
   * @param startOfLocalPlan start of current local network billing quota period
   * @param startOfRoamingPlan start of current roaming network billing quota period
   * @param usage <code>BilledUsage</code> instance to store;
   *        nothing is stored for imsi 0 or -1
   * 
   */
  private synchronized void insertUsage(
                    Calendar calendar,
                    Calendar startOfWeek,
                    Calendar startOfMonth,
                    Calendar startOfLocalPlan,
                    Calendar startOfRoamingPlan,
                    BilledUsage usage) {
    assert usage != null;
    
    long imsi = usage.imsi;
    // 0 and -1 are never written: the method returns without touching the database, so a caller
    // such as save still sees a stamped lastUpdatedMs but no row is stored.
    if (imsi == 0 || imsi == -1) {
      if (Log.isLoggable(sTAG, Log.DEBUG)) {
        Log.d(sTAG, "storeUsage: don't store usage for imsi = {NO_IMSI, NOT_STORED_IMSI}");
      }
      return;
    }

    // All keys are epoch milliseconds. The day key passes the calendar through
    // Util2.truncateToDay, just as loadUsageForDate does, so writer and reader compute the same
    // key for the same day.
    long dateKey = Util2.truncateToDay(calendar).getTimeInMillis();
    long weekKey = startOfWeek.getTimeInMillis();
    long monthKey = startOfMonth.getTimeInMillis();
    long planKey = startOfLocalPlan.getTimeInMillis();
    long roamingKey = startOfRoamingPlan.getTimeInMillis();
    
    if (Log.isLoggable(sTAG, Log.DEBUG)) {
      Log.d(sTAG, String.format(
          "storeUsage: [imsi=%s, dateKey=%d], startOfWeek=%d, startOfMonth=%d, "
              + "startOfLocalPlan=%d, startOfRoamingPlan=%d ",
          imsi, dateKey, weekKey, monthKey, planKey, roamingKey
          ));
    }
    
    // Nests inside the caller's transaction when there is one; an exception before
    // setTransactionSuccessful rolls the row back.
    database.beginTransaction();
    try {
      // Positions follow the column order of billedUsage: the keys imsi, day, week, month and plan
      // come first, then the 16 local and roaming counters, the 4 costs, the update time, and
      // finally the roaming plan key at 27. readUsage reads by the same positions.
      insertStatement.bindLong(1, imsi);
      insertStatement.bindLong(2, dateKey);
      insertStatement.bindLong(3, weekKey);
      insertStatement.bindLong(4, monthKey);
      insertStatement.bindLong(5, planKey);
      
      insertStatement.bindLong(6, usage.rxPlan);
      insertStatement.bindLong(7, usage.txPlan);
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

      insertStatement.bindDouble(22, usage.rxPlanCost);
      insertStatement.bindDouble(23, usage.txPlanCost);
      insertStatement.bindDouble(24, usage.rxRoamingPlanCost);
      insertStatement.bindDouble(25, usage.txRoamingPlanCost);
      
      insertStatement.bindLong(26, usage.lastUpdatedMs);
      insertStatement.bindLong(27, roamingKey);
      
      // INSERT OR REPLACE means a row colliding with an existing key is replaced instead of
      // rejected.
      insertStatement.execute();
      
      if (Log.isLoggable(sTAG, Log.DEBUG)) {
        Log.d(sTAG, String.format("storeUsage: stored %s", usage));
      }

      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public final BilledUsage getBilledUsage() {
    // Uses the imsi of the SIM currently reported by SimCardHelper2; the result is null when that
    // SIM has no row for today.
    return getBilledUsageAt(SimCardHelper2.getImsi(context));
  }

  @Override
  public final BilledUsage getBilledUsageAt(long imsi) {
    // Today is judged in the plan time zone of that imsi, so near midnight the row returned can
    // belong to a different date than the device's local one.
    Calendar now = Calendar.getInstance(settings.getPlanTimeZoneAt(imsi));
    return loadUsageForDate(imsi, now);
  }
  
  /**
   * Always uses the current SIM's imsi; isInPeriod reads through here.
   */
  private synchronized BilledUsage loadCurrentUsageForDate(Calendar calendar) {
    return loadUsageForDate(
        SimCardHelper2.getImsi(context), calendar);
  }
  
  private synchronized BilledUsage loadUsageForDate(long imsi, Calendar calendar) {    
    long dateKey = Util2.truncateToDay(calendar).getTimeInMillis();
    
    if (Log.isLoggable(sTAG, Log.DEBUG)) {
      Log.d(sTAG, String.format(
          "loadUsage: [imsi=%s, dateKey=%d]",
          imsi, dateKey
          ));
    }
    
    BilledUsage usage = null;
    Cursor cursor = database.query(
        "billedUsage",
        null,
        "imsi=? AND day=?",
        new String[] {Long.toString(imsi), Long.toString(dateKey)},
        null,
        null,
        null
    );

    try {
      int rowCount = cursor.getCount();
      
      // Zero rows is a normal case and yields null. More than one row for the same imsi and day
      // breaks the one-row-per-day rule and is reported with an exception.
      if (rowCount == 0) {
        if (Log.isLoggable(sTAG, Log.DEBUG)) {
          Log.d(sTAG, "loadUsage: SELECT returns NO rows => return null");
        }
      } else if (rowCount > 1) {
        throw new LoggedException(sTAG, "loadUsage: SELECT returns more than one row");
      } else {  // rowCount == 1
        cursor.moveToFirst();
        usage = readUsage(cursor);
        
        if (Log.isLoggable(sTAG, Log.DEBUG)) {
          Log.d(sTAG, String.format("loadUsage: loaded %s", usage));
        }
      }
    } finally {
      // Runs on every path, including the exception thrown for duplicate rows.
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    
    return usage;
  }
  
  /**
   * @param cursor positioned on the row to read
   */
  private static BilledUsage readUsage(Cursor cursor) {
    // Reads by column position, not name. Column 0 is imsi and columns 1 to 4 (day, week, month
    // and plan keys) are skipped, so the 16 counters come from 5 to 20, the costs from 21 to 24
    // and lastUpdatedMs from 25. The roaming plan key in column 26 is not read back. Any change to
    // the insert order must be mirrored here.
    long imsi = cursor.getLong(0);
    BilledUsage usage = new BilledUsage(imsi);
    
    int i = 5; // first usage column (rxQuota)
    usage.rxPlan = cursor.getLong(i++);
    usage.txPlan = cursor.getLong(i++);
    usage.rxDay = cursor.getLong(i++);
    usage.txDay = cursor.getLong(i++);
    usage.rxWeek = cursor.getLong(i++);
    usage.txWeek = cursor.getLong(i++);
    usage.rxMonth = cursor.getLong(i++);
    usage.txMonth = cursor.getLong(i++);
    
    usage.rxRoamingPlan = cursor.getLong(i++);
    usage.txRoamingPlan = cursor.getLong(i++);
    usage.rxRoamingDay = cursor.getLong(i++);
    usage.txRoamingDay = cursor.getLong(i++);
    usage.rxRoamingWeek = cursor.getLong(i++);
    usage.txRoamingWeek = cursor.getLong(i++);
    usage.rxRoamingMonth = cursor.getLong(i++);
    usage.txRoamingMonth = cursor.getLong(i++);
    
    usage.rxPlanCost = cursor.getDouble(i++);
    usage.txPlanCost = cursor.getDouble(i++);
    usage.rxRoamingPlanCost = cursor.getDouble(i++);
    usage.txRoamingPlanCost = cursor.getDouble(i++);
    
    usage.lastUpdatedMs = cursor.getLong(i++);
    
    return usage;
  }
  
  /**
   * Delete all rows from the billedUsage table,
   * then load the specified lines into that table.
   * 
   * @param lines exported lines from database
   * 
   */
  @Override
  public final void loadNames(List<String> lines) {
    // One outer transaction covers the clearing, every inserted line and the current-day rows, so
    // a malformed line that throws leaves the previous table content in place.
    database.beginTransaction();
    try {
      clearUsage();
      
      // The plan time zone is looked up again only when the imsi differs from the previous line's,
      // so lines grouped by imsi cost one settings lookup per group.
      long previousImsi = 0;
      TimeZone planTimeZone = null;
      for (String line: lines) {
        String[] values = line.split(",");
        
        // imsi always first value in the array
        long imsi = Long.valueOf(values[0]).longValue();
        if (imsi != previousImsi) {
          planTimeZone = settings.getPlanTimeZoneAt(imsi);
          previousImsi = imsi;
        }
        
        // Convert the exported date values using the plan's time zone
        RawUsageDaoImpl.convertTimestamps(values, planTimeZone);
        // Fields 25 and 26 are the last update time and the roaming plan key, which getNames
        // exports as formatted date-times; both are converted using the same plan time zone.
        RawUsageDaoImpl.convertTimestamp(values, 25, planTimeZone);
        RawUsageDaoImpl.convertTimestamp(values, 26, planTimeZone);
        
        // The placeholder count follows each line's field count, so a 27-field line gets 27 "?"
        // marks; execSQL binds the values as strings.
        String sqlValues = Util2.repeatString("?", values.length, ",");
        String sql = String.format("INSERT OR REPLACE INTO %s VALUES(%s)",
            "billedUsage", sqlValues);
        database.execSQL(sql, values);
      }

      // Make sure each subscriber has a usage row for the current day
      Calendar planCalendar = null;
      previousImsi = 0;
      // Every distinct imsi left in the table, including ones just imported, is passed to
      // loadOrCreateUsage, which carries over the totals of periods still running into today's
      // row.
      Cursor cursor = database.rawQuery(
          String.format("SELECT DISTINCT imsi FROM %s",
              "billedUsage"), 
          null);
      try {
        assert cursor.getCount() > 0;
  
        int imsiIndex = cursor.getColumnIndexOrThrow("imsi"); 
        while (cursor.moveToNext()) {
          final long imsi = cursor.getLong(imsiIndex);
          if (imsi != previousImsi) {
            planCalendar = Calendar.getInstance(settings.getPlanTimeZoneAt(imsi));
            previousImsi = imsi;
          }
          // With no raw usage, the new row starts from an empty BilledUsage for the imsi. If a row
          // for today already exists, nothing is written.
          loadOrCreateUsage(imsi, planCalendar, /* no raw usage */null);
        }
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
   * Returns the newly written row, or null when the latest row of imsi already has today's day
   * key; in that case nothing is written and the existing row stays as it is. Only the latest row
   * by day is examined. Example: the latest row is yesterday's, still in the same week, but today
   * starts a new month. The week totals carry over, and the month fields keep whatever the new
   * BilledUsage was built with.
   */
  private BilledUsage loadOrCreateUsage(long imsi, Calendar startOfHour,
      RawUsage newUsage) {
    BilledUsage usage = null;
    
    Cursor cursor = database.rawQuery(
        String.format("SELECT * FROM %s WHERE imsi=%s ORDER BY day DESC LIMIT 1",
            "billedUsage", imsi),
        null);
    try {
      // Today's key is startOfHour passed through Util2.truncateToDay. moveToFirst also positions
      // the cursor for the column reads below.
      if (!cursor.moveToFirst()
          || cursor.getLong(cursor.getColumnIndexOrThrow("day")) 
                != Util2.truncateToDay(startOfHour).getTimeInMillis()) {
        if (newUsage != null) {
          usage = new BilledUsage(newUsage);
        } else {
          usage = new BilledUsage(imsi);
        }
        
        if (cursor.getCount() > 0) { // carry over the totals of the latest row still in the same periods
          assert cursor.getCount() == 1;
          
          // Each period's totals are carried over only when the stored period key equals the
          // current period start; a mismatch means that period has rolled over since the latest
          // row was written.
          if (cursor.getLong(cursor.getColumnIndexOrThrow("week")) 
                == Util2.getStartOfWeek(startOfHour).getTimeInMillis()) {
            usage.rxWeek = cursor.getLong(cursor.getColumnIndexOrThrow("rxWeek"));
            usage.txWeek = cursor.getLong(cursor.getColumnIndexOrThrow("txWeek"));
            usage.rxRoamingWeek = cursor.getLong(cursor.getColumnIndexOrThrow("rxRoamingWeek"));
            usage.txRoamingWeek = cursor.getLong(cursor.getColumnIndexOrThrow("txRoamingWeek"));
          }
          if (cursor.getLong(cursor.getColumnIndexOrThrow("month")) 
                == Util2.getStartOfMonth(startOfHour).getTimeInMillis()) {
            usage.rxMonth = cursor.getLong(cursor.getColumnIndexOrThrow("rxMonth"));
            usage.txMonth = cursor.getLong(cursor.getColumnIndexOrThrow("txMonth"));
            usage.rxRoamingMonth = cursor.getLong(cursor.getColumnIndexOrThrow("rxRoamingMonth"));
            usage.txRoamingMonth = cursor.getLong(cursor.getColumnIndexOrThrow("txRoamingMonth"));
          }
          if (cursor.getLong(cursor.getColumnIndexOrThrow("plan"))
                == getLocalPlanStart(imsi).getTimeInMillis()) {
            usage.rxPlan = cursor.getLong(cursor.getColumnIndexOrThrow("rxQuota"));
            usage.txPlan = cursor.getLong(cursor.getColumnIndexOrThrow("txQuota"));
            usage.rxPlanCost = cursor.getDouble(cursor.getColumnIndexOrThrow("rxQuotaCost"));
            usage.txPlanCost = cursor.getDouble(cursor.getColumnIndexOrThrow("txQuotaCost"));
          }
          if (cursor.getLong(cursor.getColumnIndexOrThrow("roamingPlan"))
                == getRoamingPlanStart(imsi).getTimeInMillis()) {
            usage.rxRoamingPlan = cursor.getLong(cursor.getColumnIndexOrThrow("rxRoamingPlan"));
            usage.txRoamingPlan = cursor.getLong(cursor.getColumnIndexOrThrow("txRoamingPlan"));
            usage.rxRoamingPlanCost = cursor.getDouble(cursor.getColumnIndexOrThrow("rxRoamingCost"));
            usage.txRoamingPlanCost = cursor.getDouble(cursor.getColumnIndexOrThrow("txRoamingCost"));
         }
        }
        
        // save stores the row under the keys of the current time rather than startOfHour, and
        // stamps lastUpdatedMs.
        save(usage);
      }
    } finally {
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
      
    return usage;
  }
  
  @Override
  public final BilledUsage billUsage(RawUsage rawUsage, TimeZone planTimeZone) {
    // Always bills to the current SIM's imsi; the result is null when a row for today already
    // exists for it.
    long imsi = SimCardHelper2.getImsi(context);
    Calendar now = Calendar.getInstance(planTimeZone);
    return loadOrCreateUsage(imsi, now, rawUsage);
  }
  
  /**
   * Loads the current SIM's row for the day of calendar; if there is none, it returns false and
   * writes nothing. Otherwise it adds usage's day counters for the chosen type to that row's plan
   * counters: local for LOCAL, roaming for any other type. It then rewrites the row with keys from
   * calendar and the given plan starts. Example: a stored rxPlan of 500 and usage.rxDay of 20 with
   * LOCAL give rxPlan 520.
   */
  @Override
  public final synchronized boolean isInPeriod(Usage.NetworkType type, BilledUsage usage,
          Calendar calendar, Calendar startOfLocalPlan, Calendar startOfRoamingPlan) {
    database.beginTransaction();
    try {
      BilledUsage data = loadCurrentUsageForDate(calendar);

      if (data == null) {
        // Returning here ends the transaction without marking it successful; nothing has been
        // written at this point.
        return false;
      }
      if (type == Usage.NetworkType.LOCAL) {
        data.rxPlan += usage.rxDay;
        data.txPlan += usage.txDay;
      } else {
        data.rxRoamingPlan += usage.rxRoamingDay;
        data.txRoamingPlan += usage.txRoamingDay;
      }
      
      insertUsage(calendar,
        Util2.getStartOfWeek(calendar), Util2.getStartOfMonth(calendar), startOfLocalPlan, startOfRoamingPlan, data);
      
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }

    return true;
  }
  
  @Override
  public final DbHistoryFixer.FixResult getResult(
      final DbHistoryFixer.UsageHistory history, final int offsetHours) {
    // Recalculation holds the lock returned by NetMonitorService.getMonitorLock(), so it cannot
    // interleave with other code holding that same lock.
    synchronized (NetMonitorService.getMonitorLock()) {
      try {
        return recalculateHistories(history, offsetHours);
      } catch (Exception e) {
        // Any exception from the recalculation, including SQLite errors, becomes a FixResult
        // carrying a localized message with the exception text instead of propagating.
        String status = context.getString(R.string.dbCantRepair, e.getMessage());
        Log.e(sTAG, status);
        return new DbHistoryFixer.FixResult(status);
      }
    }
  }
  
  /**
   * One recalculated row, buffered together with the period keys it must be stored under. All rows
   * are computed while the read cursor is open and written afterwards in one transaction.
   */
  private class RecalcEntry {
	  Calendar startOfHour;
	  Calendar startOfWeek;
	  Calendar startOfMonth;
	  Calendar startOfLocalPlan;
	  Calendar startOfRoamingPlan;
	  BilledUsage usage;
	  
	  RecalcEntry(final Calendar startOfHour, final Calendar startOfWeek,
	      final Calendar startOfMonth, final Calendar startOfLocalPlan,
	      final Calendar startOfRoamingPlan, final BilledUsage usage) {
	    this.startOfHour = startOfHour;
	    this.startOfWeek = startOfWeek;
	    this.startOfMonth = startOfMonth;
	    this.startOfLocalPlan = startOfLocalPlan;
      this.startOfRoamingPlan = startOfRoamingPlan;
      this.usage = usage;
	  }
  }
  
  /**
   * Recalculate the week, month and plan totals of all stored rows,
   * then replace the table content with the recalculated rows.
   * 
   * @param history
   * @param zoneOffsetInHours offset applied to the days of the current SIM card
   */
  private DbHistoryFixer.FixResult recalculateHistories(final DbHistoryFixer.UsageHistory history,
	        final int zoneOffsetInHours) {
	  // Rows are ordered by imsi and then day, so the running totals can be accumulated in a
	  // single pass per imsi; rows with imsi 0 are excluded.
	  final Cursor cursor = database.rawQuery(
	      String.format("SELECT * FROM %s WHERE imsi <> %d ORDER BY imsi, day",
	          "billedUsage",
	          0L
	      ), null);

	  // The per-imsi state below is reloaded whenever the imsi changes; these initial values only
	  // last until the first row.
	  long currentImsi = 0;
	  int planQuotaType = SettingsManager.defaultQuotaPeriodType;
    int planQuotaValue = 0;
	  Calendar planStart = null;
	  int planRoamingType = SettingsManager.defaultQuotaPeriodType;
    int planRoamingValue = 0;
    Calendar planRoamingStart = null;
    
	  TimeZone planTimeZone = null;
	  Calendar currentTime = null;
	  BilledUsage totals = null;
	  long offsetInMillis = 0;
	    
	  final List<RecalcEntry> recalcEntries = new ArrayList<RecalcEntry>();
	    
	  try {
      Calendar startOfCurrentWeek, startOfCurrentMonth, startOfCurrentPlan, startOfCurrentRoamingPlan;
    	startOfCurrentWeek = startOfCurrentMonth = startOfCurrentPlan = startOfCurrentRoamingPlan = null;
    	
    	// Now recalculate the right totals
    	while (cursor.moveToNext()) {
    		BilledUsage usage = readUsage(cursor);
    		long day = cursor.getLong(1);
    		
    		if (usage.imsi != currentImsi) {
    			currentImsi = usage.imsi;
    			
    			// The offset only applies to the current SIM card
    			offsetInMillis = (zoneOffsetInHours != 0 && currentImsi == SimCardHelper2.getImsi(context))
    					? zoneOffsetInHours * 3600000L : 0;
    			planTimeZone = settings.getPlanTimeZoneAt(currentImsi);
    			currentTime = Calendar.getInstance(planTimeZone);
    			
    			// The plan period settings are read once per imsi; Util2.getPlanStart derives each
    			// row's local and roaming plan starts from them.
    			planQuotaType = settings.getQuotaPeriodTypeAt(currentImsi);
          planQuotaValue = settings.getQuotaPeriodValueAt(currentImsi);
          planStart = settings.getQuotaStartCalendarAt(currentImsi);
          planRoamingType = settings.getRoamingPlanPeriodTypeAt(currentImsi);
          planRoamingValue = settings.getRoamingPlanPeriodValueAt(currentImsi);
          planRoamingStart = settings.getRoamingStartCalendarAt(currentImsi);
    			totals = new BilledUsage(currentImsi);
    			// Setting all four period starts to Util2.EPOCH_CALENDAR makes the first kept row
    			// of each imsi count as a new week, month and plan, provided its starts lie after
    			// that calendar, so every total restarts from zero.
    			startOfCurrentWeek = startOfCurrentMonth = startOfCurrentPlan = startOfCurrentRoamingPlan =
    			      Util2.EPOCH_CALENDAR;
    		}
  			// Example: with zoneOffsetInHours 2, 7,200,000 ms are subtracted from each day key of
  			// the current SIM's rows. The shifted value is also the key used for the history
  			// lookup and, through startOfHour, the day the row is stored under.
  			day -= offsetInMillis;  // shift the day by the time zone offset
  			Calendar startOfHour = Util2.getCalendarAt(day, planTimeZone);
   			
  			String errMsg = null;
  			// Rows before Util2.CUTOFF_CALENDAR, or later than the time captured when this imsi's
  			// rows began, are skipped and will be missing after the table is rewritten.
  			if (startOfHour.before(Util2.CUTOFF_CALENDAR)) {
  				errMsg = "too old";
  			} else if (startOfHour.after(currentTime)) {
  				errMsg = "in the future";
  			}
  			if (errMsg != null) {
    			// Entry confirmed invalid
    			Log.w(sTAG, String.format(
    			      "doRepairDatabase: discarded entry with invalid - %s - date (%s)", 
    			      	errMsg, Util2.formatMediumDate(startOfHour)));
  				continue;
  			}
  			Calendar startOfWeek = Util2.getStartOfWeek(startOfHour);
  			Calendar startOfMonth = Util2.getStartOfMonth(startOfHour);
  			Calendar startOfPlan = Util2.getPlanStart(startOfHour, planQuotaType, planQuotaValue, planStart);
  			Calendar startOfRoamingPlan = Util2.getPlanStart(
            startOfHour, planRoamingType, planRoamingValue, planRoamingStart);
  			// The deltas default to the stored day counters. A matching history entry replaces
  			// them only for the network type the entry names, leaving the other type's stored
  			// counters in place.
  			long deltaRxDay = usage.rxDay;
  			long deltaTxDay = usage.txDay;
  			long deltaRxRoamingDay = usage.rxRoamingDay;
  			long deltaTxRoamingDay = usage.txRoamingDay;
  			
  			// History entries are used only when history.imsi equals this imsi. Lookup is
  			// by the shifted day key.
  			if (history.imsi == currentImsi) {
  				// Use the day usage from the history when there is one
  				DbHistoryFixer.UsageHistory.Entry usageHistory = history.entries.get(day);
  				if (usageHistory != null) {
  					if (usageHistory.connectionType == Usage.NetworkType.ROAMING) {
  						usage.rxRoamingDay = deltaRxRoamingDay = usageHistory.received;
  						usage.txRoamingDay = deltaTxRoamingDay = usageHistory.sent;
  					} else {
  						usage.rxDay = deltaRxDay = usageHistory.received;
  						usage.txDay = deltaTxDay = usageHistory.sent;
  					}
  				}
  			}  			
	  			
  			// Restart the week, month and plan totals when a new period begins
        if (startOfWeek.after(startOfCurrentWeek)) {
          totals.txRoamingWeek = 0;
          totals.txWeek = 0;
          totals.rxRoamingWeek = 0;
          totals.rxWeek = 0;
          startOfCurrentWeek = startOfWeek;
        }   
  			// Each row ends up holding the running total up to and including its own day. Example:
  			// three days of one week with rxDay 10, 20 and 5 get rxWeek 10, 30 and 35.
  			totals.rxWeek += deltaRxDay;
  			totals.txWeek += deltaTxDay;
  			totals.rxRoamingWeek += deltaRxRoamingDay;
        totals.txRoamingWeek += deltaTxRoamingDay;
        
  			if (startOfMonth.after(startOfCurrentMonth)) {
  			  totals.txRoamingMonth = 0;
  			  totals.txMonth = 0;
  			  totals.rxRoamingMonth = 0;
  			  totals.rxMonth = 0;
  				startOfCurrentMonth = startOfMonth;
  			}
  			totals.rxMonth += deltaRxDay;
  			totals.txMonth += deltaTxDay;
        totals.rxRoamingMonth += deltaRxRoamingDay;
        totals.txRoamingMonth += deltaTxRoamingDay;
         
  			// A plan start later than currentTime is not adopted, so totals only restart for a
  			// plan period that has already begun.
  			if (startOfPlan.after(startOfCurrentPlan) && !startOfPlan.after(currentTime)) {
  			  totals.txPlanCost = 0;
  				totals.rxPlanCost = 0;
  			  totals.txPlan = 0;
  				totals.rxPlan = 0;
  				startOfCurrentPlan = startOfPlan;
  			}

        if (startOfRoamingPlan.after(startOfCurrentRoamingPlan) && !startOfRoamingPlan.after(currentTime)) {
          totals.txRoamingPlan = 0;
          totals.rxRoamingPlan = 0;
          totals.txRoamingPlanCost = 0;
          totals.rxRoamingPlanCost = 0;
          startOfCurrentRoamingPlan = startOfRoamingPlan;
        }

  			totals.rxPlan += deltaRxDay;
  			totals.txPlan += deltaTxDay;
        totals.rxRoamingPlan += deltaRxRoamingDay;
        totals.txRoamingPlan += deltaTxRoamingDay;
        
        // The row's period fields are overwritten with the running totals; its cost fields keep
        // the values read from the table.
        usage.rxWeek = totals.rxWeek;
        usage.txWeek = totals.txWeek;
        usage.rxMonth = totals.rxMonth;
        usage.txMonth = totals.txMonth;
        usage.rxPlan = totals.rxPlan;
        usage.txPlan = totals.txPlan;
        
  			usage.rxRoamingWeek = totals.rxRoamingWeek;
  			usage.txRoamingWeek = totals.txRoamingWeek;
  			usage.rxRoamingMonth = totals.rxRoamingMonth;
  			usage.txRoamingMonth = totals.txRoamingMonth;
  			usage.rxRoamingPlan = totals.rxRoamingPlan;
  			usage.txRoamingPlan = totals.txRoamingPlan;
  			
  			recalcEntries.add(
  			    new RecalcEntry(
  	              startOfHour, startOfWeek, startOfMonth, startOfPlan,
  		          startOfRoamingPlan, usage));
  	} // while has next entry
	  	
    } finally {
      if (!cursor.isClosed()) {
      	cursor.close();
      }
    }

    // Writing starts only after the read cursor is closed. Clearing and reinserting share one
    // transaction, so if any insert throws the old table content is kept and getResult reports the
    // error.
    database.beginTransaction();
    try {
    	clearUsage();

    	for (RecalcEntry entry: recalcEntries) {
        insertUsage(entry.startOfHour, entry.startOfWeek, entry.startOfMonth,
        		entry.startOfLocalPlan, entry.startOfRoamingPlan, entry.usage);
    	}

      Log.i(sTAG, "doRecalculateHistories: inserted recalculated billed usage rows");
      
    	database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }

    // The status is a fixed localized string, returned together with the history that was passed
    // in.
    String repairStatus = context.getString(R.string.repairStatus);
    DbHistoryFixer.FixResult result =
        new DbHistoryFixer.FixResult(repairStatus, history);
    return result;
  }

  /**
   * Exports every row whose imsi is not 0 as one comma-separated line in the layout loadNames
   * reads back. Each line holds the fields written by RawUsageDaoImpl.appendUsageRow, then the
   * four costs from columns 21 to 24, then the last update and roaming plan keys from columns 25
   * and 26 as ISO date-times in the plan time zone. No ORDER BY is applied to the query.
   */
  @Override
  public final List<String> getNames() {
    long previousImsi = 0;
    TimeZone planTimeZone = null;

    Cursor cursor = database.rawQuery(
        String.format("SELECT * FROM %s WHERE imsi <> %d",
            "billedUsage",
            0L
        ), null);
    
    List<String> names = new ArrayList<String>();
    try {
      StringBuffer row;
      
      while (cursor.moveToNext()) {
        long imsi = cursor.getLong(0);
        // The time zone lookup repeats only when the imsi differs from the previous row's.
        if (imsi != previousImsi) {
          planTimeZone = settings.getPlanTimeZoneAt(imsi);
          previousImsi = imsi;
        }
        row = new StringBuffer();
        
        RawUsageDaoImpl.appendUsageRow(cursor, row, planTimeZone);
        // Plus the costs, last update and roaming plan columns
        row.append(',').append(cursor.getDouble(21));
        row.append(',').append(cursor.getDouble(22));
        row.append(',').append(cursor.getDouble(23));
        row.append(',').append(cursor.getDouble(24));
        
        row.append(',').append(Util2.formatIsoDateTime(cursor.getLong(25), planTimeZone));
        row.append(',').append(Util2.formatIsoDateTime(cursor.getLong(26), planTimeZone));
        
        names.add(row.toString());
      }
    } finally {
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    
    return names;
  }
  
  /**
   * Averages the chosen type's day counters for the current SIM over the days from nDays before
   * today up to, but not including, today. It returns the rx average plus the tx average,
   * truncated to long, together with the row count. Example: nDays 7, with rows averaging 1000.0
   * received and 200.5 sent, gives 1200.
   */
  @Override
  public final Sample getSample(Usage.NetworkType type, final int nDays) {
    long imsi = SimCardHelper2.getImsi(context);
    // Today is judged in the time zone that settings give for this imsi and network type.
    final Calendar now = Calendar.getInstance(settings.getTimeZoneForUsage(imsi, type));
    final long today = Util2.truncateToDay(now).getTimeInMillis();
    final Calendar calendar = (Calendar) now.clone();
    calendar.add(Calendar.DATE, -nDays);
    final long firstDay = Util2.truncateToDay(calendar).getTimeInMillis();

  	String rxColumn = null;
  	String txColumn = null;
  	switch (type) {
  	case LOCAL:
  		rxColumn = "rxDay";
      txColumn = "txDay";
  		break;
  	case ROAMING:
  		rxColumn = "rxRoamingDay";
      txColumn = "txRoamingDay";
  		break;
  	// Only LOCAL and ROAMING map to columns; any other type throws before the query runs.
  	default:
  		throw new LoggedException(sTAG, "getAverageDayUsage: Invalid usage type %s", type);
  	}
  	
    Cursor cursor = database.rawQuery(
        String.format("SELECT COUNT(*), AVG(%s), AVG(%s) FROM %s WHERE imsi = %d AND day >= %d AND day < %d",
            rxColumn,
            txColumn,
            "billedUsage",
            imsi,
            firstDay,
            today),
        null);

    Sample sample = null;
    try {
      // An aggregate query without GROUP BY returns exactly one row, so the move is not checked.
      cursor.moveToNext();
      
      sample = new Sample(
          (long) (cursor.getFloat(1) + cursor.getFloat(2)),
          cursor.getInt(0));
    } finally {
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }

    return sample;
  }
  
  /**
   * For each plan key, the subquery keeps the row of that period's latest day, which holds the
   * period's final running plan totals. Ordering by plan descending puts the newest period first
   * and the previous one second. Example: periods starting P1 < P2 < P3 give the last-day rows of
   * P3 and P2, and P2's rxQuota and txQuota are returned.
   */
  @Override
  public final long[] getLimits() {
    // Quota usage of the previous plan period for the current SIM card
    long imsi = SimCardHelper2.getImsi(context);
    
    final String sql = String.format(
        "SELECT rxQuota, txQuota FROM %s WHERE imsi=%s AND day IN (SELECT MAX(day) from %s where imsi=%s GROUP BY plan) "
        + "ORDER BY plan DESC LIMIT 2",
        "billedUsage", imsi,
        "billedUsage", imsi
        );
    final Cursor cursor = database.rawQuery(sql, null);
    
    // Both values stay -1 when fewer than two plan periods are stored.
    long rx = -1L;
    long tx = -1L;
    try {
      if (cursor.getCount() < 2) {
        ; // not yet two quota period stored
      } else {
        // The two moves position the cursor on the second row, which is the previous period.
        cursor.moveToNext();
        cursor.moveToNext();
        rx = cursor.getLong(0);
        tx = cursor.getLong(1);
      }
    } finally {
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    
    if (Log.isLoggable(sTAG, Log.DEBUG)) {
      Log.d(sTAG, String.format("getQuotaUsageForPreviousPlanPeriod: rx=%d tx=%d", rx, tx));
    }
    
    return new long[] { rx, tx };
  }

  @Override
  public final long[] getCounters() {
    // Roaming quota usage of the previous plan period for the current SIM card
    long imsi = SimCardHelper2.getImsi(context);

    // Same selection as getLimits, grouped and ordered by the roaming plan column.
    final String sql = String.format(
        "SELECT rxRoamingPlan, txRoamingPlan FROM %s WHERE imsi=%s AND day IN (SELECT MAX(day) from %s where imsi=%s GROUP BY roamingPlan) "
        + "ORDER BY roamingPlan DESC LIMIT 2",
        "billedUsage", imsi,
        "billedUsage", imsi
        );
    final Cursor cursor = database.rawQuery(sql, null);
    
    // Both values stay -1 when fewer than two roaming plan periods are stored; otherwise they come
    // from the second row, the period before the newest.
    long rx = -1L;
    long tx = -1L;
    try {
      if (cursor.getCount() < 2) {
        ; // not yet two quota period stored
      } else {
        cursor.moveToNext();
        cursor.moveToNext();
        rx = cursor.getLong(0);
        tx = cursor.getLong(1);
      }
    } finally {
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    
    if (Log.isLoggable(sTAG, Log.DEBUG)) {
      Log.d(sTAG, String.format("getRoamingQuotaUsageForPreviousPlanPeriod: rx=%d tx=%d", rx, tx));
    }
    
    return new long[] { rx, tx };
  }
  
  /**
   * Within one transaction, removes every row already stored under upperImsi, then reassigns all
   * rows of lowerImsi to upperImsi. Example: with rows for A and B, getRange(A, B) leaves only A's
   * former rows, now under B. Any exception, including one from beginTransaction, is returned as a
   * failed OperationResult whose message names the table and the exception class.
   */
  @Override
  public final OperationResult getRange(long lowerImsi, long upperImsi) {
    try {
      database.beginTransaction();
      try {
        database.delete("billedUsage",
            "imsi=?",
            new String[] {Long.toString(upperImsi)}
        );
        
        String sql = String.format("UPDATE %s SET imsi=%s WHERE imsi=%s",
            "billedUsage", upperImsi, lowerImsi);
        database.execSQL(sql);

        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } catch (Exception e) {
      return new OperationResult(
          false, String.format("table %s: %s: %s",
              "billedUsage",
              e.getClass().getSimpleName(),
              e.getMessage()
          ));
    }
    
    return OperationResult.SUCCESS;
  }
  
  // *** Privates

  private Calendar getLocalPlanStart(long imsi) {
    // Plan starts come straight from settings for the imsi, not from any stored row.
    return settings.getQuotaStartCalendarAt(imsi);
  }
  
  private Calendar getRoamingPlanStart(long imsi) {
    return settings.getRoamingStartCalendarAt(imsi);
  }
}
