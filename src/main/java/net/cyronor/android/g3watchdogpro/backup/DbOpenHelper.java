package net.cyronor.android.g3watchdogpro.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.error.LoggedException;

public class DbOpenHelper extends SQLiteOpenHelper {

  private static final String LOG_TAG = "3gwp.DbOpenHelper";

  /**
   * The one shared helper, created lazily by getInstance; both static accessors are synchronized
   * on the class, so reads and the first write of this field never race.
   */
  private static DbOpenHelper instance;

  /**
   * SQLiteOpenHelper compares this with the version stored in the database file and calls
   * onUpgrade when the stored one is lower. Each bump therefore needs a matching step in onUpgrade
   * and the same columns in onCreate.
   */
  private static final int VERSION = 9;

  private static final String DB_NAME = "g3wProDb";

  /**
   * onCreate and onUpgrade build their SQL from these names, so renaming one here changes which
   * table they create or alter.
   */
  public static final String usageTable = "usage";
  public static final String billedUsageTable = "billedUsage";
  public static final String usagePerAppTable = "usagePerApp";
  public static final String settingsTable = "settings";
  public static final String widgetTable = "widget";
  public static final String wifiUsageTable = "wifiUsage";

  public static final String separator = ",";
  /**
   * A backslash followed by the comma, so escapeSeparators turns "a,b" into "a\,b" and
   * unescapeSeparators turns it back.
   */
  public static final String escapedSeparator = "\\" + separator;


  /**
   * Synchronized so two threads calling at once cannot build two helpers over one file. Only the
   * first caller's context is used, reduced to the application context so the singleton never
   * holds an Activity; later ctx arguments are ignored.
   */
  public static synchronized DbOpenHelper getInstance(Context ctx) {
    if (instance == null) {
      instance = new DbOpenHelper(ctx.getApplicationContext());
    }
    return  instance;
  }


  /**
   * For callers without a Context: returns the helper only if getInstance already ran in this
   * process, and otherwise throws LoggedException.
   */
  public static synchronized DbOpenHelper getExistingInstance() {
    if (instance == null) {
      throw new LoggedException(LOG_TAG, "Can't get DbOpenHelper singleton: not created yet.");
    }
    return  instance;
  }


  /**
   * The null CursorFactory selects default cursors. Nothing is opened here: the file is opened,
   * and onCreate or onUpgrade run, on the first getWritableDatabase or getReadableDatabase call.
   */
  private DbOpenHelper(Context ctx) {
    super(ctx.getApplicationContext(), DB_NAME, null, VERSION);
  }


  /**
   * Runs only when the database file has no schema yet, and builds the final version-9 layout at
   * once, so no upgrade step runs for a new install. Any column added by a future upgrade step
   * must also be added here, or new and upgraded databases will differ.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    // Every CREATE below uses IF NOT EXISTS. The usage table that follows is keyed by (imsi, day),
    // so it holds at most one row per imsi per day; a plain INSERT of an existing pair fails with
    // a constraint error.
    Log.i(LOG_TAG, String.format("Created database %s (in file %s)", DB_NAME, db.getPath()));

    // noinspection SpellCheckingInspection
    db.execSQL("CREATE TABLE IF NOT EXISTS " +
        usageTable + " (" +
          "imsi INTEGER NOT NULL, " +
          "day INTEGER NOT NULL, " +
          "week INTEGER NOT NULL, " +
          "month INTEGER NOT NULL, " +
          "plan INTEGER NOT NULL, " +
          "rxQuota INTEGER NOT NULL, " +
          "txQuota INTEGER NOT NULL, " +
          "rxDay INTEGER NOT NULL, " +
          "txDay INTEGER NOT NULL, " +
          "rxWeek INTEGER NOT NULL, " +
          "txWeek INTEGER NOT NULL, " +
          "rxMonth INTEGER NOT NULL, " +
          "txMonth INTEGER NOT NULL, " +
          "rxRoamingPlan INTEGER NOT NULL, " +
          "txRoamingPlan INTEGER NOT NULL, " +
          "rxRoamingDay INTEGER NOT NULL, " +
          "txRoamingDay INTEGER NOT NULL, " +
          "rxRoamingWeek INTEGER NOT NULL, " +
          "txRoamingWeek INTEGER NOT NULL, " +
          "rxRoamingMonth INTEGER NOT NULL, " +
          "txRoamingMonth INTEGER NOT NULL, " +
          "tQuota INTEGER NOT NULL, " +
          "tDay INTEGER NOT NULL, " +
          "tWeek INTEGER NOT NULL, " +
          "tMonth INTEGER NOT NULL, " +
          "tRoamingPlan INTEGER NOT NULL, " +
          "tRoamingDay INTEGER NOT NULL, " +
          "tRoamingWeek INTEGER NOT NULL, " +
          "tRoamingMonth INTEGER NOT NULL, " +
          "cxQuota INTEGER NOT NULL, " +
          "cxDay INTEGER NOT NULL, " +
          "cxWeek INTEGER NOT NULL, " +
          "cxMonth INTEGER NOT NULL," +
          "startCountingDate INTEGER NOT NULL, " +
          "rxLast INTEGER NOT NULL, " +
          "txLast INTEGER NOT NULL, " +
          "tLast INTEGER NOT NULL," +
          "lastUpdated INTEGER NOT NULL, " +
          "rxLastWimax INTEGER NOT NULL, " +
          "txLastWimax INTEGER NOT NULL, " +
          "roamingStartCountingDate INTEGER NOT NULL, " +
          "roamingPlan INTEGER NOT NULL, " +
          "rxNsDay INTEGER NOT NULL, " +
          "txNsDay INTEGER NOT NULL, " +
          "rxNsDayWimax INTEGER NOT NULL, " +
          "txNsDayWimax INTEGER NOT NULL, " +
          "PRIMARY KEY (imsi, day)" +
        ")");

    Log.i(LOG_TAG, String.format("Created table %s in database %s", usageTable, DB_NAME));

    // noinspection SpellCheckingInspection
    db.execSQL("CREATE TABLE IF NOT EXISTS " +
        billedUsageTable + " (" +
          "imsi INTEGER NOT NULL, " +
          "day INTEGER NOT NULL, " +
          "week INTEGER NOT NULL, " +
          "month INTEGER NOT NULL, " +
          "plan INTEGER NOT NULL, " +
          "rxQuota INTEGER NOT NULL, " +
          "txQuota INTEGER NOT NULL, " +
          "rxDay INTEGER NOT NULL, " +
          "txDay INTEGER NOT NULL, " +
          "rxWeek INTEGER NOT NULL, " +
          "txWeek INTEGER NOT NULL, " +
          "rxMonth INTEGER NOT NULL, " +
          "txMonth INTEGER NOT NULL, " +
          "rxRoamingPlan INTEGER NOT NULL, " +
          "txRoamingPlan INTEGER NOT NULL, " +
          "rxRoamingDay INTEGER NOT NULL, " +
          "txRoamingDay INTEGER NOT NULL, " +
          "rxRoamingWeek INTEGER NOT NULL, " +
          "txRoamingWeek INTEGER NOT NULL, " +
          "rxRoamingMonth INTEGER NOT NULL, " +
          "txRoamingMonth INTEGER NOT NULL, " +
          "rxQuotaCost REAL NOT NULL, " +
          "txQuotaCost REAL NOT NULL, " +
          "rxRoamingCost REAL NOT NULL, " +
          "txRoamingCost REAL NOT NULL, " +
          "lastUpdated INTEGER NOT NULL, " +
          "roamingPlan INTEGER NOT NULL, " +
          "PRIMARY KEY (imsi, day)" +
        ")");

    // usagePerApp, created next, is keyed by (imsi, uid) rather than by day, so it keeps one
    // running row per uid for each imsi.
    Log.i(LOG_TAG, String.format("Created table %s in database %s", billedUsageTable, DB_NAME));

    // usagePerApp table.
    // noinspection SpellCheckingInspection
    db.execSQL("CREATE TABLE IF NOT EXISTS " +
        usagePerAppTable + " (" +
          "imsi INTEGER NOT NULL, " +
          "uid INTEGER NOT NULL, " +
          "packageName TEXT NOT NULL, " +
          "labels TEXT NOT NULL, " +
          "rxQuota INTEGER NOT NULL, " +
          "txQuota INTEGER NOT NULL, " +
          "rxDay INTEGER NOT NULL, " +
          "txDay INTEGER NOT NULL, " +
          "rxWeek INTEGER NOT NULL, " +
          "txWeek INTEGER NOT NULL, " +
          "rxMonth INTEGER NOT NULL, " +
          "txMonth INTEGER NOT NULL, " +
          "rxAllTime INTEGER NOT NULL, " +
          "txAllTime INTEGER NOT NULL, " +
          "rxRoamingPlan INTEGER NOT NULL, " +
          "txRoamingPlan INTEGER NOT NULL, " +
          "rxRoamingDay INTEGER NOT NULL, " +
          "txRoamingDay INTEGER NOT NULL, " +
          "rxRoamingWeek INTEGER NOT NULL, " +
          "txRoamingWeek INTEGER NOT NULL, " +
          "rxRoamingMonth INTEGER NOT NULL, " +
          "txRoamingMonth INTEGER NOT NULL, " +
          "rxRoamingAllTime INTEGER NOT NULL, " +
          "txRoamingAllTime INTEGER NOT NULL, " +
          "rxLast INTEGER NOT NULL, " +
          "txLast INTEGER NOT NULL, " +
          "lastUpdated INTEGER NOT NULL, " +
          "rxWifiPlan INTEGER NOT NULL, " +
          "txWifiPlan INTEGER NOT NULL, " +
          "rxWifiDay INTEGER NOT NULL, " +
          "txWifiDay INTEGER NOT NULL, " +
          "rxWifiWeek INTEGER NOT NULL, " +
          "txWifiWeek INTEGER NOT NULL, " +
          "rxWifiMonth INTEGER NOT NULL, " +
          "txWifiMonth INTEGER NOT NULL, " +
          "rxWifiAllTime INTEGER NOT NULL, " +
          "txWifiAllTime INTEGER NOT NULL, " +
          "rxLastNsDay INTEGER NOT NULL, " +
          "txLastNsDay INTEGER NOT NULL, " +
          "rxLastNsDayWimax INTEGER NOT NULL, " +
          "txLastNsDayWimax INTEGER NOT NULL, " +
          "rxWifiNsDay INTEGER NOT NULL, " +
          "txWifiNsDay INTEGER NOT NULL, " +
          "PRIMARY KEY (imsi, uid)" +
        ")");

    // The wifiUsage column list is repeated word for word in the version-5 upgrade step; changing
    // one copy without the other gives upgraded and new databases different schemas.
    Log.i(LOG_TAG, String.format("Created table %s in database %s", usagePerAppTable, DB_NAME));

    // wifiUsage table.
    db.execSQL("CREATE TABLE IF NOT EXISTS " +
        wifiUsageTable + " (" +
          "imsi INTEGER NOT NULL, " +
          "day INTEGER NOT NULL, " +
          "week INTEGER NOT NULL, " +
          "month INTEGER NOT NULL, " +
          "plan INTEGER NOT NULL, " +
          "rxPlan INTEGER NOT NULL, " +
          "txPlan INTEGER NOT NULL, " +
          "rxDay INTEGER NOT NULL, " +
          "txDay INTEGER NOT NULL, " +
          "rxWeek INTEGER NOT NULL, " +
          "txWeek INTEGER NOT NULL, " +
          "rxMonth INTEGER NOT NULL, " +
          "txMonth INTEGER NOT NULL, " +
          "rxLast INTEGER NOT NULL, " +
          "txLast INTEGER NOT NULL, " +
          "lastUpdated INTEGER NOT NULL, " +
          "rxNsDay INTEGER NOT NULL, " +
          "txNsDay INTEGER NOT NULL, " +
          "PRIMARY KEY (imsi, day)" +
        ")");

    // settings stores free text name/value pairs, one value per name for each imsi.
    Log.i(LOG_TAG, String.format("Created table %s in database %s", wifiUsageTable, DB_NAME));

    // noinspection SpellCheckingInspection
    db.execSQL("CREATE TABLE IF NOT EXISTS " +
        settingsTable + "(" +
          "imsi INTEGER NOT NULL, " +
          "name TEXT NOT NULL, " +
          "value TEXT NOT NULL, " +
          "PRIMARY KEY (imsi, name)" +
        ")");

    // In SQLite, id INTEGER PRIMARY KEY aliases the rowid, so an insert without an id gets the
    // next free integer.
    Log.i(LOG_TAG, String.format("Created table %s in database %s", settingsTable, DB_NAME));

    // widget table.
    // noinspection SpellCheckingInspection
    db.execSQL("CREATE TABLE IF NOT EXISTS " +
        widgetTable + " (" +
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

    Log.i(LOG_TAG, String.format("Created table %s in database %s", widgetTable, DB_NAME));
  }


  /**
   * The steps are separate ifs, not else-ifs, so they accumulate. From stored version 3, for
   * example, steps 4, 5, 6, 7, 8 and 9 all run in that order. Each step may rely on the columns
   * added by the steps before it.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // States that the steps below end exactly at VERSION.
    assert newVersion == VERSION;

    // SQLite only adds a NOT NULL column when it has a non-null DEFAULT, which every existing row
    // then receives; here existing widgets get showTitle 1.
    if (oldVersion < 2) {
      Log.i(LOG_TAG, "Upgrading DB schema to version 2");
      db.execSQL(
          String.format("ALTER TABLE %s ADD COLUMN showTitle INTEGER NOT NULL DEFAULT 1",
              widgetTable));
    }

    if (oldVersion < 3) {
      Log.i(LOG_TAG, "Upgrading DB schema to version 3");
      db.execSQL(
          String.format("ALTER TABLE %s ADD COLUMN vCentered INTEGER NOT NULL DEFAULT 0",
              widgetTable));
    }

    // Version 4 adds four widget columns in one step: showBar defaults to 1 and the three flags to
    // 0.
    if (oldVersion < 4) {
      Log.i(LOG_TAG, "Upgrading DB schema to version 4");
      db.execSQL(
          String.format("ALTER TABLE %s ADD COLUMN showBar INTEGER NOT NULL DEFAULT 1",
              widgetTable));
      db.execSQL(
          String.format("ALTER TABLE %s ADD COLUMN flag1 INTEGER NOT NULL DEFAULT 0",
              widgetTable));
      db.execSQL(
          String.format("ALTER TABLE %s ADD COLUMN flag2 INTEGER NOT NULL DEFAULT 0",
              widgetTable));
      db.execSQL(
          String.format("ALTER TABLE %s ADD COLUMN flag3 INTEGER NOT NULL DEFAULT 0",
              widgetTable));
    }

    // Creates wifiUsage already holding rxNsDay and txNsDay, the same layout onCreate uses.
    if (oldVersion < 5) {
      Log.i(LOG_TAG, "Upgrading DB schema to version 5");
      db.execSQL("CREATE TABLE IF NOT EXISTS " +
          wifiUsageTable + " (" +
            "imsi INTEGER NOT NULL, " +
            "day INTEGER NOT NULL, " +
            "week INTEGER NOT NULL, " +
            "month INTEGER NOT NULL, " +
            "plan INTEGER NOT NULL, " +
            "rxPlan INTEGER NOT NULL, " +
            "txPlan INTEGER NOT NULL, " +
            "rxDay INTEGER NOT NULL, " +
            "txDay INTEGER NOT NULL, " +
            "rxWeek INTEGER NOT NULL, " +
            "txWeek INTEGER NOT NULL, " +
            "rxMonth INTEGER NOT NULL, " +
            "txMonth INTEGER NOT NULL, " +
            "rxLast INTEGER NOT NULL, " +
            "txLast INTEGER NOT NULL, " +
            "lastUpdated INTEGER NOT NULL, " +
            "rxNsDay INTEGER NOT NULL, " +
            "txNsDay INTEGER NOT NULL, " +
            "PRIMARY KEY (imsi, day)" +
          ")");
    }

    // Existing usage rows get -1 in the two new Wimax columns rather than 0.
    if (oldVersion < 6) {
      Log.i(LOG_TAG, "Upgrading DB schema to version 6");
      db.execSQL(String.format("ALTER TABLE %s ADD COLUMN rxLastWimax INTEGER NOT NULL DEFAULT -1",
          usageTable));
      db.execSQL(String.format("ALTER TABLE %s ADD COLUMN txLastWimax INTEGER NOT NULL DEFAULT -1",
          usageTable));
    }

    if (oldVersion < 7) {
      Log.i(LOG_TAG, "Upgrading DB schema to version 7");
      // The doubled %% survives this first format as a single %s, which the loop fills in. For
      // rxWifiPlan the result is "ALTER TABLE usagePerApp ADD COLUMN rxWifiPlan INTEGER NOT NULL
      // DEFAULT 0".
      String sqlTemplate =
          String.format("ALTER TABLE %s ADD COLUMN %%s INTEGER NOT NULL DEFAULT 0", usagePerAppTable);
      String[] columns = {
          "rxWifiPlan", "txWifiPlan", "rxWifiDay", "txWifiDay", "rxWifiWeek", "txWifiWeek",
          "rxWifiMonth", "txWifiMonth", "rxWifiAllTime", "txWifiAllTime"
      };
      for (String column : columns) {
        db.execSQL(String.format(sqlTemplate, column));
      }
    }

    // Unlike the other steps, the new roaming columns start as per-row copies of existing columns,
    // not as a constant default.
    if (oldVersion < 8) {
      Log.i(LOG_TAG, "Upgrading DB schema to version 8");
      addCopiedColumn(db, usageTable, "roamingStartCountingDate", "startCountingDate");
      addCopiedColumn(db, usageTable, "roamingPlan", "plan");
      addCopiedColumn(db, billedUsageTable, "roamingPlan", "plan");
    }

    if (oldVersion < 9) {
      Log.i(LOG_TAG, "Upgrading DB schema to version 9");
      db.execSQL(String.format("ALTER TABLE %s ADD COLUMN rxNsDay INTEGER NOT NULL DEFAULT -1",
          usageTable));
      db.execSQL(String.format("ALTER TABLE %s ADD COLUMN txNsDay INTEGER NOT NULL DEFAULT -1",
          usageTable));
      db.execSQL(String.format("ALTER TABLE %s ADD COLUMN rxNsDayWimax INTEGER NOT NULL DEFAULT -1",
          usageTable));
      db.execSQL(String.format("ALTER TABLE %s ADD COLUMN txNsDayWimax INTEGER NOT NULL DEFAULT -1",
          usageTable));
      // Step 5 already creates wifiUsage with these columns when it runs in this same upgrade.
      if (oldVersion >= 5) {
        // From stored version 4, step 5 has just created wifiUsage with these columns, and adding
        // them again would fail with a duplicate column error. From version 5 up, the table
        // existed earlier without them, so they are added here.
        db.execSQL(String.format("ALTER TABLE %s ADD COLUMN rxNsDay INTEGER NOT NULL DEFAULT -1",
            wifiUsageTable));
        db.execSQL(String.format("ALTER TABLE %s ADD COLUMN txNsDay INTEGER NOT NULL DEFAULT -1",
            wifiUsageTable));
      }
      // Also per-app usage table.
      db.execSQL(String.format("ALTER TABLE %s ADD COLUMN rxLastNsDay INTEGER NOT NULL DEFAULT -1",
          usagePerAppTable));
      db.execSQL(String.format("ALTER TABLE %s ADD COLUMN txLastNsDay INTEGER NOT NULL DEFAULT -1",
          usagePerAppTable));
      db.execSQL(String.format("ALTER TABLE %s ADD COLUMN rxLastNsDayWimax INTEGER NOT NULL DEFAULT -1",
          usagePerAppTable));
      db.execSQL(String.format("ALTER TABLE %s ADD COLUMN txLastNsDayWimax INTEGER NOT NULL DEFAULT -1",
          usagePerAppTable));
      db.execSQL(String.format("ALTER TABLE %s ADD COLUMN rxWifiNsDay INTEGER NOT NULL DEFAULT -1",
          usagePerAppTable));
      db.execSQL(String.format("ALTER TABLE %s ADD COLUMN txWifiNsDay INTEGER NOT NULL DEFAULT -1",
          usagePerAppTable));
    }
  }


  /**
   * Adds targetColumn with DEFAULT 0 so NOT NULL holds for existing rows. The UPDATE, with no
   * WHERE, then copies sourceColumn into it on every row: a row with plan 3 ends with roamingPlan
   * 3. Table and column names are pasted into the SQL unquoted.
   */
  private static void addCopiedColumn(SQLiteDatabase db, String table, String targetColumn,
      String sourceColumn) {
    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 0", table,
        targetColumn));
    db.execSQL(String.format("UPDATE %s SET %s = %s", table, targetColumn, sourceColumn));
  }


  public final String queryPragma(String pragmaName) {
    SQLiteDatabase db = getWritableDatabase();
    Cursor cursor = db.rawQuery(String.format("PRAGMA %s", pragmaName), null);
    try {
      String value = null;
      // On an empty cursor moveToFirst finds no row and getString would fail, so that case leaves
      // value null instead.
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        value = cursor.getString(0);
      }
      return value;
    }
    finally {
      // Runs on every exit, including when getString throws, so the cursor is always released.
      cursor.close();
    }
  }


  /**
   * Doubles each single quote, as SQLite expects inside a quoted literal: "it's" becomes "it''s".
   * value must not be null.
   */
  public static String escapeQuotes(String value) {

    return value.replace("'", "''");
  }


  /**
   * Puts a backslash before every comma: "x,y,z" becomes "x\,y\,z". Text joined with plain commas
   * can then be split at the unescaped ones. value must not be null.
   */
  public static String escapeSeparators(String value) {

    return value.replace(separator, escapedSeparator);
  }


  /**
   * Reverses escapeSeparators by replacing each backslash-comma pair with a bare comma, so "x\,y"
   * becomes "x,y". A lone backslash or a lone comma is left unchanged. value must not be null.
   */
  public static String unescapeSeparators(String value) {

    return value.replace(escapedSeparator, separator);
  }
}
