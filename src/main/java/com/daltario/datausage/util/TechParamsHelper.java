/*
 * Reads and writes named values in one private SharedPreferences file, "TECH_PARAMS", opened
 * through a single static handle. Every loader and setter first calls getTechnicalStorage, so the
 * file is opened on first use and reused afterwards. Loaders return the caller's default when a
 * name is absent. Setters and deleteParam commit each change at once, one key per call.
 */
package com.daltario.datausage.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class TechParamsHelper
{
    /** Identifier of the technical parameters storage in local context */
    public static final String TECH_PARAMS_STORE_ID = "TECH_PARAMS";

    private static final String TAG = "3gw.TechParamsHelper";
    /**
     * Filled from the Context given on the first call and kept for the process; Contexts passed
     * later are not used to reopen it.
     */
    private static SharedPreferences storage = null;

    //region GETTERS & ADDER
    public static SharedPreferences getTechnicalStorage(final Context context)
    {   if (storage == null) { storage = context.getSharedPreferences(TechParamsHelper.TECH_PARAMS_STORE_ID, Context.MODE_PRIVATE); }
        return storage;
    }

    public static boolean hasParam(final Context context, final String name) { return getTechnicalStorage(context).contains(name); }
    public static String loadStringParam(final Context context, final String name, final String defaultValue) { return getTechnicalStorage(context).getString(name, defaultValue); }
    /**
     * Passing null as the default makes this return null when the name is absent, which lets
     * callers tell "never stored" from a stored value.
     */
    public static String loadStringParam(final Context context, final String name) { return loadStringParam(context, name, (String) null); }
    /**
     * SharedPreferences throws ClassCastException if the name holds a value of another type, such
     * as one saved with storeStringParam.
     */
    public static int getIntParam(final Context context, final String name, final int defaultValue) { return getTechnicalStorage(context).getInt(name, defaultValue); }
    public static long getLongParam(final Context context, final String name, final long defaultValue) { return getTechnicalStorage(context).getLong(name, defaultValue); }
    public static boolean getBooleanParam(final Context context, final String name, final boolean defaultValue) { return getTechnicalStorage(context).getBoolean(name, defaultValue); }
    //endregion

    //region SETTERS
    public static void storeStringParam(final Context context, final String name, final String value)
    {
        SharedPreferences tecParamsStore = getTechnicalStorage(context);
        SharedPreferences.Editor editor = tecParamsStore.edit();
        editor.putString(name, value);
        // commit() writes synchronously before returning, so a load right after this call sees the
        // new value.
        editor.commit();
        // isLoggable is checked first so the String.format cost is only paid when DEBUG logging is
        // on for this tag.
        if (Log.isLoggable(TAG, Log.DEBUG)) { Log.d(TAG, String.format("Saved param (%s => %s) to storage", name ,value)); }
    }

    public static void storeIntParam(final Context context, final String name, final int value)
    {
        SharedPreferences tecParamsStore = getTechnicalStorage(context);
        SharedPreferences.Editor editor = tecParamsStore.edit();
        editor.putInt(name, value);
        editor.commit();
        if (Log.isLoggable(TAG, Log.DEBUG)) { Log.d(TAG, String.format("Saved param (%s => %d) to storage", name ,value)); }
    }

    public static void storeLongParam(final Context context, final String name, final long value)
    {
        SharedPreferences tecParamsStore = getTechnicalStorage(context);
        SharedPreferences.Editor editor = tecParamsStore.edit();
        editor.putLong(name, value);
        editor.commit();
        if (Log.isLoggable(TAG, Log.DEBUG)) { Log.d(TAG, String.format("Saved param (%s => %d) to storage", name ,value)); }
    }

    public static void storeBooleanParam(final Context context, final String name, final boolean value)
    {
        SharedPreferences tecParamsStore = getTechnicalStorage(context);
        SharedPreferences.Editor editor = tecParamsStore.edit();
        editor.putBoolean(name, value);
        editor.commit();
        if (Log.isLoggable(TAG, Log.DEBUG)) { Log.d(TAG, String.format("Saved param (%s => %s) to storage", name ,value)); }
    }
    //endregion

    public static void deleteParam(final Context context, final String name) {
        SharedPreferences tecParamsStore = getTechnicalStorage(context);
        SharedPreferences.Editor editor = tecParamsStore.edit();
        // After this commit, hasParam returns false for the name and loaders fall back to their
        // default.
        editor.remove(name);
        editor.commit();
    }

}
