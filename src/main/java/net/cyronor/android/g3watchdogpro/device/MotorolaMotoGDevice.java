/*
 * Exact names such as "XT1032" hit DeviceMgr's model map first. Other models like "XT1039" fall
 * through to the "XT103" or "XT106" prefixes. USB-modem connections count as mobile.
 */
package net.cyronor.android.g3watchdogpro.device;

public final class MotorolaMotoGDevice extends BaseDevice {
  
  public MotorolaMotoGDevice() {
    super(new String[] { "XT1032", "XT1033", "XT103*", "Moto G", "XT1063", "XT1064", "XT1068", "XT1069", "XT106*" },
          "Motorola Moto G");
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
