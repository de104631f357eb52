/*
 * Matches "GT540" exactly and reads traffic from "rmnet0" for every connection.
 */
package net.cyronor.android.g3watchdogpro.device;

public final class LgGt540Device extends BaseDevice {
  
  public LgGt540Device() {
    super(new String[] { "GT540" },
          "LG GT540 swift");
  }

  @Override
  public final String getInterfaceName(ConnectionInfo info) {
    return "rmnet0";
  }

}
