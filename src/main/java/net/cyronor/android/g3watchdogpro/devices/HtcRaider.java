/*
 * Profile for models whose normalized name starts with "HTCX710A"; the trailing "*" makes it a
 * prefix match. On ICS or later it reports Wi-Fi as not disabled, allows data connections and
 * switches the settings to the old counting interface on resume. Before ICS, each hook defers to
 * DefaultDevice.
 */
package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

/** HTC Raider */
public final class HtcRaider extends DefaultDevice {
    public HtcRaider() {
        super(new String[]{ "HTC-X710a*" }, "HTC Raider");
    }

    @Override public boolean isWifiDisabled(DeviceContext2 dctx) {
        return dctx.isIcsOrLater() ? false : super.isWifiDisabled(dctx);
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override public boolean isDataConnectionAllowed(DeviceContext2 dctx) {
        if (dctx.isIcsOrLater()) {
            return true;
        } else {
            return super.isDataConnectionAllowed(dctx);
        }
    }

    @Override public void onResume(DeviceContext2 dctx) {
        if (dctx.isIcsOrLater()) {
            // On ICS or later this replaces the parent's onResume rather than adding to it.
            SettingsManager.getInstance(dctx.context).setUseOldCountingInterface(true);
        } else {
            super.onResume(dctx);
        }
    }
}
