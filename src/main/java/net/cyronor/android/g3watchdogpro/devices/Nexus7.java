/*
 * Nexus 7 profile with three API-level bands: 18 and above, 16 to 17, and everything lower, which
 * defers to DefaultDevice. From 18 it reports Wi-Fi disabled, forbids data connections, uses
 * "rmnet_usb0" and clears the old-counting flag on cleanup. At 16 and 17 it reports Wi-Fi enabled,
 * allows data and sets that flag.
 */
package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

/**
 * Google Nexus 7.
 * Only overrides for API levels 16, 17 and 18+.
 */
public final class Nexus7 extends DefaultDevice {
    public Nexus7() {
        super(new String[]{ "Nexus 7" }, "Google Nexus 7");
    }

    @Override public String getMobileInterface(DeviceContext2 dctx) {
        if (dctx.apiLevel >= 18) {
            return "rmnet_usb0";
        } else {
            return super.getMobileInterface(dctx);
        }
    }

    /**
     * isDataConnectionAllowed and onCleanup share these band boundaries, which must change
     * together. For example, at API 17 this returns false while isDataConnectionAllowed returns
     * true.
     */
    @Override public boolean isWifiDisabled(DeviceContext2 dctx) {
        int apiLevel = dctx.apiLevel;
        if (apiLevel >= 18) {
            return true;
        } else if (apiLevel == 16 || apiLevel == 17) {
            return false;
        } else {
            return super.isWifiDisabled(dctx);
        }
    }

    @Override public boolean isDataConnectionAllowed(DeviceContext2 dctx) {
        int apiLevel = dctx.apiLevel;
        if (apiLevel >= 18) {
            return false;
        } else if (apiLevel == 16 || apiLevel == 17) {
            return true;
        } else {
            return super.isDataConnectionAllowed(dctx);
        }
    }

    @Override public void onCleanup(DeviceContext2 dctx) {
        SettingsManager settings = SettingsManager.getInstance(dctx.context);

        int apiLevel = dctx.apiLevel;
        if (apiLevel >= 18) {
            settings.setUseOldCountingInterface(false);
        } else if (apiLevel == 16 || apiLevel == 17) {
            settings.setUseOldCountingInterface(true);
        } else {
            // Below API 16 this method sets no flag; cleanup is left to DefaultDevice.
            super.onCleanup(dctx);
        }
    }
}
