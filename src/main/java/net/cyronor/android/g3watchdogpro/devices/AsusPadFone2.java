/*
 * Answers three DefaultDevice questions with fixed values once DeviceContext2 reports ICS or
 * later; on older releases each override returns whatever DefaultDevice gives for the same
 * context.
 */
package net.cyronor.android.g3watchdogpro.devices;

/** Asus PadFone 2: from ICS on, "rmnet_usb0", no TrafficStats and the old counting interface. */
public final class AsusPadFone2 extends DefaultDevice {
    public AsusPadFone2() {
        super(new String[]{ "PadFone 2" }, "Asus PadFone 2");
    }

    @Override public String getMobileInterface(DeviceContext2 dctx) {
        return dctx.isIcsOrLater() ? "rmnet_usb0" : super.getMobileInterface(dctx);
    }

    @Override public boolean isWifiDisabled(DeviceContext2 dctx) {
        // Each override checks isIcsOrLater, so all three switch at the same release.
        return dctx.isIcsOrLater() ? false : super.isWifiDisabled(dctx);
    }

    @Override public boolean isDataConnectionAllowed(DeviceContext2 dctx) {
        return dctx.isIcsOrLater() ? true : super.isDataConnectionAllowed(dctx);
    }
}
