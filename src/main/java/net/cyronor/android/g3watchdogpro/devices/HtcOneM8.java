package net.cyronor.android.g3watchdogpro.devices;

/** HTC One M8: from Lollipop on, the old counting interface; the interface is not overridden. */
public final class HtcOneM8 extends DefaultDevice {
    public HtcOneM8() {
        super(new String[]{ "HTC One_M8" }, "HTC One M8");
    }

    @Override public boolean isDataConnectionAllowed(DeviceContext2 dctx) {
        return dctx.isLollipopOrLater() ? true : super.isDataConnectionAllowed(dctx);
    }
}
