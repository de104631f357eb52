/*
 * Matches the exact models "LGD855", "LGD850" and "LGD851" after normalization; USB-modem
 * connections count as mobile, and all other decisions are left to BaseDevice.
 */
package net.cyronor.android.g3watchdogpro.device;

public final class LgG3Device extends BaseDevice {
  
  public LgG3Device() {
    super(new String[] { "LG-D855", "LG-D850", "LG-D851" },
          "LG G3");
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
