package net.cyronor.android.g3watchdogpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.net.MobileSource;
import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.service.NetMonitorServiceLifeChecker;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

/**
 * Takes care of updating {@code 3gw} from a version to another, if needed.
 */
public class UpdateMgr {
  private static final String TAG = "3gw.updateMgr";

  private Context context;
  private SettingsManager settings;

  public UpdateMgr(Context context) {
    this.context = context.getApplicationContext();
    settings = SettingsManager.getInstance(context);
  }

  /**
   * Updates some stuff following a Android OS version change: the traffic counters restarted, so
   * their last values are reset.
   *
   * @param newApiLevel The new Android API level
   */
  public void onAndroidVersionChanged(int newApiLevel) {
    NetworkMonitor2.resetRxTxAfterBoot(context);
  }

  /**
   * Fixes various preferences (such as UBA data source to use)
   * after the device model has changed (e.g. ROM change).
   */
  public void onDeviceModelChanged() {
    settings.clearUbaAltStatsSourceId();
  }

  /**
   * Checks if {@code 3gw} version has changed since last version,
   * and updates stuff if needed. The start-up records the new version once its what's new dialog
   * has been shown.
   *
   * @return {@code true} if {@code 3gw} was updated since last check,
   *         {@code false} otherwise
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

  private void upgradeTo0_41_2() {
    // Nothing to do
  }

  private void upgradeTo0_41_11() {
    MobileSource mobileNetwork = MobileSource.getInstance();
    if ("wlan0".equals(mobileNetwork.getInterfaceName(context))) {
      mobileNetwork.refresh(context, true);
    }
  }

  private void upgradeTo0_43_0() {
    // Nothing to do
  }

  /**
   * A {@link BroadcastReceiver} that gets notified when a package is replaced
   * (here when {@code 3gw} version is updated).
   *
   * <p>It restarts the {@link NetMonitorService} after the update and, when
   * the service doesn't run in foreground, resets its life checker.
   */
  public static class PackageReplacedIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "3gw.pkgReplacedRcvr";

    /**
     * Called when {@code 3gw} has been updated (via the
     * {@link Intent#ACTION_PACKAGE_REPLACED} broadcast intent).
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)
          && intent.getDataString().contains(context.getPackageName())) {
        // 3gw was updated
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
