/*
 * Starts NetMonitorService with a "checkConnectivity" extra each time a repeating broadcast alarm
 * fires. startChecking registers the alarm and stopChecking cancels it. Both get their
 * PendingIntent from createCheckPendingIntent, so cancel matches the alarm that was set. onReceive
 * holds a short wake lock while it asks for the service start.
 */
package net.cyronor.android.g3watchdogpro.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

/**
 * Checks on a regular basis that the service is running, and (re)starts it if it is not.
 */
public class NetMonitorServiceLifeChecker extends BroadcastReceiver {
	
	private static final String TAG = "3gwp.ServiceLifeCheckr";
	
	/**
	 * 15*60*1000 = 900000 ms, which the start log reports as 900 sec.
	 */
	private static long checkIntervalMillis = 15*60*1000; // Check every 15min
	
	public static void startChecking(Context ctx) {
        AlarmManager alarmMgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        // The first check comes one full interval after this call, not at once.
        long firstTriggerMillis = System.currentTimeMillis() + checkIntervalMillis;
        PendingIntent checkIntent = createCheckPendingIntent(ctx);
        // An RTC alarm does not wake a sleeping device, so a check can be delayed until the device
        // wakes.
        alarmMgr.setRepeating(AlarmManager.RTC, firstTriggerMillis, checkIntervalMillis, checkIntent);
        Log.i(TAG, String.format("Start checking every %d sec that 3GW service is alive.", checkIntervalMillis/1000));
	}
	
	public static void stopChecking(Context ctx) {
        AlarmManager alarmMgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent checkIntent = createCheckPendingIntent(ctx);
        alarmMgr.cancel(checkIntent);
        Log.i(TAG, "Stop checking that 3GW service is alive.");
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "Check 3GW service is alive, and start it if not");
		}
		
		Intent i = new Intent(ctx, NetMonitorService.class)
					.putExtra("checkConnectivity", true)
					;
		PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
		WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		// This timed acquire releases itself after 5 s, so no release call is needed.
		lock.acquire(5000);
		
		try {
			// A null result means the service could not be found. If the service is already
			// running, it receives this intent again.
			ComponentName cn = ctx.startService(i);
			if (cn == null) {
				// Startup refused
				Log.e(TAG, "Unable to start NetMonitorService");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Unable to start NetMonitorService");
		}
	}
	
	private static PendingIntent createCheckPendingIntent(Context ctx) {
		// The package makes the alarm reach the manifest receiver, which gets no implicit broadcast.
		Intent broadCast = new Intent("net.cyronor.android.g3watchdogpro.ACTION_CHECK_SERVICE_ALIVE")
				.setPackage(ctx.getPackageName());
		// Request code 0 and no flags give an equal PendingIntent on every call.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, broadCast, 0);
		return pendingIntent;
	}
}
