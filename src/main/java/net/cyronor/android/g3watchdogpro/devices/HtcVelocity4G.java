/*
 * Profile matched by prefix for names that normalize to a start of "HTCVELOCITY4G". On ICS or
 * later it keeps Wi-Fi reported enabled, allows data connections and turns on the old counting
 * interface at start; on earlier releases it defers to DefaultDevice.
 */
package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

public class HtcVelocity4G extends DefaultDevice {
    public HtcVelocity4G() {
        super(new String[]{ "HTC Velocity 4G*" }, "HTC Velocity 4G");
    }

    /**
     * Lets subclasses supply other model names while keeping the ICS rules, which are final and
     * cannot be overridden.
     */
    protected HtcVelocity4G(String[] modelNames, String description) {
        super(modelNames, description);
    }

    @Override public final boolean isWifiDisabled(DeviceContext2 dctx) {
        return dctx.isIcsOrLater() ? false : super.isWifiDisabled(dctx);
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override public final boolean isDataConnectionAllowed(DeviceContext2 dctx) {
        if (dctx.isIcsOrLater()) {
            return true;
        } else {
            return super.isDataConnectionAllowed(dctx);
        }
    }

    @Override public final void onStart(DeviceContext2 dctx) {
        if (dctx.isIcsOrLater()) {
            // On ICS or later the parent's onStart is skipped entirely.
            SettingsManager.getInstance(dctx.context).setUseOldCountingInterface(true);
        } else {
            super.onStart(dctx);
        }
    }
}
