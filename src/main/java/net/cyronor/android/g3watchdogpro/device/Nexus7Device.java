/*
 * Matches "NEXUS7" exactly and chooses behaviour by API level alone. At 18 or above, traffic on
 * "rmnet_usb0" counts as Wi-Fi, and the new counting interface is selected. At 16 or 17, traffic
 * counts as mobile, and the old interface is selected. Lower levels defer to BaseDevice.
 */
package net.cyronor.android.g3watchdogpro.device;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

public final class Nexus7Device extends BaseDevice {
  
  public Nexus7Device() {
    super(new String[] { "Nexus 7" },
          "Google Nexus 7");
  }

  @Override
  public final String getInterfaceName(ConnectionInfo info) {
    // API level 18 and higher
    return (info.sdkLevel >= 18) ? "rmnet_usb0" : super.getInterfaceName(info);
  }
  
  @Override
  public final boolean isWifiTraffic(ConnectionInfo info) {
    // The level tests come first and cover 16 and up, so BaseDevice is consulted only below 16.
    return (info.sdkLevel >= 18) ? true : ((info.sdkLevel == 16 || info.sdkLevel == 17) ? false : super.isWifiTraffic(info));
  }

  @Override
  public final boolean isMobileTraffic(ConnectionInfo info) {
    return (info.sdkLevel >= 18) ? false : ((info.sdkLevel == 16 || info.sdkLevel == 17) ? true : super.isMobileTraffic(info));
  }
  
  /** Selects the counting interface setting depending on the API level */
  @Override
  public final void applyRemeasureFix(ConnectionInfo info) {
    SettingsManager settings = SettingsManager.getOrCreateInstance(info.context);
    if (info.sdkLevel >= 18) {
      settings.setUseOldCountingInterface(false);
    }
    else {
      if (info.sdkLevel == 16 || info.sdkLevel == 17) {
        settings.setUseOldCountingInterface(true);
      }
      else {
        // Below level 16, the setting is left to whatever the BaseDevice fix does.
        super.applyRemeasureFix(info);
      }
    }
  }
  
}
