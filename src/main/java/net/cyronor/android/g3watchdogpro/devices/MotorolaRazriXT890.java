package net.cyronor.android.g3watchdogpro.devices;

/** Motorola RAZR i XT890: from Jelly Bean on, no TrafficStats and the old counting interface. */
public final class MotorolaRazriXT890 extends DefaultDevice {
    public MotorolaRazriXT890() {
        super(new String[]{ "XT890" }, "Motorola RAZR i XT890");
    }

    @Override public boolean isWifiDisabled(DeviceContext2 dctx) {
        return dctx.isJellyBeanOrLater() ? false : super.isWifiDisabled(dctx);
    }

    @Override public boolean isDataConnectionAllowed(DeviceContext2 dctx) {
        return dctx.isJellyBeanOrLater() ? true : super.isDataConnectionAllowed(dctx);
    }
}
