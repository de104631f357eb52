/*
 * Matched exactly as "LGP990". From API level 18 the mobile interface is "vsnet0"; earlier levels
 * use DefaultDevice's name.
 */
package net.cyronor.android.g3watchdogpro.devices;

public final class LgP990 extends DefaultDevice {
    public LgP990() {
        super(new String[]{ "LG-P990" }, "LG LG-P990");
    }

    @Override public String getMobileInterface(DeviceContext2 dctx) {
        return dctx.apiLevel >= 18 ? "vsnet0" : super.getMobileInterface(dctx);
    }
}
