/*
 * Matches "HTCONEM9" exactly; unlike the M7 and M8 classes, USB-modem connections are reported as
 * not mobile.
 */
package net.cyronor.android.g3watchdogpro.device;

public class HtcOneM9Device extends BaseDevice {

  public HtcOneM9Device() {
    super(new String[] { "HTC One M9" }, 
          "HTC One M9");
  }
  
  @Override
  public final boolean isWifiTraffic(ConnectionInfo info) {
    return super.isWifiTraffic(info);
  }

  @Override
  public final boolean isMobileTraffic(ConnectionInfo info) {
    return info.isUsbModem() ? false : super.isMobileTraffic(info);
  }

}
