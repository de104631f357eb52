package net.cyronor.android.g3watchdogpro.devices;

/**
 * Motorola RAZR XT910: "qmi0" from ICS on; from Jelly Bean on, no TrafficStats and the old
 * counting interface.
 */
public final class MotorolaRazrXT910 extends DefaultDevice {
    public MotorolaRazrXT910() {
        super(new String[]{ "XT910" }, "Motorola RAZR XT910");
    }

    @Override public String getMobileInterface(DeviceContext2 dctx) {
        return dctx.isIcsOrLater() ? "qmi0" : super.getMobileInterface(dctx);
    }

    @Override public boolean isWifiDisabled(DeviceContext2 dctx) {
        return dctx.isJellyBeanOrLater() ? false : super.isWifiDisabled(dctx);
    }

    @Override public boolean isDataConnectionAllowed(DeviceContext2 dctx) {
        return dctx.isJellyBeanOrLater() ? true : super.isDataConnectionAllowed(dctx);
    }
}
