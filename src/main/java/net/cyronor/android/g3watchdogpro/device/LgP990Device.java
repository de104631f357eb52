package net.cyronor.android.g3watchdogpro.device;

public final class LgP990Device extends BaseDevice {
  
  public LgP990Device() {
    super(new String[] { "LG-P990" },
          "LG LG-P990");
  }  

  /** For API level 18 or higher, the "vsnet0" interface is used */
  @Override
  public final String getInterfaceName(ConnectionInfo info) {
    // Below API 18 the base interface is kept.
    return (info.sdkLevel >= 18) ? "vsnet0" : super.getInterfaceName(info);
  }

}
