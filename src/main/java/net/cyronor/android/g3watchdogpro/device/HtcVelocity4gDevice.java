/*
 * Matches any model starting with "HTCVELOCITY4G". On a CDMA modem, traffic is mobile rather than
 * Wi-Fi, and the mobile-data fix turns on the old counting interface setting; other connections
 * defer to BaseDevice.
 */
package net.cyronor.android.g3watchdogpro.device;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

public class HtcVelocity4gDevice extends BaseDevice {
  
  public HtcVelocity4gDevice() {
    super(new String[] { "HTC Velocity 4G*" },
          "HTC Velocity 4G");
  }
  
  /**
   * Lets subclasses such as HtcVividDevice reuse this CDMA behaviour under their own model list.
   */
  protected HtcVelocity4gDevice(String[] models, String displayName) {
    super(models, displayName);
  }

  @Override
  public final boolean isWifiTraffic(ConnectionInfo info) {
    return info.isCdmaModem() ? false : super.isWifiTraffic(info);
  }

  @Override
  public final boolean isMobileTraffic(ConnectionInfo info) {
    return info.isCdmaModem() ? true : super.isMobileTraffic(info);
  }

  @Override
  public final void applyMobileDataFix(ConnectionInfo info) {
    if (info.isCdmaModem()) {
      SettingsManager.getOrCreateInstance(info.context).setUseOldCountingInterface(true);
    } 
    else {
      super.applyMobileDataFix(info);
    }
  }

}
