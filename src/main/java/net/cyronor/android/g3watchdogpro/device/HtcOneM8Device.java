/*
 * Matches "HTCONE_M8" exactly (the underscore survives normalization); USB-modem connections count
 * as mobile, everything else defers to BaseDevice.
 */
package net.cyronor.android.g3watchdogpro.device;

public final class HtcOneM8Device extends BaseDevice {
  
  public HtcOneM8Device() {
    super(new String[] { "HTC One_M8" },
          "HTC One M8");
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
