/*
 * Keeps the network monitor service running by scheduling a repeating broadcast alarm. On each
 * tick, the alarm asks the system to start NetMonitorService with a connectivity-check extra.
 * startChecking and stopChecking both build the alarm's PendingIntent through createCheckIntent,
 * so registration and cancellation use the same intent identity; onReceive handles each tick.
 */
package net.cyronor.android.g3watchdogpro.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * Periodically checks that the network monitor service is alive, and starts
 * it if not.
 */
public class NetMonitorServiceLifeChecker extends BroadcastReceiver {

	private static final String TAG = "3gwp.ServiceLifeCheckr"; //$NON-NLS-1$

	/**
	 * Fifteen minutes, used both as the delay before the first check and as the repeat period; the
	 * log reports it as 900 sec.
	 */
	private static long checkIntervalMs = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

	/** Starts checking service availability, at regular intervals. */
	public static void startChecking(Context context) {
		// Trigger first check one interval from now
		long nextCheckMs = System.currentTimeMillis() + checkIntervalMs;

		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// RTC rather than RTC_WAKEUP, so a sleeping device is not woken for a check; the alarm is
		// delivered when the device next wakes.
		alarmMgr.setRepeating(AlarmManager.RTC,
				nextCheckMs, checkIntervalMs, NetMonitorServiceLifeChecker
						.createCheckIntent(context));

		Log.i(TAG, String.format("Start checking every %d sec that 3GW"
				+ " service is alive.", checkIntervalMs / 1000));
	}

	/** Stops checking that service is alive. */
	public static void stopChecking(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		alarmMgr.cancel(NetMonitorServiceLifeChecker.createCheckIntent(context));

		Log.i(TAG, "Stop checking that 3GW service is alive.");
	}

	// SUPPRESS CHECKSTYLE MissingJavadocMethod
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Log.isLoggable(TAG, Log.INFO))
			Log.i(TAG, "Check 3GW service is alive"
					+ ", and start it if not");

		Intent svcIntent = new Intent(context, NetMonitorService.class)
				.putExtra("checkConnectivity", true);
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		// The timed acquire releases itself after 5 seconds, keeping the CPU awake while the start
		// request is handed over.
		wl.acquire(5000L);
		// startService returns null when the service component cannot be found.
		if (context.startService(svcIntent) == null) {
			Log.e(TAG, "Unable to start NetMonitorService");
		}
	}

	private static PendingIntent createCheckIntent(Context context) {
		Intent intent = new Intent("net.cyronor.android.g3watchdogpro.ACTION_CHECK_SERVICE_ALIVE");

		// Same action, request code 0 and flags on every call, so cancel in stopChecking matches
		// the PendingIntent registered by startChecking.
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}

}
