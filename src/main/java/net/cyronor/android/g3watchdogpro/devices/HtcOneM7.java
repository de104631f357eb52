package net.cyronor.android.g3watchdogpro.devices;

/** HTC One (M7): from Lollipop on, the old counting interface over "rmnet_usb0". */
public final class HtcOneM7 extends DefaultDevice {
    public HtcOneM7() {
        super(new String[]{ "HTC One" }, "HTC One (M7)");
    }

    @Override public boolean isDataConnectionAllowed(DeviceContext2 dctx) {
        return dctx.isLollipopOrLater() ? true : super.isDataConnectionAllowed(dctx);
    }

    @Override public String getMobileInterface(DeviceContext2 dctx) {
        return dctx.isLollipopOrLater() ? "rmnet_usb0" : super.getMobileInterface(dctx);
    }
}
