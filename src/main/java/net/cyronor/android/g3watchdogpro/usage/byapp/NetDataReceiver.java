/*
 * Listens for the net-data-changed broadcast and pushes the new figures into the by-app screen. It
 * rebuilds mobile and Wi-Fi usage objects from the intent's long arrays, hands them to the
 * activity's usage loader to update totals, and then refreshes the list of every period. Intents
 * with other actions are only logged.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.settings.DisplayMode;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;

final class NetDataReceiver extends BroadcastReceiver {

    final UsageByAppActivity activity;

    NetDataReceiver(UsageByAppActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Refreshes totals and views when net data has changed.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String receivedAction = intent.getAction();
        if (Log.isLoggable("3gwp.UsageByAppActivty", Log.DEBUG))
            Log.d("3gwp.UsageByAppActivty", String
                    .format("Received intent(%s)", receivedAction));

        // The action must match the sender's string exactly, and the extras must then carry the
        // mobileRawUsage and wifiUsage arrays read below.
        if (receivedAction.equals("net.cyronor.android.g3watchdogpro.ACTION_NET_DATA_CHANGED"))
        {
            Bundle extras = intent.getExtras();

            RawUsage rawUsage = new RawUsage(extras.getLongArray("mobileRawUsage"));
            WifiUsage wifiUsage = new WifiUsage(extras.getLongArray("wifiUsage"));
            activity.usageLoader.refreshUsageTotals(rawUsage, wifiUsage);

            // Refresh current view per tab with new totals.
            for (Period p : Period.values())
            {
                // Header labels are rebuilt only in DELTA_AND_TOTAL mode; in every other mode only
                // the list is refreshed.
                if (activity.displayMode == DisplayMode.DELTA_AND_TOTAL)
                    activity.updateHeaderLabels(p, DisplayMode.DELTA_AND_TOTAL);
                UsageByAppActivity.refreshList(activity, p, rawUsage, wifiUsage);
            }
        }
    }
}
