/*
 * Stores the start and end instants of the current day, week and month periods as millisecond
 * longs in a private SharedPreferences file. It reads each one back as a Calendar, or as null when
 * it was never stored.
 */
package com.daltario.datausage.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class StartEndDatesDao {

    public static final String STORE_ID = "START_END_DATES";
    
    private static final String K_DAY_START_DATE_MS = "dayStartDateMs";
    private static final String K_DAY_END_DATE_MS = "dayEndDateMs";
    private static final String K_WEEK_START_DATE_MS = "weekStartDateMs";
    private static final String K_WEEK_END_DATE_MS = "weekEndDateMs";
    private static final String K_MONTH_START_DATE_MS = "monthStartDateMs";
    private static final String K_MONTH_END_DATE_MS = "monthEndDateMs";

    /** persistent storage. */
    public SharedPreferences storage;

    public StartEndDatesDao(Context context) {
        // clearStorage wipes this whole file, which covers all six keys.
        storage = context.getSharedPreferences(STORE_ID, Context.MODE_PRIVATE);
    }

    public void storeDayStartEndDates(Calendar start, Calendar end) {
        SharedPreferences.Editor editor = storage.edit();
        // !!! time is important
        editor.putLong(K_DAY_START_DATE_MS, start.getTimeInMillis());
        editor.putLong(K_DAY_END_DATE_MS, end.getTimeInMillis());
        // commit writes synchronously, and both values go in one commit, so the start and end
        // change together and are saved before the method returns.
        editor.commit();
    }

    public Calendar loadDayStartDate() {
        return loadDate(K_DAY_START_DATE_MS);
    }

    public Calendar loadDayEndDate() {
        return loadDate(K_DAY_END_DATE_MS);
    }

    // --------------- Weeks

    public void storeWeekStartEndDates(Calendar start, Calendar end) {
        SharedPreferences.Editor editor = storage.edit();
        // !!! time is important
        editor.putLong(K_WEEK_START_DATE_MS, start.getTimeInMillis());
        editor.putLong(K_WEEK_END_DATE_MS, end.getTimeInMillis());
        editor.commit();
    }

    public Calendar loadWeekStartDate() {
        return loadDate(K_WEEK_START_DATE_MS);
    }

    public Calendar loadWeekEndDate() {
        return loadDate(K_WEEK_END_DATE_MS);
    }

    // -------------- Months

    public void storeMonthStartEndDates(Calendar start, Calendar end) {
        SharedPreferences.Editor editor = storage.edit();
        // !!! time is important
        editor.putLong(K_MONTH_START_DATE_MS, start.getTimeInMillis());
        editor.putLong(K_MONTH_END_DATE_MS, end.getTimeInMillis());
        editor.commit();
    }

    public Calendar loadMonthStartDate() {
        return loadDate(K_MONTH_START_DATE_MS);
    }

    public Calendar loadMonthEndDate() {
        return loadDate(K_MONTH_END_DATE_MS);
    }

    // -----------------

    public void clearStorage() {
        storage.edit().clear().commit();
    }

    private Calendar loadDate(String id) {
        // -1 marks a missing key, so a date stored as exactly -1 ms (one millisecond before the
        // epoch) would also load as null.
        long lSampleDate = storage.getLong(id, -1);
        Calendar res = null;
        if (lSampleDate != -1) {
            // A new GregorianCalendar uses the default time zone. Only the instant is restored, so
            // fields such as the hour follow the current zone, not the zone in use when the date
            // was stored.
            res = new GregorianCalendar();
            res.setTimeInMillis(lSampleDate);
        }
        return res;
    }

}
