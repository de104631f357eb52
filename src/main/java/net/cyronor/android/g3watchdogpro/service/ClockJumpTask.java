/*
 * Waits in the background after a backward clock jump and then resumes service start-up.
 * doInBackground polls once a second, for at most 90 s, until the usage counter no longer reports
 * the clock as before the billing start. While it polls, the service's clockSettling flag is
 * raised, which ServiceBinder exposes. onPostExecute runs afterwards and either logs that the
 * clock settled or posts a notification that opens the date settings. In both cases it then calls
 * initService and startMonitorIfReady, in that order.
 */
package net.cyronor.android.g3watchdogpro.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.R;

/**
 * Task that runs in background to wait for a detected clock jump to settle, by periodically
 * polling the clock. If the clock does not settle in time, the user is notified.
 */
final class ClockJumpTask extends AsyncTask<Void, Void, Boolean> {
    final NetMonitorService service;
    /**
     * Handed unchanged to initService once the wait ends.
     */
    final boolean jumpDetected;
    ClockJumpTask(NetMonitorService service, boolean jumpDetected) {
        this.service = service;
        this.jumpDetected = jumpDetected;
    }
    @Override
    protected Boolean doInBackground(Void... params) {
        return waitForClockStable();
    }
    @Override
    protected void onPostExecute(Boolean result)
    {
        if(result) {
            Log.w("3gwp.Service", "OK, system date/time stabilized.");
        }
        else {
            Log.e("3gwp.Service", "System date/time appears to have \"jumped\" in the past, this may have " +
                    "adverse effects (such as usage reset) on 3GW operation");
            // The ticker and the title share the same text; tapping the notification opens the
            // system date settings and dismisses it.
            CharSequence tickerText = service.getText(R.string.timeJumpNotifTitle);
            CharSequence contentTitle = tickerText;
            CharSequence contentText = service.getText(R.string.timeJumpNotifContent);
            Intent nit = new Intent(Settings.ACTION_DATE_SETTINGS);
            PendingIntent contentIntent = PendingIntent.getActivity(service.context, 0, nit,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder nb =
                    new NotificationCompat.Builder(service.context)
                            .setTicker(tickerText)
                            .setContentTitle(contentTitle)
                            .setContentText(contentText)
                            .setSmallIcon(R.drawable.app_icon_red)
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent);
            ((NotificationManager)
                    service.context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(2000, nb.getNotification());
        }
        // Start-up continues even when the clock never settled, so the warning notice is the only
        // other result of a failed wait.
        service.initService(jumpDetected);
        service.startMonitorIfReady();
    }

    private Boolean waitForClockStable()
    {
        final int maxSecWait = 90;
        // The deadline is 90 × 1000 = 90000 ms after the start, measured by the same clock that is
        // being watched.
        final long endTime = System.currentTimeMillis() + maxSecWait*1000;
        boolean ok;
        // Raised before the loop and cleared in finally, so the flag drops even if a check throws.
        service.clockSettling = true;
        try {
            Log.w("3gwp.Service", String.format(
                    "System clock jump in past detected - waiting %d sec max for date/time to stabilize...", maxSecWait));
            do {
                // Each check follows a sleep, so the wait lasts at least about one second even if
                // the clock is already fine. An interrupt only shortens that sleep.
                try { Thread.sleep(1000L); } catch(InterruptedException ie) {}
                ok = ! service.usageCounter.isBeforeBillingStart();
            } while(!ok && System.currentTimeMillis() < endTime);
            return ok;
        }
        finally {
            service.clockSettling = false;
        }
    }
}
