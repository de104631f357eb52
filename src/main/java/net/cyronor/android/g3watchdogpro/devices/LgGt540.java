package net.cyronor.android.g3watchdogpro.devices;

/** LG GT540 swift: the mobile interface is always "rmnet0". */
public final class LgGt540 extends DefaultDevice {
    public LgGt540() {
        super(new String[]{ "GT540" }, "LG GT540 swift");
    }

    @Override public String getMobileInterface(DeviceContext2 dctx) {
        return "rmnet0";
    }
}
