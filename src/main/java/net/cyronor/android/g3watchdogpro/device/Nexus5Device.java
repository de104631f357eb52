/*
 * Matches "NEXUS5" exactly; USB-modem connections count as mobile, and all other decisions are
 * left to BaseDevice.
 */
package net.cyronor.android.g3watchdogpro.device;

public final class Nexus5Device extends BaseDevice {

  public Nexus5Device() {
    super(new String[] { "Nexus 5" },
          "Google Nexus 5");
  }
  
  @Override
  public final boolean isWifiTraffic(ConnectionInfo info) {
    return super.isWifiTraffic(info);
  }

  @Override
  public final boolean isMobileTraffic(ConnectionInfo info) {
    return info.isUsbModem() ? true : super.isMobileTraffic(info);
  }

}
