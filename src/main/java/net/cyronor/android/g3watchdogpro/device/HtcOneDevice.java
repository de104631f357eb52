/*
 * Matches the exact normalized model "HTCONE": when the connection reports a USB modem, traffic
 * counts as mobile and is read from "rmnet_usb0", otherwise BaseDevice decides.
 */
package net.cyronor.android.g3watchdogpro.device;

public final class HtcOneDevice extends BaseDevice {
  
  public HtcOneDevice() {
    super(new String[] { "HTC One" },
          "HTC One (M7)");
  }
  
  @Override
  public final boolean isWifiTraffic(ConnectionInfo info) {
    return super.isWifiTraffic(info);
  }

  @Override
  public final boolean isMobileTraffic(ConnectionInfo info) {
    return info.isUsbModem() ? true : super.isMobileTraffic(info);
  }

  @Override
  public final String getInterfaceName(ConnectionInfo info) {
    return info.isUsbModem() ? "rmnet_usb0" : super.getInterfaceName(info);
  }

}
