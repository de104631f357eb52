/*
 * Matches any model starting with "HTCX710A". On a CDMA modem, traffic is mobile rather than
 * Wi-Fi, and the roaming fix switches the app's settings to the old counting interface instead of
 * running the BaseDevice fix.
 */
package net.cyronor.android.g3watchdogpro.device;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

public final class HtcRaiderDevice extends BaseDevice {
  
  public HtcRaiderDevice() {
    super(new String[] { "HTC-X710a*" },
          "HTC Raider");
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
  public final void applyRoamingFix(ConnectionInfo info) {
    if (info.isCdmaModem()) {
      SettingsManager.getOrCreateInstance(info.context).setUseOldCountingInterface(true);
    } 
    else {
      super.applyRoamingFix(info);
    }
  }

}
