/*
 * Nexus 4 profile that, from Lollipop on, names "rmnet_usb0" as the mobile interface and allows
 * data connections. Earlier releases use DefaultDevice's rules.
 */
package net.cyronor.android.g3watchdogpro.devices;

public final class Nexus4 extends DefaultDevice {
    public Nexus4() {
        super(new String[]{ "Nexus 4" }, "Google Nexus 4");
    }

    @Override public String getMobileInterface(DeviceContext2 dctx) {
        if (dctx.isLollipopOrLater()) {
            return "rmnet_usb0";
        } else {
            return super.getMobileInterface(dctx);
        }
    }

    /**
     * Pure forwarding; Wi-Fi handling is DefaultDevice's on every release.
     */
    @Override public boolean isWifiDisabled(DeviceContext2 dctx) {
        return super.isWifiDisabled(dctx);
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override public boolean isDataConnectionAllowed(DeviceContext2 dctx) {
        if (dctx.isLollipopOrLater()) {
            return true;
        } else {
            return super.isDataConnectionAllowed(dctx);
        }
    }
}
