package net.cyronor.android.g3watchdogpro.devices;

/** HTC One M9: from Lollipop on, never the old counting interface. */
public final class HtcOneM9 extends DefaultDevice {
    public HtcOneM9() {
        super(new String[]{ "HTC One M9" }, "HTC One M9");
    }

    @Override public boolean isDataConnectionAllowed(DeviceContext2 dctx) {
        return dctx.isLollipopOrLater() ? false : super.isDataConnectionAllowed(dctx);
    }
}
