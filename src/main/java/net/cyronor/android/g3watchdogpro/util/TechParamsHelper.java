/*
 * Static helpers that read and write parameters in one private SharedPreferences file, which is
 * opened on first use and cached for later calls. Each put method commits at once and logs the key
 * and value when debug logging is on for its tag.
 */
package net.cyronor.android.g3watchdogpro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class TechParamsHelper {
	
	private static SharedPreferences prefs = null;
	
	private static SharedPreferences getPrefs(Context context) {
		// Only the first caller's Context opens the file; later calls reuse the cached instance
		// whatever Context they pass.
		if (prefs == null) {
			prefs = context.getSharedPreferences("3GWP_TECH_PARAMS", Context.MODE_PRIVATE);
		}
		return prefs;
	}

	public static String getString(Context context, String key) {
		// Returns null when the key is absent.
		return getPrefs(context).getString(key, null);
	}
	
	public static long getLong(Context context, String key) {
		// Returns -1 when the key is absent, so a stored -1 looks the same as a missing key.
		return getPrefs(context).getLong(key, -1);
	}
	
	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return getPrefs(context).getBoolean(key, defaultValue);
	}
	
	public static void putString(Context context, String key, String value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString(key, value);
		// commit() writes to disk synchronously, blocking the calling thread until it is done.
		editor.commit();
        // Checking isLoggable first avoids the String.format work when debug logging for this tag
        // is off.
        if (Log.isLoggable("3gwp.TechParamsHelper", Log.DEBUG)) {
        	Log.d("3gwp.TechParamsHelper", String.format("Saved param (%s => %s) to storage", key, value)); 
        }
	}
	
	public static void putLong(Context context, String key, long value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putLong(key, value);
		editor.commit();
        if (Log.isLoggable("3gwp.TechParamsHelper", Log.DEBUG)) {
        	Log.d("3gwp.TechParamsHelper", String.format("Saved param (%s => %d) to storage", key, value)); 
        }
	}
	
	public static void putBoolean(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean(key, value);
		editor.commit();
        if (Log.isLoggable("3gwp.TechParamsHelper", Log.DEBUG)) {
        	Log.d("3gwp.TechParamsHelper", String.format("Saved param (%s => %b) to storage", key, value)); 
        }
	}
	
	public static void remove(Context context, String key) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.remove(key);
		editor.commit();
	}
}
