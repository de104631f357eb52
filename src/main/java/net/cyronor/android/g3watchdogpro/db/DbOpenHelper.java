package net.cyronor.android.g3watchdogpro.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.exception.AppException;

public class DbOpenHelper extends SQLiteOpenHelper {
	/** WARNING: Don't increment this without thinking through consequences
	 * regarding the DB upgrade logic (!!)
	 */
	private static final int schema_version = 8;
	/**
	 * Set lazily by getInstance(Context) under the class lock and never cleared, so every later
	 * caller shares this one helper.
	 */
	private static DbOpenHelper instance = null;

	/**
	 * The helper is built with the application context, so it does not hold on to an Activity.
	 * Once the instance exists, later calls ignore ctx and return it.
	 */
	public static synchronized DbOpenHelper getInstance(Context ctx) {
		if (instance == null)
			instance = new DbOpenHelper(ctx.getApplicationContext());
		return instance;
	}

	/**
	 * Call it when you are guaranteed that the single instance of {@link DbOpenHelper}
	 * has indeed been created (for instance, after you called {@link DbOpenHelper#getInstance(Context)} earlier)
	 * 
	 * @return The single instance of {@link DbOpenHelper}
	 */
	public static synchronized DbOpenHelper getInstance() {
		// Throws AppException rather than returning null when no getInstance(Context) call has yet
		// run in this process.
		if (instance == null)
			throw new AppException("3gwp.DbOpenHelper", "Can't get DbOpenHelper singleton: not created yet.");
		return instance;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain a helper. The version passed here decides
	 * whether the framework runs onCreate or onUpgrade.
	 */
	private DbOpenHelper(Context context) {
		super(
				context.getApplicationContext(), 
						"g3wProDb",
						null, /* no custom CursorFactory */
						schema_version);
	}

	/**
	 * Runs once, when the database file has no schema yet. IF NOT EXISTS keeps each CREATE
	 * harmless if a table is already present.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		final String dbName = "g3wProDb";
		Log.i("3gwp.DbOpenHelper", String.format(
				"Created database %s (in file %s)", 
				dbName, db.getPath()));
		{
			// Keyed by (imsi, day), so there is one row per subscriber per day. Each row holds
			// rx/tx, roaming and t totals for the day, week, month and plan, plus the
			// rxLast/txLast/tLast values. The columns rxLastWimax, txLastWimax,
			// roamingStartCountingDate and roamingPlan must match what onUpgrade adds in versions
			// 6 and 8.
			final String table = "usage";
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " ("
					+ "imsi INTEGER NOT NULL, "
					+ "day INTEGER NOT NULL, "
					+ "week INTEGER NOT NULL, "
					+ "month INTEGER NOT NULL, "
					+ "plan INTEGER NOT NULL, "
					+ "rxQuota INTEGER NOT NULL, "
					+ "txQuota INTEGER NOT NULL, "
					+ "rxDay INTEGER NOT NULL, "
					+ "txDay INTEGER NOT NULL, "
					+ "rxWeek INTEGER NOT NULL, "
					+ "txWeek INTEGER NOT NULL, "
					+ "rxMonth INTEGER NOT NULL, "
					+ "txMonth INTEGER NOT NULL, "
					
					+ "rxRoamingPlan INTEGER NOT NULL, "
					+ "txRoamingPlan INTEGER NOT NULL, "
					+ "rxRoamingDay INTEGER NOT NULL, "
					+ "txRoamingDay INTEGER NOT NULL, "
					+ "rxRoamingWeek INTEGER NOT NULL, "
					+ "txRoamingWeek INTEGER NOT NULL, "
					+ "rxRoamingMonth INTEGER NOT NULL, "
					+ "txRoamingMonth INTEGER NOT NULL, "
						
					+ "tQuota INTEGER NOT NULL, "
					+ "tDay INTEGER NOT NULL, "
					+ "tWeek INTEGER NOT NULL, "
					+ "tMonth INTEGER NOT NULL, "
					+ "tRoamingPlan INTEGER NOT NULL, "
					+ "tRoamingDay INTEGER NOT NULL, "
					+ "tRoamingWeek INTEGER NOT NULL, "
					+ "tRoamingMonth INTEGER NOT NULL, "
					
					+ "cxQuota INTEGER NOT NULL, "
					+ "cxDay INTEGER NOT NULL, "
					+ "cxWeek INTEGER NOT NULL, "
					+ "cxMonth INTEGER NOT NULL,"
					+ "startCountingDate INTEGER NOT NULL, "
					+ "rxLast INTEGER NOT NULL, "
					+ "txLast INTEGER NOT NULL, "
					+ "tLast INTEGER NOT NULL,"
					+ "lastUpdated INTEGER NOT NULL, "
					+ "rxLastWimax INTEGER NOT NULL, "
					+ "txLastWimax INTEGER NOT NULL, "
					+ "roamingStartCountingDate INTEGER NOT NULL, "
					+ "roamingPlan INTEGER NOT NULL, "
					+ "PRIMARY KEY (imsi, day)" + ")");

			Log.i("3gwp.DbOpenHelper", String.format(
					"Created table %s in database %s", table, dbName));
		}
		{
			// Uses the same (imsi, day) key as usage, with REAL cost columns beside the byte
			// counters. roamingPlan here must match the column added by the version-8 upgrade.
			final String table = "billedUsage";
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " ("
					+ "imsi INTEGER NOT NULL, "
					+ "day INTEGER NOT NULL, "
					+ "week INTEGER NOT NULL, "
					+ "month INTEGER NOT NULL, "
					+ "plan INTEGER NOT NULL, "
					
					+ "rxQuota INTEGER NOT NULL, "
					+ "txQuota INTEGER NOT NULL, "
					+ "rxDay INTEGER NOT NULL, "
					+ "txDay INTEGER NOT NULL, "
					+ "rxWeek INTEGER NOT NULL, "
					+ "txWeek INTEGER NOT NULL, "
					+ "rxMonth INTEGER NOT NULL, "
					+ "txMonth INTEGER NOT NULL, "
					
					+ "rxRoamingPlan INTEGER NOT NULL, "
					+ "txRoamingPlan INTEGER NOT NULL, "
					+ "rxRoamingDay INTEGER NOT NULL, "
					+ "txRoamingDay INTEGER NOT NULL, "
					+ "rxRoamingWeek INTEGER NOT NULL, "
					+ "txRoamingWeek INTEGER NOT NULL, "
					+ "rxRoamingMonth INTEGER NOT NULL, "
					+ "txRoamingMonth INTEGER NOT NULL, "
					+ "rxQuotaCost REAL NOT NULL, "
					+ "txQuotaCost REAL NOT NULL, "
					+ "rxRoamingCost REAL NOT NULL, "
					+ "txRoamingCost REAL NOT NULL, "
					+ "lastUpdated INTEGER NOT NULL, "
					+ "roamingPlan INTEGER NOT NULL, "
					+ "PRIMARY KEY (imsi, day)" + ")");

			Log.i("3gwp.DbOpenHelper", String.format(
					"Created table %s in database %s", table, dbName));
		}
		{
			// Keyed by (imsi, uid) rather than by day, so each app has a single row per subscriber
			// holding running totals. This includes the all-time columns and the Wi-Fi columns
			// that the version-7 upgrade adds.
			final String table = "usagePerApp";
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " ("
					+ "imsi INTEGER NOT NULL, "
					+ "uid INTEGER NOT NULL, "
					+ "packageName TEXT NOT NULL, "
					+ "labels TEXT NOT NULL, "
					
					+ "rxQuota INTEGER NOT NULL, "
					+ "txQuota INTEGER NOT NULL, "
					+ "rxDay INTEGER NOT NULL, "
					+ "txDay INTEGER NOT NULL, "
					+ "rxWeek INTEGER NOT NULL, "
					+ "txWeek INTEGER NOT NULL, "
					+ "rxMonth INTEGER NOT NULL, "
					+ "txMonth INTEGER NOT NULL, "
					+ "rxAllTime INTEGER NOT NULL, "
					+ "txAllTime INTEGER NOT NULL, "
						
					+ "rxRoamingPlan INTEGER NOT NULL, "
					+ "txRoamingPlan INTEGER NOT NULL, "
					+ "rxRoamingDay INTEGER NOT NULL, "
					+ "txRoamingDay INTEGER NOT NULL, "
					+ "rxRoamingWeek INTEGER NOT NULL, "
					+ "txRoamingWeek INTEGER NOT NULL, "
					+ "rxRoamingMonth INTEGER NOT NULL, "
					+ "txRoamingMonth INTEGER NOT NULL, "
					+ "rxRoamingAllTime INTEGER NOT NULL, "
					+ "txRoamingAllTime INTEGER NOT NULL, "
						
					+ "rxLast INTEGER NOT NULL, "
					+ "txLast INTEGER NOT NULL, "
					+ "lastUpdated INTEGER NOT NULL, "
					+ "rxWifiPlan INTEGER NOT NULL, "
					+ "txWifiPlan INTEGER NOT NULL, "
					+ "rxWifiDay INTEGER NOT NULL, "
					+ "txWifiDay INTEGER NOT NULL, "
					+ "rxWifiWeek INTEGER NOT NULL, "
					+ "txWifiWeek INTEGER NOT NULL, "
					+ "rxWifiMonth INTEGER NOT NULL, "
					+ "txWifiMonth INTEGER NOT NULL, "
					+ "rxWifiAllTime INTEGER NOT NULL, "
					+ "txWifiAllTime INTEGER NOT NULL, "
					+ "PRIMARY KEY (imsi, uid)" + ")"
					);

			Log.i("3gwp.DbOpenHelper", String.format(
					"Created table %s in database %s", table, dbName));
		}
		{
			// This column list must stay identical to the literal CREATE statement in the
			// version-5 upgrade step, or fresh and upgraded installs will differ.
			final String table = "wifiUsage";
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " ("
					+ "imsi INTEGER NOT NULL, "
					+ "day INTEGER NOT NULL, "
					+ "week INTEGER NOT NULL, "
					+ "month INTEGER NOT NULL, "
					+ "plan INTEGER NOT NULL, "
					+ "rxPlan INTEGER NOT NULL, "
					+ "txPlan INTEGER NOT NULL, "
					
					+ "rxDay INTEGER NOT NULL, "
					+ "txDay INTEGER NOT NULL, "
					+ "rxWeek INTEGER NOT NULL, "
					+ "txWeek INTEGER NOT NULL, "
					+ "rxMonth INTEGER NOT NULL, "
					+ "txMonth INTEGER NOT NULL, "
					+ "rxLast INTEGER NOT NULL, "
					+ "txLast INTEGER NOT NULL, "
					+ "lastUpdated INTEGER NOT NULL, "
					+ "PRIMARY KEY (imsi, day)" + ")"
					);

			Log.i("3gwp.DbOpenHelper", String.format(
					"Created table %s in database %s", table, dbName));
		}
		{
			// Per-subscriber key/value store. The (imsi, name) key allows one value per setting
			// name per imsi, and every value is stored as TEXT.
			final String table = "settings";
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table + "("
					+ "imsi INTEGER NOT NULL, " + "name TEXT NOT NULL, "
					+ "value TEXT NOT NULL, " + "PRIMARY KEY (imsi, name)"
					+ ")");

			Log.i("3gwp.DbOpenHelper", String.format(
					"Created table %s in database %s", table, dbName));
		}
		{
			// One row per widget id, with boolean options stored as INTEGER. The upgrade defaults
			// for showTitle, vCentered, showBar and flag1 to flag3 only fill rows that already
			// existed. Here none of the columns has a DEFAULT, so every insert must supply each
			// column.
			final String table = "widget";
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" +
					"id INTEGER PRIMARY KEY, " +
					"periodType INTEGER NOT NULL, " +
					"usageDisplayMode INTEGER NOT NULL, " +
					"style INTEGER NOT NULL, " +
					"showPercent INTEGER NOT NULL, " +
					"showData INTEGER NOT NULL, " +
					"useColoredText INTEGER NOT NULL, " +
					"showConnectionStatus INTEGER NOT NULL, " +
					"percentStr TEXT NOT NULL, " +
					"usageStr TEXT NOT NULL, " +
					"status INTEGER NOT NULL, " +
					"statusColor INTEGER NOT NULL, " +
					"isConnected INTEGER NOT NULL, " +
					"isRoaming INTEGER NOT NULL, " +
					"showTitle INTEGER NOT NULL, " +
					"vCentered INTEGER NOT NULL, " +
					"showBar INTEGER NOT NULL, " +
					"flag1 INTEGER NOT NULL, " +
					"flag2 INTEGER NOT NULL, " +
					"flag3 INTEGER NOT NULL" +
					")");

			Log.i("3gwp.DbOpenHelper", String.format(
					"Created table %s in database %s", table, dbName));
		}
	}

	/**
	 * Each block runs when oldVersion is below its target. For example, a database at version 3
	 * gets steps 4 through 8, in that order. The steps are cumulative, so they must not be
	 * reordered or dropped: later steps assume the earlier columns and tables exist.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		assert(newVersion == schema_version);
		if (oldVersion < 2) {
			Log.i("3gwp.DbOpenHelper", "Upgrading DB schema to version 2");
			// SQLite requires a DEFAULT when adding a NOT NULL column, so that existing rows get a
			// value. Here, widgets that already exist get showTitle = 1.
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN showTitle INTEGER NOT NULL DEFAULT 1", "widget"));					
		}
		if (oldVersion < 3) {
			Log.i("3gwp.DbOpenHelper", "Upgrading DB schema to version 3");
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN vCentered INTEGER NOT NULL DEFAULT 0", "widget"));					
		}
		if (oldVersion < 4) {
			Log.i("3gwp.DbOpenHelper", "Upgrading DB schema to version 4");
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN showBar INTEGER NOT NULL DEFAULT 1", "widget"));					
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN flag1 INTEGER NOT NULL DEFAULT 0", "widget"));					
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN flag2 INTEGER NOT NULL DEFAULT 0", "widget"));					
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN flag3 INTEGER NOT NULL DEFAULT 0", "widget"));					
		}
		if (oldVersion < 5) {
			Log.i("3gwp.DbOpenHelper", "Upgrading DB schema to version 5");
			db.execSQL("CREATE TABLE IF NOT EXISTS wifiUsage (imsi INTEGER NOT NULL, day INTEGER NOT NULL, week INTEGER NOT NULL, month INTEGER NOT NULL, plan INTEGER NOT NULL, rxPlan INTEGER NOT NULL, txPlan INTEGER NOT NULL, rxDay INTEGER NOT NULL, txDay INTEGER NOT NULL, rxWeek INTEGER NOT NULL, txWeek INTEGER NOT NULL, rxMonth INTEGER NOT NULL, txMonth INTEGER NOT NULL, rxLast INTEGER NOT NULL, txLast INTEGER NOT NULL, lastUpdated INTEGER NOT NULL, PRIMARY KEY (imsi, day))");
		}
		if (oldVersion < 6) {
			Log.i("3gwp.DbOpenHelper", "Upgrading DB schema to version 6");
			// Existing usage rows receive -1 in both new columns, not 0.
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN rxLastWimax INTEGER NOT NULL DEFAULT -1", "usage"));					
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN txLastWimax INTEGER NOT NULL DEFAULT -1", "usage"));					
		}
		if (oldVersion < 7) {
			Log.i("3gwp.DbOpenHelper", "Upgrading DB schema to version 7");
			// The %%s survives the first format as a literal %s, and the second format inside the
			// loop fills in each column name. For example, rxWifiPlan yields ALTER TABLE
			// usagePerApp ADD COLUMN rxWifiPlan INTEGER NOT NULL DEFAULT 0.
			final String sql = String.format("ALTER TABLE %s ADD COLUMN %%s INTEGER NOT NULL DEFAULT 0", "usagePerApp");					
			final String[] columns = new String[]{
					"rxWifiPlan", "txWifiPlan", 
					"rxWifiDay", "txWifiDay", 
					"rxWifiWeek", "txWifiWeek", 
					"rxWifiMonth", "txWifiMonth", 
					"rxWifiAllTime", "txWifiAllTime", 
			};
			for (String c : columns) {
				db.execSQL(String.format(sql, c));
			}
		}
		if (oldVersion < 8) {
			Log.i("3gwp.DbOpenHelper", "Upgrading DB schema to version 8");
			// The new roaming columns start as copies of the existing plan and startCountingDate
			// values, so each upgraded row begins with its roaming values equal to its non-roaming
			// ones.
			addColumnCopy(db, "usage", "roamingStartCountingDate", "startCountingDate");
			addColumnCopy(db, "usage", "roamingPlan", "plan");
			addColumnCopy(db, "billedUsage", "roamingPlan", "plan");
		}
	}
	
	/**
	 * Adds an INTEGER column defaulting to 0, then copies oldColumn into it on every row. Example:
	 * a usage row with plan 5 ends up with roamingPlan 5. The table and column names are formatted
	 * straight into the SQL, and the shown callers pass only fixed names.
	 */
	private static void addColumnCopy(SQLiteDatabase db, String t, String newColumn, String oldColumn) {
		db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 0", t, newColumn));
		db.execSQL(String.format("UPDATE %s SET %s = %s", t, newColumn, oldColumn));
	}
	
	/**
	 * Sanitize a string that is to be used as a single quoted argument for an SQL query
	 */
	public static String escapeQuotes(String arg) {
		// Doubles each single quote, as SQLite expects inside a quoted literal. Example: it's
		// becomes it''s.
		return arg.replace("'", "''");
	}


	/**
	 * Access/log a bunch of useful PRAGMAs
	 */
	public void logPragmas() {
		for (String pragma : new String[]{
				"fullfsync", 
				"journal_mode", 
				"synchronous", 
				"temp_store", 
				}) {
			String result = queryPragma(pragma);
			if (result != null)
				Log.i("3gwp.DbOpenHelper", String.format("PRAGMA %s = %s", pragma, result));
		}
	}
	
	private String queryPragma(String pragma) {
		String result = null;
		Cursor cursor = getWritableDatabase().rawQuery(String.format("PRAGMA %s", pragma), null);
		try {
			int rows = cursor.getCount();
			if (rows > 0) {
				// Only retrieve first record
				cursor.moveToFirst();
				result = cursor.getString(0);
			}
		} finally {
			// Closed in finally, so the cursor is released even if reading it throws.
			cursor.close();
		}
		return result;
	}
}
