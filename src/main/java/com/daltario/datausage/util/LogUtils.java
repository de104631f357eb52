/*
 * Sends an error report for a named place to a fixed log endpoint, at most once per place in each
 * three-hour window. error builds a text report, then posts it with HttpUtil. The report holds the
 * time, app version, device model, Android release, package name, an optional install id, the
 * place and the exception. A static map of place to next-allowed time is the state shared by all
 * calls. Any exception while building or posting is logged as a warning and not thrown to the
 * caller.
 */
package com.daltario.datausage.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.daltario.datausage.net.HttpUtil;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LogUtils {
	public static   String TAG = "AA.LogUtils";
	
	/**
	 * Three hours in milliseconds: 60*60*3*1000 = 10,800,000.
	 */
	private static Long INTERVAL = 60*60*3*1000L;
	
	/**
	 * Maps each place to the earliest time its next report may be sent; entries are only
	 * overwritten, never removed.
	 */
	private static Map<String, Long> placeMap = new HashMap<String, Long>();
	
	private static String SERVER = "https://logs.example/Logs/upload";
	public static void error(Context context, String place) {
		error(context, place, null);
	}
	public static void error(Context context, String place, Exception e) {
		try {
			long now = System.currentTimeMillis();
			// skip places already logged within the last INTERVAL
			if (placeMap.containsKey(place) && placeMap.get(place) > now) {
				if(Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "skip logging: " + place);
				}
				return;
			}
			// The window is stored before the upload, so a failed upload still blocks that place
			// for the full interval.
			placeMap.put(place, now + INTERVAL);
			
			StringBuilder sb = new StringBuilder();
			sb.append("==========================\n");
			sb.append(String.format("Time: %s\n",  SimpleDateFormat.getDateTimeInstance().format(new Date())));
			sb.append(String.format("SDK Version: %s\n", AppUtils.getAppVersion(context)));
			sb.append(String.format("Phone Model: %s\n", Build.MODEL));
			sb.append(String.format("Android Model: %s\n",Build.VERSION.RELEASE));
			sb.append(String.format("HOST: %s\n",context.getApplicationContext().getPackageName()));
			// The install id is read from the SETTINGS preferences, and its line is left out when
			// the key is absent.
			String instid = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getString("installId", null);
			if (instid != null) {
				sb.append(String.format("InstallId: %s\n", instid));
			}
			sb.append(String.format("Place: %s\n", place));
			if (e != null) {
				sb.append("-------------------\n");
				// Only the exception's toString() is sent, without a stack trace.
				sb.append(e.toString()).append("\n");
			}
			HttpUtil.post(SERVER,  sb.toString(), HttpUtil.DataFormat.CSV, true, null);
			
			if(Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "log send: " + place);
			} 
		} catch (Exception ignore) {
			if(Log.isLoggable(TAG, Log.WARN)) {
				Log.w(TAG, "upload log failed: " + place, ignore);
			}
		}
		
	}
}
