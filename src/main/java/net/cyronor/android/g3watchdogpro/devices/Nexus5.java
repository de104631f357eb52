/*
 * Nexus 5 profile, matched exactly as "NEXUS5", that allows data connections on Lollipop or later.
 * Wi-Fi handling and behaviour on earlier releases come unchanged from DefaultDevice.
 */
package net.cyronor.android.g3watchdogpro.devices;

public final class Nexus5 extends DefaultDevice {
    public Nexus5() {
        super(new String[]{ "Nexus 5" }, "Google Nexus 5");
    }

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
