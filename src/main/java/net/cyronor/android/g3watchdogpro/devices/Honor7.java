/*
 * Uses DefaultDevice behaviour, matched exactly by the normalized key "PLKL01".
 */
package net.cyronor.android.g3watchdogpro.devices;

public final class Honor7 extends DefaultDevice {
    public Honor7() {
        super(new String[]{ "PLK-L01" }, "Honor 7");
    }
}
