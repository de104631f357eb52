package net.cyronor.android.g3watchdogpro.devices;

/** LG G3: from Lollipop on, the old counting interface. */
public final class LgG3 extends DefaultDevice {
    public LgG3() {
        super(new String[]{ "LG-D855", "LG-D850", "LG-D851" }, "LG G3");
    }

    @Override public boolean isDataConnectionAllowed(DeviceContext2 dctx) {
        return dctx.isLollipopOrLater() ? true : super.isDataConnectionAllowed(dctx);
    }
}
