package com.daltario.datausage.usage.byapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.history.CountersHistory;
import com.daltario.datausage.util.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton storing one JSON string per day in SharedPreferences, mapping uid to "hour:rx,tx|..."
 * entries.
 */
@TargetApi(23)
@SuppressLint("UseSparseArrays")
public class AppXxLastNsDayDao {

    private static final String LOG_TAG = "3gw.AppXxLastNsDayDao";

    //------------------------------------------------------------------------------------------
    // Constants.
    //------------------------------------------------------------------------------------------

    /** The name of the Shared Prefs storage in which app xxLastNsDay data are stored. */
    public static final String ID_XXLAST_NS_DAY = "XXLAST_NS_DAY";

    /** Separator between the entries of a stored value. */
    private static final char ENTRY_SEPARATOR = '|';

    //------------------------------------------------------------------------------------------
    // Static variables.
    //------------------------------------------------------------------------------------------

    /** Singleton instance (managed by factory method). */
    private static AppXxLastNsDayDao singleton = null;

    //------------------------------------------------------------------------------------------
    // Instance variables.
    //------------------------------------------------------------------------------------------

    private int transactionNestingLevel = 0;

    /** Storage where all day-indexed app data are persisted, one key-value pair per day. */
    private SharedPreferences storage;

    private SharedPreferences.Editor editor;

    //------------------------------------------------------------------------------------------
    // Factory methods implementation.
    //------------------------------------------------------------------------------------------

    public static synchronized AppXxLastNsDayDao createOrGetInstance(Context context) {

        if (singleton == null) {
            // The context is used only on the first call; later calls ignore it.
            singleton = new AppXxLastNsDayDao(context);
        }
        return (singleton);
    }

    public static synchronized AppXxLastNsDayDao getInstance() {

        if (singleton == null) {
            // Throws until createOrGetInstance has been called once.
            throw new G3WatchdogException(LOG_TAG, "Can't get AppXxLastNsDayDao singleton:   not created yet.");
        }

        return (singleton);
    }

    //------------------------------------------------------------------------------------------
    // Public methods.
    //------------------------------------------------------------------------------------------

    /**
     * Return corresponding (app) XxLastNsDay map, if any.
     *
     * @param day
     *            A timestamp (ms) *within* that day.
     * @return
     *            null if day data are not found (or can't be parsed)
    */
    public synchronized Map<Integer, Map<Integer, AppXxLastNsDayMgr.AppXxLastNsDay>> load(long day) {

        // Every timestamp within the same day maps to the same key.
        String dayKey = getKeyFromDate(day);
        String dayAppData = storage.getString(dayKey, null);
        if (dayAppData == null)
            return (null);

        Map<Integer, Map<Integer, AppXxLastNsDayMgr.AppXxLastNsDay>> perAppDataMap = new HashMap<>();

        try {

            // Any parse failure anywhere in the day discards the whole day (null), not just the
            // bad entry.
            JSONObject dayAppDataJson = new JSONObject(dayAppData);
            Iterator<String> it = dayAppDataJson.keys();
            while (it.hasNext()) {

                // Retrieve key and value
                String uidStr = it.next();
                Integer uid = Integer.valueOf(uidStr);

                // Values must be strings, as written by store; anything else fails the cast.
                String hh2xxLastListStr = (String)dayAppDataJson.get(uidStr);
                Map<Integer, AppXxLastNsDayMgr.AppXxLastNsDay> hh2xxLastList = new HashMap<>();

                // format = key1:rx,tx|key2:rx,tx|...
                String[] listOfHh2xxLastList = hh2xxLastListStr.split("\\" + Character.toString(ENTRY_SEPARATOR));
                for (String hh_2xxLastStr : listOfHh2xxLastList) {

                    // Example: "7:120,30" splits to ["7","120","30"], while a bare "7" splits to
                    // ["7"] and means rx=tx=0.
                    String[] values = hh_2xxLastStr.split("[,:]");  // format = key1:rx,tx  (":rx,tx" is omitted when both are 0)

                    int hour = Integer.valueOf(values[0]);
                    long rx = 0;
                    long tx = 0;

                    // Observe that the (rx,tx) pair is OPTIONALLY encoded after the key.
                    if (values.length == 3) {
                        rx = Long.valueOf(values[1]);
                        tx = Long.valueOf(values[2]);
                    }

                    AppXxLastNsDayMgr.AppXxLastNsDay hh_2xxLast = new AppXxLastNsDayMgr.AppXxLastNsDay(rx, tx);
                    hh2xxLastList.put(hour, hh_2xxLast);
                }

                perAppDataMap.put(uid, hh2xxLastList);
            }

        }
        catch (Exception e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
                Log.w(LOG_TAG, String.format("load: Can't get map for day %s: %s => ignored", dayKey, e));
            perAppDataMap = null;
        }

        return (perAppDataMap);
    }

    /**
     * Return corresponding (app) XxLastNsDay data as a JSON string, if any.
     *
     * @param day
     *            A timestamp (ms) *within* that day.
     * @return
     *            null if day data are not found
     */
    public synchronized String loadAsJsonStr(long day) {

        String dayKey = getKeyFromDate(day);
        String dayAppData = storage.getString(dayKey, null);

        return (dayAppData);
    }

    /** Store data for a day, overwritting existing data - if any */
    public synchronized void store(long day, Map<Integer, Map<Integer, AppXxLastNsDayMgr.AppXxLastNsDay>> perAppDataMap) {

        String perAppData_jsonStr;
        JSONObject perAppData_json = new JSONObject();

        try {

            for (Integer uid : perAppDataMap.keySet()) {

                Map<Integer, AppXxLastNsDayMgr.AppXxLastNsDay> _2xxLastNsDayList = perAppDataMap.get(uid);
                StringBuilder _2xxLastNsDayListStr = new StringBuilder();

                boolean first = true;
                for (Map.Entry<Integer, AppXxLastNsDayMgr.AppXxLastNsDay> entry : _2xxLastNsDayList.entrySet()) {

                    if (!first) {
                        _2xxLastNsDayListStr.append(ENTRY_SEPARATOR);
                    }

                    int hour = entry.getKey();
                    AppXxLastNsDayMgr.AppXxLastNsDay _2xxLastNsDay = entry.getValue();
                    _2xxLastNsDayListStr.append(hour);

                    // Observe that the (rx,tx) pair is only encoded after the key when not both 0
                    // See also read method...
                    if (_2xxLastNsDay.rx != 0 || _2xxLastNsDay.tx != 0) {
                        _2xxLastNsDayListStr.append(':').append(_2xxLastNsDay.rx).append(',').append(_2xxLastNsDay.tx);
                    }
                    first = false;
                }

                String appAmount = _2xxLastNsDayListStr.toString();
                perAppData_json.put(Integer.toString(uid), appAmount);
            }

            // Pretty-printed with indent 2; load parses either form.
            perAppData_jsonStr = perAppData_json.toString(2);
        }
        catch (JSONException e) {
            // Thrown before any transaction starts, so nothing is written for that day.
            throw new G3WatchdogException(e, LOG_TAG, "Can't store app xxLastNsDay: %s", e);
        }

        // Inside an enclosing transaction this write waits for the outermost commit.
        startTransaction();
        editor.putString(getKeyFromDate(day), perAppData_jsonStr);
        commit();
    }

    public synchronized void clearExcept(long date) {

        String excludedKey = getKeyFromDate(date);
        // Read from storage, not from the editor, so uncommitted edits of an enclosing transaction
        // are not kept.
        String excludedDateData = storage.getString(excludedKey, null);

        startTransaction();
        // An editor applies clear before its puts at commit time, so the kept day survives.
        editor.clear();
        if (excludedDateData != null) {
            editor.putString(excludedKey, excludedDateData);
        }
        commit();
    }

    public synchronized void importData(List<String> listOfPerDayDataJsonStr, Calendar importStartDate) {

        // Nothing is imported yet.
        startTransaction();
        commit();
    }

    //------------------------------------------------------------------------------------------
    // Transactions.
    //------------------------------------------------------------------------------------------

    public synchronized void startTransaction() {
        // Only the outermost level creates the editor; nested levels share it.
        if (transactionNestingLevel == 0) {
            editor = storage.edit();
        }
        transactionNestingLevel++;
    }

    public synchronized void commit() {
        // Leave immediately if we're not in a transaction.
        if (transactionNestingLevel <= 0) {
            return;
        }
        // If outer transaction, actually commit the changes to the shared preferences.
        transactionNestingLevel--;
        if (transactionNestingLevel == 0) {
            // Synchronous write of everything queued since the outermost startTransaction.
            editor.commit();
            editor = null;
        }
    }

    public synchronized void rollback() {
        // Leave immediately if we're not in a transaction.
        if (transactionNestingLevel <= 0) {
            return;
        }
        transactionNestingLevel--;
        if (transactionNestingLevel == 0) {
            // Pending edits are dropped only when the outermost level unwinds; at inner levels
            // they stay in the shared editor.
            editor = null;
        }
    }

    //------------------------------------------------------------------------------------------
    // Private Helper Methods.
    //------------------------------------------------------------------------------------------

    /** String formatter for use in HASH table keys or JSON hashes. */
    private String getKeyFromDate(long millis) {

        Calendar cal = Util.getCalendarFromTimeInMillis(millis);
        String s = CountersHistory.getFormattedDate(cal);
        return (s);
    }

    //------------------------------------------------------------------------------------------
    // Private constructor.
    //------------------------------------------------------------------------------------------

    /** Singleton constructor. */
    private AppXxLastNsDayDao(Context parent) {
        // Private preferences file named by ID_XXLAST_NS_DAY, holding one key per day.
        this.storage = parent.getSharedPreferences(AppXxLastNsDayDao.ID_XXLAST_NS_DAY, Context.MODE_PRIVATE);
    }
}
