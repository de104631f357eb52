package net.cyronor.android.g3watchdogpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.service.NetMonitorServiceLifeChecker;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

/**
 * Takes care of updating the app from a version to another, and of the changes of Android
 * version or device model, if needed.
 */
public class UpdateMgr {
  private static final String TAG = "3gwp.updateMgr";

  private Context context;
  private SettingsManager settings;

  public UpdateMgr(Context context) {
    this.context = context.getApplicationContext();
    settings = SettingsManager.getInstance(context);
  }

  /**
   * After an Android OS version change the traffic counters restarted: their last values are
   * reset.
   *
   * @param newApiLevel The new Android API level
   */
  public void onAndroidVersionChanged(int newApiLevel) {
    if (Log.isLoggable(TAG, Log.INFO))
      Log.i(TAG, String.format("Android API level changed to %d", newApiLevel));
    NetworkMonitor2.resetRxTxAfterBoot(context);
  }

  /**
   * After the device model has changed (e.g. ROM change), the usage by app data source must be
   * chosen again.
   */
  public void onDeviceModelChanged() {
    settings.clearUbaAltStatsSourceId();
  }

  /**
   * Checks if the app version has changed since the version last run; the start-up records the
   * new version once its what's new dialog has been shown.
   *
   * @return {@code true} if the app was updated since last check, {@code false} otherwise
   */
  public boolean performUpdateIfNeeded() {
    String currentVersion = AppUtils.getAppVersion(context);
    String previousVersion = settings.getWhatsNewLastRelease();

    boolean updated = (previousVersion != null
        && AppUtils.compareVersions(currentVersion, previousVersion) > 0);

    if (updated) {
      if (Log.isLoggable(TAG, Log.INFO))
        Log.i(TAG, String.format("3GWP updated from version %s to version %s", previousVersion, currentVersion));

      settings.setShowChangeLog(true);
    }
    return updated;
  }

  /**
   * A {@link BroadcastReceiver} that gets notified when a package is replaced
   * (here when the app version is updated).
   *
   * <p>It restarts the {@link NetMonitorService} after the update and, when
   * the service doesn't run in foreground, resets its life checker.
   */
  public static class PackageReplacedIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "3gwp.pkgReplacedRcvr";

    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())
          && intent.getDataString() != null
          && intent.getDataString().contains(context.getPackageName())) {
        if (Log.isLoggable(TAG, Log.INFO)) {
          Log.i(TAG, "Restarting 3GW service after a version update");
        }
        context.startService(
            new Intent(context, NetMonitorService.class)
                .putExtra("autoStartedAfterUpdate", true));
        if (!SettingsManager.getInstance(context).isForegroundService()) {
          // Also reset the life checker running at fixed interval
          NetMonitorServiceLifeChecker.stopChecking(context);
          NetMonitorServiceLifeChecker.startChecking(context);
        }
      }
    }
  }
}
