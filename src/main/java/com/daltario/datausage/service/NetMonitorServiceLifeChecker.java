/*
 * Sets a repeating alarm that broadcasts a check action every 15 minutes. On each broadcast, it
 * sends NetMonitorService an intent with a checkConnectivity extra, which starts the service if it
 * is not running. start and stop build the same PendingIntent, so stop cancels what start
 * scheduled.
 */
package com.daltario.datausage.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.daltario.datausage.Constants;

/**
 * checks regularly that service is still running, and restarts it if necessary.
 */
public class NetMonitorServiceLifeChecker extends BroadcastReceiver {
    private static final String TAG = "3gw.ServiceLifeCheckr";
    private static long CHECK_INTERVAL_MS = 15 * 60 * 1000; // 15 min
    /** ms the wake lock is held while starting the service */
    private static final long ALARM_WAKE_UP_TIME = 5000;

    public static void start(Context context) {
        // The first check fires one full interval after start, not at once; RTC alarms do not wake
        // a sleeping device.
        long firstMs = System.currentTimeMillis() + CHECK_INTERVAL_MS;
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.setRepeating(AlarmManager.RTC, firstMs, CHECK_INTERVAL_MS, getAlarmIntent(context));
        Log.i(TAG, String.format("Start checking every %d sec that 3GW service is alive.", CHECK_INTERVAL_MS / 1000));
    }

    public static void stop(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(getAlarmIntent(context));
        Log.i(TAG, "Stop checking that 3GW service is alive.");
    }

    private static PendingIntent getAlarmIntent(Context context) {
        // Request code 0 and the fixed action make every call return a matching PendingIntent,
        // which lets cancel find the alarm. FLAG_IMMUTABLE is passed only from API level 23, where
        // it exists.
        return PendingIntent.getBroadcast(context, 0, new Intent("com.daltario.datausage.ACTION_CHECK_SERVICE_ALIVE"), Constants.androidSdkLevel >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.isLoggable(TAG, Log.INFO))
            Log.i(TAG, "Check 3GW service is alive, and start it if not");
        // asks the service to check connectivity status
        Intent service = new Intent(context, NetMonitorService.class).putExtra("checkConnectivity", true);
        PowerManager pwrMgr = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
        // A timed wake lock that is released by itself after 5 seconds, giving the service time to
        // start without an explicit release.
        pwrMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG).acquire(ALARM_WAKE_UP_TIME);
        try {
            // startService returns null when the service cannot be found; a thrown exception is
            // logged the same way.
            if (context.startService(service) == null) {
                // service not running and can't restart it
                Log.e(TAG, "Unable to start NetMonitorService");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to start NetMonitorService");
        }
    }
}
