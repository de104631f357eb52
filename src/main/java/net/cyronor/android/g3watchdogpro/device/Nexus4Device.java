/*
 * Matches "NEXUS4" exactly. On a USB modem, traffic is read from "rmnet_usb0" and counted as
 * mobile; otherwise BaseDevice decides both.
 */
package net.cyronor.android.g3watchdogpro.device;

public final class Nexus4Device extends BaseDevice {
  
  public Nexus4Device() {
    super(new String[] { "Nexus 4" },
          "Google Nexus 4");
  }

  @Override
  public final String getInterfaceName(ConnectionInfo info) {
    return info.isUsbModem() ? "rmnet_usb0" : super.getInterfaceName(info);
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
