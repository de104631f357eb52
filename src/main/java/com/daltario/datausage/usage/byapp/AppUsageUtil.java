package com.daltario.datausage.usage.byapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.daltario.datausage.report.AppUsageUpdater;
import com.daltario.datausage.usage.UsageCounters;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Helper class encapsulating application usage data utilities.
 *
 */
public class AppUsageUtil {

    private static final String LOG_TAG = "3gw.AppUsageUtil";

    private static final String APP_MENU_STATS_ITEM = "stats";
    private static final String APP_MENU_OPEN_ITEM = "open";
    private static final String APP_MENU_INFO_ITEM = "info";

    private static enum ActionOnApp { APP_STATS, APP_OPEN, APP_INFO }

    public static boolean showAppContextualMenu(int uid, UsageCounters.PeriodType periodType, Activity parent) {

        // -100 is the uid of the UFO (unaccounted for) entry. It gets a description dialog instead
        // of an app menu.
        if (uid == -100) {  // UFO (unaccounted for) entry
            showUfoDescDialog(parent);
        }
        else {
            InstalledAppsMgr appsMgr = InstalledAppsMgr.getInstance();
            String packageName = appsMgr.getAppPackageNameForUid(uid);

            if (packageName != null) {

                // Double check that the package is still known to the package manager
                try {
                    // Any exception from the package manager is taken to mean the app is gone.
                    if (parent.getPackageManager().getPackagesForUid(uid) == null) {
                        packageName = null;  // no package left for this uid
                    }
                }
                catch (Exception e) {
                    packageName = null;  // "destroy" this app
                }
            }

            if (packageName == null) {
                // This may occur when an app is uninstalled...
                if (Log.isLoggable(LOG_TAG, Log.WARN))
                    Log.w(LOG_TAG, String.format("showAppContextualMenu: package (id=%d) vanished", new Integer(uid)));
                // false means no menu could be built for this uid. The UFO path returns true, and
                // found apps return whether a menu was shown.
                return (false);
            }

            InstalledAppsMgr.AppDesc appDesc = appsMgr.getAppDescForPackageName(packageName);
            if (appDesc == null) {
                return (false);
            }

            String appLabel = appDesc.getPreferredLabel();

            boolean offerLaunchApp = appsMgr.isAppLaunchable(uid, packageName);

            Map<String,Object> appMenuMap = new HashMap<String,Object>();

            Map<String,Object> appUsageStatsDistribMap = new Hashtable<String,Object>();

            // Only query app usage where app data usage counting may be available
            if (AppUsageUpdater.isAppDataUsageCountingPotentiallyAvailableOnThisDevice(parent)) {
                StdAppUsageUpdater appUpdater = StdAppUsageUpdater.createOrGetInstance(parent);
                appUpdater.getAppUsage(uid);
            }

            if (!appMenuMap.isEmpty()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                parent.getLayoutInflater();

                builder.setTitle(appLabel);

                Drawable appIcon = InstalledAppsMgr.getApplicationIcon(parent, uid, appDesc.packageName);
                if (appIcon != null) {
                    builder.setIcon(appIcon);
                }

                AlertDialog dlg = builder.create();
                if (appIcon != null) {
                    dlg.setIcon(appIcon);
                }
                dlg.show();

            }

            return (!appMenuMap.isEmpty());
        }

        return (true);
    }

    private static void showUfoDescDialog(Activity parent) {
    }
}
