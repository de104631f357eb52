/*
 * Stores per-SIM and global settings as (imsi, name, value) rows in SQLite, with an in-memory
 * cache in front of the table. The single instance loads every row into the cache when it is
 * built. After that, each put, remove, import or IMSI move changes the table inside a transaction
 * and then updates the cache, so get can usually answer without a query. Typed getters and setters
 * turn values to and from strings, and IMSI -2 stands for global settings. Writes and loads also
 * copy the setting values into the error reporter's custom data.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.cyronor.android.g3watchdogpro.AppConstants;
import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

import org.acra.ACRA;

public class SettingsDao {

  /**
   * The first call builds the instance and loads all settings. Later calls return it and ignore
   * the context passed in.
   */
  public static synchronized SettingsDao getInstance(Context context) {
    if (_instance == null) {
      _instance = new SettingsDao(context);
    }
    return _instance;
  }

  private SettingsDao(Context context) {
    // Only the application context is kept, not the caller's context.
    this.context = context.getApplicationContext();
    database = DbOpenHelper.getInstance(this.context).getWritableDatabase();
    // The three statements are compiled once and reused. Each use binds its own arguments before
    // execute.
    insertStatement = database.compileStatement("INSERT OR REPLACE INTO settings VALUES (?,?,?)");
    deleteImsiNameStatement = database.compileStatement("DELETE FROM settings WHERE imsi=? AND name=?");
    deleteNameStatement = database.compileStatement("DELETE FROM settings WHERE name=?");
    // The cache must be built after the statements and the database field are set, because
    // getAllSettings reads through database.
    cache = new SettingsCache(this, getAllSettings());
  }

  public final synchronized List<SettingRow> getAllSettings() {
    Cursor cur = null;
    // Rows are read by position, so the table's columns must be imsi, name and value in that
    // order.
    cur = database.query("settings", null, null, null, null, null, "imsi,name");

    List<SettingRow> rows = new ArrayList<SettingRow>();
    try {
      while (cur.moveToNext()) {
        SettingRow row = new SettingRow(this);
        row.imsi = cur.getLong(0);
        row.name = cur.getString(1);
        row.value = cur.getString(2);
        rows.add(row);
      }
    }
    finally {
      cur.close();
    }
    if (Log.isLoggable(_TAG, Log.VERBOSE)) {
      Log.v(_TAG, "Got ALL settings from base");
    }
    return rows;
  }

  /**
   * Deleting with the where clause "1" removes every row and still returns the count. Called from
   * importSettings, it runs nested inside that transaction, so the delete lasts only if the outer
   * transaction commits.
   */
  private synchronized int clearSettings() {
    database.beginTransaction();
    int deletedCtr = 0;
    try {
      deletedCtr = database.delete("settings", "1", null);
      database.setTransactionSuccessful();
      // Synchronise cache as soon as DB has been updated:
      cache.entries.clear();
      if (Log.isLoggable(_TAG, Log.INFO)) {
        Log.i(_TAG, "clearSettings: All settings deleted from DB");
      }
    }
    finally {
      database.endTransaction();
    }
    return deletedCtr;
  }

  public final synchronized void importSettings(List dataRows) {
    database.beginTransaction();
    try {
      clearSettings();
      for (Iterator iter = dataRows.iterator(); iter.hasNext();) {
        String line = (String) iter.next();
        // A limit of 3 splits only at the first two commas, so values may contain commas. For
        // example, "-2,'a','x,y'" gives "-2", "'a'" and "'x,y'".
        String[] fields = line.split(",", 3);
        // Assertions are usually off on Android. A line with fewer than two commas then fails at
        // fields[2], or at fields[1] if it has no comma, and the exception rolls the whole import
        // back.
        assert fields.length == 3;
        String settingName = fields[1].trim();
        // Only the leading quote is removed, which is enough for the startsWith checks below. The
        // stored name is unquoted in full later.
        if (settingName.startsWith("'")) {
          settingName = settingName.substring(1);
        }
        // Widget settings are not imported.
        if (!settingName.startsWith("widget")) {
          String settingValue = fields[2];
          // The replacement is written quoted, for example "'false'", so unquoteSqlLiteral strips
          // it the same way as an imported value.
          if (settingName.startsWith("useOldCountingInterface")) {
            // On API 21+, the imported value is replaced by this device's one.
            if (AppConstants.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
              String newImportedValue = String.format(
                  "'%s'", Boolean.valueOf(SettingsManager.useOldCountingInterfaceDefault));
              if (!newImportedValue.equals(settingValue)) {
                settingValue = newImportedValue;
              }
            }
          }
          // An IMSI field that is not a number throws NumberFormatException here, which aborts the
          // import before setTransactionSuccessful.
          database.execSQL("INSERT INTO settings VALUES(?,?,?)",
                           new Object[] { Long.valueOf(unquoteSqlLiteral(fields[0])),
                                          unquoteSqlLiteral(fields[1]),
                                          unquoteSqlLiteral(settingValue) });
        }
      }
      // Because it was cleared inside clearSettings, the cache is refilled from the table after
      // commit.
      database.setTransactionSuccessful();
    }
    finally {
      database.endTransaction();
    }
    // Synchronise cache as soon as DB has been updated:
    cache.populate(getAllSettings());
  }

  /**
   * Removes one pair of outer quotes and turns doubled quotes back into single ones. For example,
   * "'it''s'" becomes "it's". Anything shorter than two characters, or not wrapped in quotes,
   * comes back trimmed only.
   */
  private static String unquoteSqlLiteral(String field) {
    String s = field.trim();
    if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
      return s.substring(1, s.length() - 1).replace("''", "'");
    }
    return s;
  }

  /**
   * Moves all settings from oldImsi to newImsi. Any failure is reported in the result instead of
   * thrown.
   */
  public final OperationResult updateImsi(long oldImsi, long newImsi) {
    try {
      database.beginTransaction();
      try {
        // Drop the settings already stored under the new IMSI, then move
        // the old IMSI's settings over to it.
          database.delete("settings", "imsi=?", new String[] { Long.toString(newImsi) });
          // The delete before this UPDATE makes sure the old IMSI's rows replace the new IMSI's
          // rows instead of mixing with them.
          database.execSQL(String.format("UPDATE %s SET imsi=%s WHERE imsi=%s",
                                         "settings", Long.valueOf(newImsi), Long.valueOf(oldImsi)));
          database.setTransactionSuccessful();
      }
      finally {
        database.endTransaction();
      }
    }
      catch (Exception e) {
        // For example, "table settings: SQLiteException: <message>". The cache is left untouched
        // on this path.
        return new OperationResult(false,
            String.format("table %s: %s: %s", "settings", e.getClass().getSimpleName(),
                e.getMessage()));
      }
    // Synchronise cache as soon as DB has been updated; populate keeps old keys, so the old IMSI's
    // entries are dropped first.
    cache.entries.clear();
    // Reloading after the clear rebuilds the keys under the new IMSI and drops the old ones.
    cache.populate(getAllSettings());
    return OperationResult.SUCCESS;
  }

  /** Returns a string setting (or null if not found). */
  public final String get(long imsi, String name) {
    assert (name != null);
    String result = null;
    // Missing settings are never cached, so each call for an absent name runs a query.
    String cacheValue = cache.getCached(imsi, name);
    if (cacheValue != null) {
      if (Log.isLoggable(_TAG, Log.VERBOSE)) {
        Log.v(_TAG, String.format("Found setting %s (=%s), args) in cache", name, cacheValue));
      }
      result = cacheValue;
    }
    else {
      Cursor cur = database.query("settings",
                                  new String[] { "value" },
                                  "imsi=? AND name=?",
                                  new String[] { Long.toString(imsi), name },
                                  null, null, null);
      try {
        int count = cur.getCount();
        if (count == 0) {
          // No such setting
          return null;
        }
        else if (count > 1) {
          // Only a broken unique (imsi, name) pairing could give more than one row. That case is
          // raised as an error instead of picking a row.
          throw new AppException(_TAG, "getString: SELECT returns more than one row");
        }
        else {
          cur.moveToFirst();
          result = cur.getString(0);
        }
      }
      finally {
        cur.close();
      }

      // Store value into cache
      if (result != null) {
        cache.putCached(imsi, name, result);
      }

      if (Log.isLoggable(_TAG, Log.VERBOSE)) {
        Log.v(_TAG, String.format("Read setting %s (=%s), args) from base", name, result));
      }
    }
    return result;
  }

  /** Returns a string setting, or defaultValue if not found. */
  public final String get(long imsi, String name, String defaultValue) {
    // Only null falls back to the default; an empty stored string is returned as it is.
    String result = get(imsi, name);
    return result == null ? defaultValue : result;
  }

  /**
   * A stored value that is not an integer throws NumberFormatException instead of returning the
   * default.
   */
  public final int get(long imsi, String name, int defaultValue) {
    String value = get(imsi, name);
    if (value != null) {
      return Integer.valueOf(value).intValue();
    }
    return defaultValue;
  }

  public final long get(long imsi, String name, long defaultValue) {
    String value = get(imsi, name);
    if (value != null) {
      return Long.valueOf(value).longValue();
    }
    return defaultValue;
  }

  /**
   * Boolean.valueOf gives true only for "true" in any case. For example, "TRUE" gives true, while
   * "yes" or "1" gives false with no error.
   */
  public final boolean get(long imsi, String name, boolean defaultValue) {
    String value = get(imsi, name);
    if (value != null) {
      return Boolean.valueOf(value).booleanValue();
    }
    return defaultValue;
  }

  /**
   * Called by every put overload after it turns the value into a string.
   */
  private synchronized void putSetting(long imsi, String name, String value) {
    assert (name != null);
    assert (value != null);
    // When the cache already holds an equal value, the method skips the write and the report
    // entirely. A new name, or a different value, is written.
    if (! value.equals(cache.getCached(imsi, name))) {
      database.beginTransaction();
      try {
        insertStatement.bindLong(1, imsi);
        insertStatement.bindString(2, name);
        insertStatement.bindString(3, value);
        insertStatement.execute();
        database.setTransactionSuccessful();
      // As soon as base has been updated, also update cache:
      cache.putCached(imsi, name, value);
      }
      finally {
        database.endTransaction();
        }
      // Reported only after the write has been attempted and only when the value changed.
      reportSetting(imsi, name, value);
      }
  }

  public final void put(long imsi, String name, String value) {
    putSetting(imsi, name, value);
  }

  public final void put(long imsi, String name, int value) {
    putSetting(imsi, name, Integer.toString(value));
  }

  public final void put(long imsi, String name, long value) {
    putSetting(imsi, name, Long.toString(value));
  }

  public final void put(long imsi, String name, boolean value) {
    putSetting(imsi, name, Boolean.toString(value));
  }

  /**
   * Deletes one (imsi, name) row and its single cache key. It does not report to the error
   * reporter.
   */
  public final void remove(long imsi, String name) {
    assert (name != null);
    database.beginTransaction();
    try {
      deleteImsiNameStatement.bindLong(1, imsi);
      deleteImsiNameStatement.bindString(2, name);
      deleteImsiNameStatement.execute();
      database.setTransactionSuccessful();
      // As soon as base has been updated, also update cache:
      cache.entries.remove(SettingsCache.cacheKey(imsi, name));
    }
    finally {
      database.endTransaction();
    }
  }

  /**
   * Removes the named setting for every SIM and for global scope, in the table and then in the
   * cache by name suffix.
   */
  public final void deleteSettingForAllSims(String name) {
    assert (name != null);
    database.beginTransaction();
    try {
      deleteNameStatement.bindString(1, name);
      deleteNameStatement.execute();
      database.setTransactionSuccessful();
      // As soon as base has been updated, also update cache:
      cache.removeByName(name);
    }
    finally {
      database.endTransaction();
    }
  }

  /**
   * Callers must pair this with commitTransaction or endTransaction. The put and remove methods
   * nest their own transactions inside it.
   */
  public final void beginTransaction() {
    database.beginTransaction();
  }

  /**
   * Marks success and ends the transaction, so the changes inside it are kept.
   */
  public final void commitTransaction() {
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * Ending without marking success rolls back everything since beginTransaction.
   */
  public final void endTransaction() {
    database.endTransaction();
  }

  /** True when the speed graph is drawn in one colour; a global setting, false by default. */
  public final boolean isMonochromeMode() {
    // IMSI -2 is the global scope, so this value is the same for all SIMs.
    return get(-2L, "monochromeMode", false);
  }

  /**
   * Built once in the constructor and updated after each table change, so get can answer from
   * memory.
   */
  private SettingsCache cache;

  /**
   * Records the setting value in the error reporter's custom data.
   * IMSI -2 denotes a global setting.
   */
  static void reportSetting(long imsi, String name, String value) {
      // For example, IMSI -2 with name "monochromeMode" gives the key
      // "Settings.global.monochromeMode", and IMSI 7 gives "Settings.sim#7.monochromeMode".
      StringBuffer buf = new StringBuffer("Settings.");
      if (imsi == -2) {
        buf.append("global");
      }
      else {
        buf.append("sim#").append(imsi);
      }
      buf.append('.').append(name);
      ACRA.getErrorReporter().putCustomData(buf.toString(), value);
    }

  // ----------------
  // PRIVATE DATA
  // ----------------
  private static final String _TAG = "3gwp.SettingsDao";
  private Context context;
  /**
   * A writable handle from the shared open helper, opened once in the constructor and used by
   * every method.
   */
  private SQLiteDatabase database;
  private SQLiteStatement insertStatement;
  private SQLiteStatement deleteImsiNameStatement;
  private SQLiteStatement deleteNameStatement;

  /**
   * Set once by getInstance and never cleared.
   */
  private static SettingsDao _instance = null;
}
