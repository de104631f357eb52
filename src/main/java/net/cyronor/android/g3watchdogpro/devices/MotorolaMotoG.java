/*
 * Moto G profile that allows data connections on Lollipop or later and otherwise follows
 * DefaultDevice.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * Motorola Moto G.
 */
public final class MotorolaMotoG extends DefaultDevice {
    public MotorolaMotoG() {
        // Exact names such as "XT1032" are tried before prefixes. The remaining names that start
        // with "XT103" or "XT106" fall to those prefixes. "Moto G (4)" normalizes to "MOTOG(4)"
        // and matches exactly, and any other name starting with "MOTOG" falls to "Moto G*".
        super(new String[]{
                "XT1032",
                "XT1033",
                "XT103*",
                "Moto G",
                "XT1063",
                "XT1064",
                "XT1068",
                "XT1069",
                "XT106*",
                "Moto G 2014",
                "Moto G (4)",
                "Moto G*",
        }, "Motorola Moto G");
    }

    /**
     * Only forwards to DefaultDevice, so the result is unchanged.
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
