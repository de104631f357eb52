package net.cyronor.android.g3watchdogpro.devices;

/** HTC Vivid: same behaviour as the Velocity 4G, only the list of device models differs. */
public final class HtcVivid extends HtcVelocity4G {
    public HtcVivid() {
        // Normalized prefix "HTCPH39100": any model that starts with it matches.
        super(new String[]{ "HTC PH39100*" }, "HTC Vivid");
    }
}
