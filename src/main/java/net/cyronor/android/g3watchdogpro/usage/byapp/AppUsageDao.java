/*
 * Keeps per-application traffic counters in the usagePerApp SQLite table, which the queries filter
 * by SIM card IMSI and app uid, and turns them into CSV lines and back for backup. One shared
 * instance holds the writable database from DbOpenHelper and a precompiled insert with 43
 * placeholders. storeAppUsage binds an AppUsage and its WifiUsage into that insert, and
 * getUsageFromCursor reads the same 43 columns back in the same order. exportUsages writes 37
 * columns per row as text. importData parses such lines, merges them with the rows already stored,
 * writes them back and deletes the rows of other SIM cards.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.RawUsageDaoImpl;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;
import net.cyronor.android.g3watchdogpro.util.OperationResult;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Stores and retrieves application traffic data to and from the database.
 */
public class AppUsageDao {

    /**
     * Tag used for every log call and every LoggedException raised here.
     */
    private static final String LOG_TAG = "3gwp.AppUsageDao"; //$NON-NLS-1$
    
    /**
     * The single shared instance, created lazily by getInstance and then reused for the life of
     * the process.
     */
    private static AppUsageDao instance = null;
    
    /**
     * Application context, kept so later calls such as AppUsageManager.getInstance and
     * SimCardHelper2.getImsiToUse in importData can use it outside any screen's lifecycle.
     */
    private Context context;
	/**
	 * Source of each SIM card's plan time zone and its quota and roaming start dates, used by
	 * storeAppUsage, exportUsages and importData.
	 */
	private SettingsManager settings;
	/**
	 * Writable database opened once in the constructor and shared by all methods; it is
	 * package-private, so other code in this package can also reach it.
	 */
	SQLiteDatabase database;
	/**
	 * Reused for every storeAppUsage call; that method is synchronized, so bindings from two calls
	 * cannot interleave.
	 */
	private SQLiteStatement insertStatement;

	/**
	 * The arguments are used only on the first call; later calls return the existing instance even
	 * if they pass another context or settings object.
	 */
	public static synchronized AppUsageDao getInstance(Context context, SettingsManager settings) {
	    if (instance == null) {
	        instance = new AppUsageDao(context, settings);
	    }
	    return instance;
	}
	
	/**
	 * Private so that instances are created only through getInstance.
	 */
	private AppUsageDao(Context context, SettingsManager settings) {
        // The application context is kept rather than the caller's, so the singleton does not hold
        // on to an activity or service.
        this.context = context.getApplicationContext();
        this.settings = settings;
    
        DbOpenHelper openHelper = DbOpenHelper.getInstance(this.context);
        // Opened writable once here; every other method reuses this handle instead of asking the
        // helper again.
        database = openHelper.getWritableDatabase();
        // The VALUES list has no column names, so the 43 placeholders fill the table's columns in
        // their declared order. Bind indexes in storeAppUsage must therefore match that order, as
        // must the cursor indexes in getUsageFromCursor, which are one lower. On a uniqueness
        // conflict, SQLite's OR REPLACE removes the old row before inserting the new one.
        insertStatement = database.compileStatement(
                "INSERT OR REPLACE INTO usagePerApp VALUES " //$NON-NLS-1$
                + "(?,?,?,?,?,?,?,?,?,?," //$NON-NLS-1$
                + "?,?,?,?,?,?,?,?,?,?," //$NON-NLS-1$
                + "?,?,?,?,?,?,?,?,?,?," //$NON-NLS-1$
                + "?,?,?,?,?,?,?,?,?,?," //$NON-NLS-1$
                + "?,?,?)"); //$NON-NLS-1$
	}

			
	/**
	 * Empties <code>usagePerApp</code> table for the SIM card whose IMSI is
	 * given.
	 * 
	 * @return the number of deleted rows
	 */
	public final synchronized int clearForSimCard(long imsi) {
        // The delete runs in its own transaction. If it throws, setTransactionSuccessful is
        // skipped, and endTransaction in the finally block rolls back.
        SQLiteDatabase db = database;
	    db.beginTransaction();
	    try {
	        // The IMSI is passed as a bound argument in its decimal text form, for example imsi
	        // 208150123456789 becomes "208150123456789".
	        int numRowsDeleted = db.delete("usagePerApp", "imsi=?", new String[] {Long.toString(imsi)}); //$NON-NLS-1$ //$NON-NLS-2$
	        db.setTransactionSuccessful();

            Log.i(LOG_TAG, String.format(
                    "clearTableForSimCard: All usage by app records" //$NON-NLS-1$
                    + " for imsi=%s deleted from DB", imsi)); //$NON-NLS-1$
	        // The count is returned after the transaction is marked successful; the commit itself
	        // happens in the finally block.
	        return numRowsDeleted;
	        
	    } finally {
	        db.endTransaction();
	    }
	}
	
	/**
     * Deletes usage records for the application whose uid is given, for all SIM
     * cards.
     */
    public final synchronized boolean deleteAppUsage(int appUid) {
        // Unlike clearForSimCard, this matches on uid alone, so rows for that app under every IMSI
        // are removed.
        SQLiteDatabase db = database;
        db.beginTransaction();
        try {
            int deletedRows = db.delete("usagePerApp", "uid=?", new String[] {Integer.toString(appUid)});  //$NON-NLS-1$ //$NON-NLS-2$
            // The assertion is checked only when Java assertions are enabled; otherwise any count
            // passes through.
            assert deletedRows <= 1;
            db.setTransactionSuccessful();
            
            Log.i(LOG_TAG, String.format(
                    "deleteAppUsage: Usage for app uid=%d deleted from database", appUid)); //$NON-NLS-1$
        
            // Returns true only when exactly one row went. No matching row gives false, and so do
            // several rows, for example one per SIM card, even though they were all deleted.
            return deletedRows == 1;
            
        } finally {
            db.endTransaction();
        }
    }
    	
    /**
	 * Stores an application usage.
	 * Timestamp (<code>lastUpdated</code>) is set by this method.
	 * 
	 * @param usage usage to store, with fields from WifiUsage too. <br/>
	 *    Can't be <code>null</code>.
	 */
    public final synchronized void storeAppUsage(AppUsage usage) {
        // The assertion is checked only when assertions are enabled; with them off, a null usage
        // fails on the next line with a NullPointerException.
        assert usage != null;
        long imsi = usage.imsi;
        
        // Usages tagged with IMSI 0 or -1 are dropped without touching the database; the log text
        // calls these values NO_IMSI and NOT_STORED_IMSI.
        if ((imsi == 0L) || (imsi == -1L)) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "storeUsage: don't store usage for imsi = {NO_IMSI, NOT_STORED_IMSI}");  //$NON-NLS-1$
            } 
            return;
        }
        
        // Update lastUpdated field 
        TimeZone tz = settings.getPlanTimeZoneAt(imsi);
        // getTimeInMillis gives the current time as epoch milliseconds, and this value is what
        // gets stored in lastUpdatedMs.
        Calendar cal = Calendar.getInstance(tz);
        // The caller's object is changed as well, so after the call it holds the same timestamp as
        // the stored row.
        usage.lastUpdatedMs = cal.getTimeInMillis();

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, String.format("storeAppUsage: uid=%d (imsi=%s)", usage.uid, imsi));  //$NON-NLS-1$
        }

        // The Wi-Fi counters live in a separate WifiUsage object, and they are bound into columns
        // 28 to 35, 42 and 43 of the same row.
        WifiUsage wifiUsage = usage.quota;
        SQLiteDatabase db = database;
        db.beginTransaction();
        try {
            // Binding overwrites the values left by the previous call. Every index from 1 to 43 is
            // bound below, so no stale value is carried over.
            SQLiteStatement stmt = insertStatement;
            stmt.bindLong(  1, imsi);
            stmt.bindLong(  2, usage.uid);
            // bindString with a null package name or label throws in Android's SQLiteProgram. The
            // exception leaves before setTransactionSuccessful, so the transaction rolls back.
            stmt.bindString(3, usage.packageName);
            stmt.bindString(4, usage.labelText);
            stmt.bindLong(  5, usage.rxPlan);
            stmt.bindLong(  6, usage.txPlan);
            stmt.bindLong(  7, usage.rxDay);
            stmt.bindLong(  8, usage.txDay);
            stmt.bindLong(  9, usage.rxWeek);
            stmt.bindLong( 10, usage.txWeek);
            stmt.bindLong( 11, usage.rxMonth);
            stmt.bindLong( 12, usage.txMonth);
            stmt.bindLong( 13, usage.rxAllTime);
            stmt.bindLong( 14, usage.txAllTime);
            stmt.bindLong( 15, usage.rxRoamingPlan);
            stmt.bindLong( 16, usage.txRoamingPlan);
            stmt.bindLong( 17, usage.rxRoamingDay);
            stmt.bindLong( 18, usage.txRoamingDay);
            stmt.bindLong( 19, usage.rxRoamingWeek);
            stmt.bindLong( 20, usage.txRoamingWeek);
            stmt.bindLong( 21, usage.rxRoamingMonth);
            stmt.bindLong( 22, usage.txRoamingMonth);
            stmt.bindLong( 23, usage.roamingRxAllTime);
            stmt.bindLong( 24, usage.roamingTxAllTime);
            stmt.bindLong( 25, usage.rxLast);
            stmt.bindLong( 26, usage.txLast);
            // Column 27 holds the timestamp set just above, not a value the caller supplied.
            stmt.bindLong( 27, usage.lastUpdatedMs);
            
            stmt.bindLong( 28, wifiUsage.rxPlan);
            stmt.bindLong( 29, wifiUsage.txPlan);
            stmt.bindLong( 30, wifiUsage.rxDay);
            stmt.bindLong( 31, wifiUsage.txDay);
            stmt.bindLong( 32, wifiUsage.rxWeek);
            stmt.bindLong( 33, wifiUsage.txWeek);
            stmt.bindLong( 34, wifiUsage.rxMonth);
            stmt.bindLong( 35, wifiUsage.txMonth);
            
            // The all-time Wi-Fi totals come from AppUsage itself, not from WifiUsage, which is
            // why this block breaks the run of quota fields.
            stmt.bindLong( 36, usage.wifiRxAllTime);
            stmt.bindLong( 37, usage.wifiTxAllTime);
            stmt.bindLong( 38, usage.rxLastNsDay);
            stmt.bindLong( 39, usage.txLastNsDay);
            stmt.bindLong( 40, usage.rxLastNsDayWimax);
            stmt.bindLong( 41, usage.txLastNsDayWimax);

            // These last two columns are the ones an import file without them gets as "-1" in
            // importData.
            stmt.bindLong(42, wifiUsage.rxNsDay);
            stmt.bindLong(43, wifiUsage.txNsDay);
            stmt.execute();
            
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, String.format("storeAppUsage: stored usage for app uid=%d",  //$NON-NLS-1$
                                             usage.uid));  
            }

            // The transaction is marked successful only after execute returns, so a failed insert
            // leaves the table unchanged.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
	/**
	 * Retrieves the stored application usage for the SIM card whose IMSI is given.
	 */
	public final synchronized List<AppUsage> loadAppUsagesForSimCard(long imsi) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "loadAppUsagesForSimCard called");  //$NON-NLS-1$
        }
        
        // Query db
        Cursor cursor = database.query("usagePerApp", null, "imsi=?", new String[] { Long.toString(imsi) }, null, null, null);  //$NON-NLS-1$ //$NON-NLS-2$
        List<AppUsage> result = new ArrayList<AppUsage>();
        try {
            // With no matching rows the loop never runs, and an empty list is returned rather than
            // null.
            while (cursor.moveToNext()) {
                try {
                    // A row that fails to load, for example one with both package name and label
                    // null, is logged and skipped; the remaining rows are still returned.
                    AppUsage appData = getUsageFromCursor(cursor);                    
                    result.add(appData);
                    
                } catch (Exception e) {
                    Log.w(LOG_TAG, String.format("loadAppUsages: can't load usage: %s", e.getMessage())); //$NON-NLS-1$
                }
            }
        } finally {
            // The cursor is closed even when the loop throws.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
	}

	/**
	 * Retrieves the stored application usage for the application whose uid is given.
	 * @return <code>null</code> if the query returns no row or if the row
	 *      can't be loaded, the loaded usage otherwise
	 * @throws LoggedException if several rows are found
	 */
	private synchronized AppUsage loadAppUsage(long imsi, int uid) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, String.format("loadAppUsage(imsi=%s, appUid=%d) called", imsi, uid));  //$NON-NLS-1$
        }
        
        // Query db
        Cursor cursor = database.query("usagePerApp", null, "imsi=? AND uid=?", new String[] { Long.toString(imsi), Integer.toString(uid) }, null, null, null);  //$NON-NLS-1$ //$NON-NLS-2$
        try {
            // getCount runs the query, so the row count is known before anything is read.
            int rowCount = cursor.getCount();
            if (rowCount == 0) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "loadAppUsage: SELECT returns NO rows => return null"); //$NON-NLS-1$
                }
                return null;
                
            } else if (rowCount > 1) {
                // The exception propagates out of importData and aborts its transaction.
                throw new LoggedException(LOG_TAG, "loadAppUsage: SELECT returns more than one row"); //$NON-NLS-1$
                
            } else {
                // The position must be moved from before the first row to the first row, or
                // getUsageFromCursor would read from an invalid position.
                cursor.moveToFirst();
                AppUsage appUsage = null;
                try {
                    appUsage = getUsageFromCursor(cursor);
                    
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, String.format("loadAppUsage: loaded %s", appUsage)); //$NON-NLS-1$
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, String.format("loadAppUsage: can't load usage for appUid=%d: %s", uid, e.getMessage())); //$NON-NLS-1$
                }
                // Returns null when conversion failed, the same result as when no row exists, so
                // callers cannot tell the two apart.
                return appUsage;
            }
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
	}
	
	/**
	 * Reads columns by position, so the order must match the table layout used by the insert
	 * statements. Column i here corresponds to bind index i+1 in storeAppUsage.
	 */
	private static AppUsage getUsageFromCursor(Cursor cursor) {
        // Load app id data
        int uid = cursor.getInt(1);
        
        // A null package name is accepted as long as a label exists.
        String packageName = cursor.getString(2);
        String label = cursor.getString(3);
        // A missing label is repaired from the package name. If both are missing, a
        // LoggedException is thrown; callers in this class catch it and skip the row.
        if (label == null) {
            // Should never happen, except if the database has been hand-polished
            if (packageName == null) {
                throw new LoggedException(LOG_TAG, "getUsageFromCursor: invalid record: uid=%d, package name=null, labels=null", uid); //$NON-NLS-1$
            } else {
                Log.w(LOG_TAG, String.format("Application %s (uid=%d) has a null label => use package name instead", packageName, uid)); //$NON-NLS-1$
                label = packageName;
            }
        }
        
        // Create usage
        AppUsage appUsage = new AppUsage(cursor.getLong(0), uid, packageName, label);
        appUsage.rxPlan = cursor.getLong( 4);
        appUsage.txPlan = cursor.getLong( 5);
        appUsage.rxDay = cursor.getLong( 6);
        appUsage.txDay = cursor.getLong( 7);
        appUsage.rxWeek = cursor.getLong( 8);
        appUsage.txWeek = cursor.getLong( 9);
        appUsage.rxMonth = cursor.getLong(10);
        appUsage.txMonth = cursor.getLong(11);
        appUsage.rxAllTime = cursor.getLong(12);
        appUsage.txAllTime = cursor.getLong(13);
        appUsage.rxRoamingPlan = cursor.getLong(14);
        appUsage.txRoamingPlan = cursor.getLong(15);
        appUsage.rxRoamingDay = cursor.getLong(16);
        appUsage.txRoamingDay = cursor.getLong(17);
        appUsage.rxRoamingWeek = cursor.getLong(18);
        appUsage.txRoamingWeek = cursor.getLong(19);
        appUsage.rxRoamingMonth = cursor.getLong(20);
        appUsage.txRoamingMonth = cursor.getLong(21);
        appUsage.roamingRxAllTime = cursor.getLong(22);
        appUsage.roamingTxAllTime = cursor.getLong(23);
        appUsage.rxLast = cursor.getLong(24);
        appUsage.txLast = cursor.getLong(25);
        appUsage.lastUpdatedMs = cursor.getLong(26);
        
        // Fills the WifiUsage object that the new AppUsage already owns, rather than creating one.
        WifiUsage wifiUsage = appUsage.quota;
        wifiUsage.rxPlan = cursor.getLong(27);
        wifiUsage.txPlan = cursor.getLong(28);
        wifiUsage.rxDay = cursor.getLong(29);
        wifiUsage.txDay = cursor.getLong(30);
        wifiUsage.rxWeek = cursor.getLong(31);
        wifiUsage.txWeek = cursor.getLong(32);
        wifiUsage.rxMonth = cursor.getLong(33);
        wifiUsage.txMonth = cursor.getLong(34);

        // Columns 35 to 40 go back to AppUsage, and 41 and 42 to WifiUsage, mirroring bind indexes
        // 36 to 43.
        appUsage.wifiRxAllTime = cursor.getLong(35);
        appUsage.wifiTxAllTime = cursor.getLong(36);
        appUsage.rxLastNsDay = cursor.getLong(37);
        appUsage.txLastNsDay = cursor.getLong(38);
        appUsage.rxLastNsDayWimax = cursor.getLong(39);
        appUsage.txLastNsDayWimax = cursor.getLong(40);

        wifiUsage.rxNsDay = cursor.getLong(41);
        wifiUsage.txNsDay = cursor.getLong(42);
        return appUsage;
	}
	
	
    /**
     * <b>NOTE: in between <code>exportUsages</code> and 
     * {@link #importData(List,Calendar)} calls, <em>any change to
     * <code>usagePerApp</code> table in the database will be LOST</em>. </b>
     * 
     * @return all records of <code>usagePerApp</code> table as CSV lines.
     */
    public final List<String> exportUsages() {
        // No ORDER BY is used, so the rows come in whatever order SQLite returns them.
        String query = String.format("SELECT * FROM %s", "usagePerApp"); //$NON-NLS-1$ //$NON-NLS-2$
        Cursor cursor = database.rawQuery(query, null);
        
        // Prepare imsi timezone cache
        long prevImsi = 0;
        TimeZone planTimeZone = null;
        
        // Transform table content to in-memory representation
        List<String> exportRows = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                // Extract timeZone once per imsi
                long imsi = cursor.getLong(0);
                if (imsi != prevImsi) {
                    planTimeZone = settings.getPlanTimeZoneAt(imsi);
                    prevImsi = imsi;
                }

                // Each exported line has 37 comma-separated fields. These are columns 0 to 3, the
                // counters in 4 to 25, the formatted timestamp 26, and 27 to 36. Columns 37 to 42
                // are not written.
                StringBuffer sb = new StringBuffer();
                sb.append(cursor.getLong(0));  
                sb.append(",").append(cursor.getInt(1)); // uid //$NON-NLS-1$
                // The package name is wrapped in single quotes without escaping, unlike the label
                // below.
                sb.append(",'").append(cursor.getString(2)).append('\'');  // pkg names //$NON-NLS-1$
                // The label is made safe for the comma split in importData. For example, Mail,
                // Chat becomes 'Mail| Chat' and Don't becomes 'Don''t'; bindImportedField turns
                // them back. A newline becomes a space and is not restored.
                String label = cursor.getString(3)
                                .replace(',', '|')
                                .replace("'", "''")  // Apostrophes must be doubled in raw SQL //$NON-NLS-1$ //$NON-NLS-2$
                                .replace('\n', ' ');
                sb.append(",'").append(label).append('\''); // labels, with \n turned into whitespace
                for (int i = 4; i <= 25; ++i) {
                    sb.append(',').append(cursor.getLong(i)); // other data
                }
                
                // Field 26 (lastUpdated) is a long => exported as a formatted date
                long lastUpdatedMs = cursor.getLong(26);
                // The timestamp is written as a date string in the SIM card's plan time zone
                // instead of raw milliseconds; importData converts field 26 back using the same
                // time zone lookup.
                String lastUpdatedStr = Util2.formatIsoDateTime(lastUpdatedMs, planTimeZone);
                sb.append(',').append(lastUpdatedStr);

                // Fields 27 to 36
                for (int i = 27; i <= 36; ++i) {
                    sb.append(',').append(cursor.getLong(i));
                }

                exportRows.add(sb.toString());
            }
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return exportRows;
    }
    
    /**
     * <b>NOTE: in between {@link #exportUsages()} and <code>importData</code>
     * calls, <em>any change to <code>usagePerApp</code> table in the database
     * will be LOST</em>. </b>
     * 
     * @param usageLines application usage data, under the form of CSV lines.
     * @param importDate used to check the validity of calendars imported with data.
     */
    public final void importData(List<String> usageLines, Calendar importDate) {
        // An empty list returns at once, so neither the import nor the purge of other SIM cards'
        // rows takes place.
        if (usageLines.isEmpty()) {
            return;
        }
        AppUsageManager appUsageTracker = AppUsageManager.getInstance(context, settings);
        // Maps uid to AppGroup for the apps currently monitored. Rows whose final uid is not a key
        // here are skipped.
        Map<Integer, AppGroup> installedApps = appUsageTracker.getMonitoredAppMap();
        
        // Populate pkg name -> uid map
        Map<String, Integer> packageUid = new HashMap<String, Integer>();
        for (AppGroup app : installedApps.values()) {
            // The key is each AppGroup's label, and it is later looked up with the quoted package
            // field of each row.
            packageUid.put(app.label, app.appUid);
        }
        
        SQLiteDatabase db = database;
        db.beginTransaction();
        SQLiteStatement importStatement = null;
        try {
            // This is compiled per call and closed in the finally block, unlike the shared
            // insertStatement. Its 43 placeholders follow the same column order.
            importStatement = db.compileStatement(
                    "REPLACE INTO usagePerApp VALUES " //$NON-NLS-1$
                    + "(?,?,?,?,?,?,?,?,?,?," //$NON-NLS-1$
                    + "?,?,?,?,?,?,?,?,?,?," //$NON-NLS-1$
                    + "?,?,?,?,?,?,?,?,?,?," //$NON-NLS-1$
                    + "?,?,?,?,?,?,?,?,?,?," //$NON-NLS-1$
                    + "?,?,?)"); //$NON-NLS-1$
            // These flags say whether each kind of period counter in the file is still current.
            // They are recomputed only when the IMSI changes between rows, so consecutive rows of
            // one SIM card share them.
            boolean importedDayValid = true, importedWeekValid = true, 
                    importedMonthValid = true, importedPlanValid = true, importedRoamingPlanValid = true;
            long importedImsi = 0;
            TimeZone tz = null;
            
            // A set of the IMSIs seen in the file, using a map with null values. It decides which
            // rows survive the purge at the end.
            Map<Long, Object> imsis = new HashMap<Long, Object>();

            // Parse imported rows
            int i = 0;
            for (String row : usageLines) {
                ++i; // Line index
                
                // Lines are trimmed first, so lines holding only whitespace are skipped as empty.
                row = row.trim();
                if (row.length() == 0) {
                    // Don't process empty lines
                    continue;
                }
                
                // split drops trailing empty strings, so a line ending in commas yields fewer
                // fields.
                String[] fields = row.split(",");
                // A 37-field line from exportUsages is padded to 43, and fields 37 to 42 get "-1".
                // A line with fewer than 37 fields also leaves nulls in its missing middle slots,
                // which bindImportedField binds as SQL NULL.
                if (fields.length < 43) {
                    // => Update to 43 fields with defaults
                    String[] tmp = new String[43];
                    System.arraycopy(fields, 0, tmp, 0, fields.length);
                    tmp[37] = tmp[38] = tmp[39] = tmp[40] = tmp[41] = tmp[42] = "-1";
                    fields = tmp;
                }
                // After padding, this only triggers for lines with more than 43 fields. It throws,
                // which rolls back the whole import.
                if (fields.length != 43) {
                    throw new LoggedException(LOG_TAG, "Invalid format in line %d", i);  //$NON-NLS-1$
                 }

                // Get imsi
                long imsi = Long.valueOf(fields[0]);
                // The IMSI is recorded before the installed-app check, so a SIM card whose rows
                // are all skipped is still kept by the purge.
                imsis.put(imsi, null);
                
                // Update information relative to imsi
                if (imsi != importedImsi) {
                    importedImsi = imsi;
                    tz = settings.getPlanTimeZoneAt(imsi);

                    // The day counters in the file count as valid when importDate is at or after
                    // the start of today in the plan time zone. For example, a date taken
                    // yesterday is earlier, so the day flag becomes false.
                    if (importDate.compareTo(Util2.truncateToDay(tz)) >= 0) {
                        importedDayValid = true;
                    } else {
                        importedDayValid = false;
                    }
                    if (importDate.compareTo(Util2.getStartOfWeek(tz)) >= 0) {
                        importedWeekValid = true;
                    } else {
                        importedWeekValid = false;
                    }
                    if (importDate.compareTo(Util2.getStartOfMonth(tz)) >= 0) {
                        importedMonthValid = true;
                    } else {
                        importedMonthValid = false;
                    }
                    // No timezone for date checks
                    if (importDate.compareTo(settings.getQuotaStartCalendarAt(imsi)) >= 0) {
                        importedPlanValid = true;
                    } else {
                        importedPlanValid = false;
                    }
                    if (importDate.compareTo(settings.getRoamingStartCalendarAt(imsi)) >= 0) {
                        importedRoamingPlanValid = true;
                    } else {
                        importedRoamingPlanValid = false;
                    }
                }
                
                // Fetch uid
                int appUid = Integer.valueOf(fields[1]);
                
                // Fix uid for app
                String pkg = fields[2];
                // The lookup uses the raw field, quotes included. The uid is only rewritten when
                // the map holds this exact text and its uid differs.
                Integer currentUid = packageUid.get(pkg);
                if (currentUid != null && currentUid != appUid) {
                    // The package is installed under another uid: use the current one
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, String.format("importData: Adjusted appUid (%d -> %d) for app %s in imported data",  //$NON-NLS-1$
                                appUid, currentUid, pkg));
                    }
                    appUid = currentUid;
                    // The fields array is updated too, because the whole array, not appUid, is
                    // what gets bound into the row.
                    fields[1] = Integer.toString(appUid);
                }
                
                // Is app currently installed?
                if (!installedApps.containsKey(appUid)) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, String.format("importData: ignored row (line %d) for appUid %d: doesn't correspond to an installed app",   //$NON-NLS-1$
                                i, appUid));
                    }
                    continue;
                }

                // Check if a database entry matches that record 
                AppUsage existingUsage = loadAppUsage(imsi, appUid);
                if (existingUsage != null) {
                    WifiUsage existingQuota = existingUsage.quota;
                    
                    // Restore actual data:
                    // - If imported daily data is older, restore daily usage fields to values in current database
                    // - If imported weekly data is older, restore weekly usage fields to values in current database
                    // - If imported monthly data is older, restore monthly usage fields to values in current database
                    if (importedDayValid == false) {
                        fields[ 6] = Long.toString(existingUsage.rxDay);
                        fields[ 7] = Long.toString(existingUsage.txDay);
                        fields[16] = Long.toString(existingUsage.rxRoamingDay);
                        fields[17] = Long.toString(existingUsage.txRoamingDay);
                        fields[29] = Long.toString(existingQuota.rxDay);
                        fields[30] = Long.toString(existingQuota.txDay);
                    }
                    if (importedWeekValid == false) {
                        fields[ 8] = Long.toString(existingUsage.rxWeek);
                        fields[ 9] = Long.toString(existingUsage.txWeek);
                        fields[18] = Long.toString(existingUsage.rxRoamingWeek);
                        fields[19] = Long.toString(existingUsage.txRoamingWeek);
                        fields[31] = Long.toString(existingQuota.rxWeek);
                        fields[32] = Long.toString(existingQuota.txWeek);
                    }
                    if (importedMonthValid == false) {
                        fields[10] = Long.toString(existingUsage.rxMonth);
                        fields[11] = Long.toString(existingUsage.txMonth);
                        fields[20] = Long.toString(existingUsage.rxRoamingMonth);
                        fields[21] = Long.toString(existingUsage.txRoamingMonth);
                        fields[33] = Long.toString(existingQuota.rxMonth);
                        fields[34] = Long.toString(existingQuota.txMonth);
                    }
                    if (importedPlanValid == false) {
                        fields[ 4] = Long.toString(existingUsage.rxPlan);
                        fields[ 5] = Long.toString(existingUsage.txPlan);
                        fields[27] = Long.toString(existingQuota.rxPlan);
                        fields[28] = Long.toString(existingQuota.txPlan);
                    }
                    // Roaming plan counters have no Wi-Fi counterpart, so only fields 14 and 15
                    // are restored here.
                    if (importedRoamingPlanValid == false) {
                        fields[14] = Long.toString(existingUsage.rxRoamingPlan);
                        fields[15] = Long.toString(existingUsage.txRoamingPlan);
                    }
                    
                    // Always keep the current values of the following fields
                    fields[24] = Long.toString(existingUsage.rxLast);
                    fields[25] = Long.toString(existingUsage.txLast);

                    fields[37] = Long.toString(existingUsage.rxLastNsDay);
                    fields[38] = Long.toString(existingUsage.txLastNsDay);
                    fields[39] = Long.toString(existingUsage.rxLastNsDayWimax);
                    fields[40] = Long.toString(existingUsage.txLastNsDayWimax);

                    fields[41] = Long.toString(existingQuota.rxNsDay);
                    fields[42] = Long.toString(existingQuota.txNsDay);
                }

                // lastUpdated (field 26)
                RawUsageDaoImpl.convertTimestamp(fields, 26, tz);
                
                // Insert row in table
                importStatement.clearBindings();
                // Bind indexes are one-based, so field f goes to placeholder f+1. For example,
                // field 0 (the IMSI) fills placeholder 1.
                for (int f = 0; f < fields.length; ++f) {
                    bindImportedField(importStatement, f + 1, fields[f]);
                }
                importStatement.execute();
            }
            
            // Keep rows of the imported imsis and of the current SIM card
            long currentImsi  = SimCardHelper2.getImsiToUse(context, true, true);
            imsis.put(currentImsi, null);
            
            // Purge other records
            String sql = String.format("DELETE FROM %s WHERE imsi NOT IN (%s)", "usagePerApp", //$NON-NLS-1$ //$NON-NLS-2$
                    Util2.listToString(new ArrayList<Long>(imsis.keySet())));
            db.execSQL(sql);
        
            db.setTransactionSuccessful();
        } finally {
            if (importStatement != null) {
                importStatement.close();
            }
            db.endTransaction();
        }
    }

    /**
     * Reverses the text encoding of exportUsages for one field and chooses the SQLite type from
     * its form.
     */
    private static void bindImportedField(SQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
            return;
        }
        String v = value.trim();
        // A value in single quotes is treated as text. The quotes are removed, doubled apostrophes
        // become single, and pipes become commas, so 'Don''t| then' binds as Don't, then.
        if (v.length() >= 2 && v.charAt(0) == '\'' && v.charAt(v.length() - 1) == '\'') {
            stmt.bindString(index, v.substring(1, v.length() - 1).replace("''", "'").replace('|', ',')); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        // A value without quotes also gets pipes turned into commas before its type is decided.
        v = v.replace('|', ',');
        // The literal NULL, in any letter case, binds as SQL NULL.
        if ("NULL".equalsIgnoreCase(v)) { //$NON-NLS-1$
            stmt.bindNull(index);
            return;
        }
        try {
            // Whole numbers bind as integers. Anything else, such as "12.5" or a date string,
            // falls back to text.
            stmt.bindLong(index, Long.parseLong(v));
        } catch (NumberFormatException e) {
            stmt.bindString(index, v);
        }
    }
    
    public final OperationResult updateImsi(long oldImsi, long newImsi) {
        try {
            SQLiteDatabase db = database;
            db.beginTransaction();
            try {
                // Delete existing usage for new imsi
                db.delete("usagePerApp", "imsi=?", new String[] {Long.toString(newImsi)});  //$NON-NLS-1$ //$NON-NLS-2$
                
                // Both IMSIs are longs formatted straight into the SQL text, not bound as
                // arguments.
                String sql = String.format("UPDATE %s SET imsi=%s WHERE imsi=%s",  //$NON-NLS-1$
                        "usagePerApp", newImsi, oldImsi);  //$NON-NLS-1$
                db.execSQL(sql);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            
        } catch (Exception e) {
            // Any failure, including a rollback caused by the delete or the update, is returned as
            // a failed OperationResult instead of being thrown. The message names the table, the
            // exception class and its message.
            return new OperationResult(false, String.format("table %s: %s: %s",  //$NON-NLS-1$
                    "usagePerApp", e.getClass().getSimpleName(), e.getMessage()));  //$NON-NLS-1$
        }
        return OperationResult.SUCCESS;
    }

    /**
     * Lets a caller group several calls in one transaction. Android nests the transactions these
     * methods open inside it.
     */
    public final void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Ends without marking success. With Android's nested transactions, this rolls back everything
     * done since beginTransaction, including inner transactions marked successful.
     */
    public final void endTransaction() {
        database.endTransaction();
    }

    /**
     * Marks the current database transaction as successful and ends it.
     */
    public final void commitTransaction() {
        // Must follow a beginTransaction on the same thread, or setTransactionSuccessful throws
        // IllegalStateException.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    
}
