package com.daltario.datausage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.daltario.datausage.compatibility.Compat;
import com.daltario.datausage.device.DeviceContext;
import com.daltario.datausage.net.NetHelper;
import com.daltario.datausage.net.NetworkMonitor;
import com.daltario.datausage.net.UsageByAppStatsSource;
import com.daltario.datausage.net.disabling.G3WNetworkDisabler;
import com.daltario.datausage.report.AppUsageUpdater;
import com.daltario.datausage.service.NetMonitorService;
import com.daltario.datausage.service.NetMonitorServiceLifeChecker;
import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.util.Util;

/**
 * Takes care of updating {@code 3gw} from a version to another, if needed.
 */
public class UpdateMgr {
  private static final String TAG = "3gw.updateMgr";

  private Context context;
  private SettingsMgr settingsMgr;
  private DeviceContext deviceContext;

  public UpdateMgr(Context context) {
    this.context = context.getApplicationContext();
    settingsMgr = SettingsMgr.getInstance(context);
    deviceContext = new DeviceContext(context);
  }

  /**
   * Updates some stuff following a Android OS version change.
   *
   * @param previousApiLevel The previous Android API level
   * @param newApiLevel The new Android API level
   */
  public void onAndroidVersionUpdated(int previousApiLevel, int newApiLevel) {
    if (newApiLevel >= 21) {
      boolean flagChanged = settingsMgr.setUsePreFroyoForKitkatAndLollipopOrNewer();
      if (flagChanged) {
        initMobileRxLastTxLast();
      }
    }

    fixWd73();
  }

  /**
   * Fixes various preferences (such as UBA data source to use)
   * after the device model has changed (e.g. ROM change).
   */
  public void onDeviceModelChanged(String previousModel, String newModel) {
    fixWd73();
  }

  /**
   * Checks if {@code 3gw} version has changed since last version,
   * and updates stuff if needed.
   *
   * @return {@code true} if {@code 3gw} was updated since last check,
   *         {@code false} otherwise
   */
  public boolean on3gwUpdated() {
    String currentVersion = Util.getVersionName(context);
    String previousVersion = settingsMgr.getLastInstalledVersion();

    if (previousVersion == null)
      previousVersion = settingsMgr.getLastInstalledVersionOLD(); // try with legacy storage...

    boolean updated = (previousVersion != null
        && Util.compareVersionNames(currentVersion, previousVersion) > 0);

    if (updated) {
      if (Util.compareVersionNamesNoStateSuffix(previousVersion, "0.34.0") < 0)
        upgradeTo0_34_0();

      if (Util.compareVersionNamesNoStateSuffix(previousVersion, "0.37.1") < 0)
        upgradeTo0_37_1();

      if (Util.compareVersionNamesNoStateSuffix(previousVersion, "0.38.0") < 0)
        upgradeTo0_38_0();

      if (Util.compareVersionNamesNoStateSuffix(previousVersion, "0.38.1") < 0)
        upgradeTo0_38_1();

      if (Util.compareVersionNamesNoStateSuffix(previousVersion, "0.38.2") < 0)
        upgradeTo0_38_2();

      if (Util.compareVersionNamesNoStateSuffix(previousVersion, "0.38.5") < 0)
        upgradeTo0_38_5();

      if (Util.compareVersionNamesNoStateSuffix(previousVersion, "0.38.8") < 0)
        upgradeTo0_38_8();

      if (Util.compareVersionNamesNoStateSuffix(previousVersion, "0.39.0") < 0)
        upgradeTo0_39_0();

      if (Util.compareVersionNamesNoStateSuffix(previousVersion, "0.39.2") < 0)
        upgradeTo0_39_2();

      if (Util.compareVersionNamesNoStateSuffix(previousVersion, "0.41.2") < 0)
        upgradeTo0_41_2();

      if (Util.compareVersionNamesNoStateSuffix(previousVersion, "0.41.9") < 0)
        upgradeTo0_41_9();

      if (Util.compareVersionNamesNoStateSuffix(previousVersion, "0.41.11") < 0)
        upgradeTo0_41_11();

      if (Util.compareVersionNamesNoStateSuffix(previousVersion, "0.42.0") < 0)
        upgradeTo0_42_0();

      if (Util.compareVersionNamesNoStateSuffix(previousVersion, "0.42.1") < 0)
        upgradeTo0_42_1();

      if (Util.compareVersionNamesNoStateSuffix(previousVersion, "0.43.0") < 0)
        upgradeTo0_43_0();

      if (Log.isLoggable(TAG, Log.INFO))
        Log.i(TAG, String.format("3GWP updated from version %s to version %s", previousVersion, currentVersion));

      settingsMgr.setLastInstalledVersion(currentVersion);
      settingsMgr.setShowChangelog(true);
    }
    return updated;
  }

  private void upgradeTo0_34_0() {
    Constants.hostDevice.upgradeTo0_34_0(deviceContext);
  }

  private void upgradeTo0_37_1() {
    Constants.hostDevice.upgradeTo0_37_1(deviceContext);
  }

  private void upgradeTo0_38_0() {
    Constants.hostDevice.upgradeTo0_38_0(deviceContext);
  }

  private void upgradeTo0_38_1() {
    Constants.hostDevice.upgradeTo0_38_1(deviceContext);
  }

  private void upgradeTo0_38_2() {
    Constants.hostDevice.upgradeTo0_38_2(deviceContext);
  }

  private void upgradeTo0_38_5() {
    Constants.hostDevice.upgradeTo0_38_5(deviceContext);
  }

  private void upgradeTo0_38_8() {
    Constants.hostDevice.upgradeTo0_38_8(deviceContext);
  }

  private void upgradeTo0_39_0() {
    settingsMgr.upgradeTo0_39_0();
  }

  private void upgradeTo0_39_2() {
    Compat.DisableMobileDataMethodsAvailability availability = Compat.getDisableMobileDataMethodsAvailability(context);
    boolean g3wNetDisablingUnavailable =
        (availability.status != Compat.DisableMobileDataMethodsAvailability.Status.OK &&
          settingsMgr.getAutoDisableMobileNetwork() &&
          settingsMgr.getAutoDisableTechnology() == 3);
    if (g3wNetDisablingUnavailable) {
      G3WNetworkDisabler.notifyUserOfUnavailability(context, settingsMgr, availability);
    }
  }

  private void upgradeTo0_41_2() {
    // Nothing to do
  }

  private void upgradeTo0_41_9() {
    boolean flagChanged = settingsMgr.upgradeTo0_41_9();
    if (flagChanged) {
      initMobileRxLastTxLast();
    }
  }

  private void upgradeTo0_41_11() {
    NetHelper.MobileNetwork mobileNetwork = NetHelper.MobileNetwork.getInstance();
    if ("wlan0".equals(mobileNetwork.getInterfaceName(context))) {
      mobileNetwork.forgetInterfaceName(context, true);
    }
  }

  private void upgradeTo0_42_0() {
    settingsMgr.setUbaIntroduce(true);
    settingsMgr.setMslUbaVisible(false);
  }

  private void upgradeTo0_42_1() {
    fixWd73();
  }

  private void upgradeTo0_43_0() {
    // Nothing to do
  }

  private void fixWd73() {
    // On Android 6.0+ Nexus 5/6 devices: ensure the alternative UBA data source (ProcUidStats) is used when available
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      String currentModel = Build.MODEL;
      if (currentModel.startsWith("Nexus 6") || currentModel.startsWith("Nexus 5")) {
        AppUsageUpdater appUsageUpdater = AppUsageUpdater.createOrGetInstance(context);
        UsageByAppStatsSource altUbaDataSource = appUsageUpdater.getUbaAltStatsSource();
        if (altUbaDataSource != null && altUbaDataSource.getId().equals("ProcUidStats")) {
          // Update UBA settings
          settingsMgr.setUbaAltStatsSourceId("ProcUidStats");
          appUsageUpdater.onSettingsChanged();
        }
      }
    }
  }

  private void initMobileRxLastTxLast() {
    NetworkMonitor netMonitor = NetworkMonitor.getInstanceOrNull();
    if (netMonitor != null)
      netMonitor.initMobileRxLastTxLast();
    else
      NetworkMonitor.requestInitMobileRxTxLastOnCreation();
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
        if (!SettingsMgr.getInstance(context).getForegroundService()) {
          // Also reset the life checker running at fixed interval
          NetMonitorServiceLifeChecker.stop(context);
          NetMonitorServiceLifeChecker.start(context);
        }
      }
    }
  }
}
