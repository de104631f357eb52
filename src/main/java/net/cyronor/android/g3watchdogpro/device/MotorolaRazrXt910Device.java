/*
 * Matches "XT910" exactly. A CDMA modem is read from the "qmi0" interface. An LTE modem counts as
 * mobile and not as Wi-Fi.
 */
package net.cyronor.android.g3watchdogpro.device;

public final class MotorolaRazrXt910Device extends BaseDevice {

  public MotorolaRazrXt910Device() {
    super(new String[] { "XT910" },
          "Motorola RAZR XT910");
  }

  @Override
  public final String getInterfaceName(ConnectionInfo info) {
    return info.isCdmaModem() ? "qmi0" : super.getInterfaceName(info);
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
