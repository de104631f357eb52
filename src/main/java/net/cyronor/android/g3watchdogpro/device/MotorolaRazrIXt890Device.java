/*
 * Matches "XT890" exactly. On an LTE modem, traffic counts as mobile and not as Wi-Fi; every other
 * case defers to BaseDevice.
 */
package net.cyronor.android.g3watchdogpro.device;

public final class MotorolaRazrIXt890Device extends BaseDevice {
  
  public MotorolaRazrIXt890Device() {
    super(new String[] { "XT890" },
          "Motorola RAZR i XT890");
  }

  @Override
  public final boolean isWifiTraffic(ConnectionInfo info) {
    return info.isLteModem() ? false : super.isWifiTraffic(info);
  }

  @Override
  public final boolean isMobileTraffic(ConnectionInfo info) {
    return info.isLteModem() ? true : super.isMobileTraffic(info);
  }

}
