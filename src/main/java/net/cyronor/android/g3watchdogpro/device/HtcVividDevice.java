package net.cyronor.android.g3watchdogpro.device;

/**
 * HTC Vivid: same behaviour as the Velocity 4G device impl, 
 * only the list of device models differs.
 */
public final class HtcVividDevice extends HtcVelocity4gDevice {

  public HtcVividDevice() {
    // Normalized prefix "HTCPH39100": any model that starts with it matches.
    super(new String[] { "HTC PH39100*" }, 
          "HTC Vivid");
  }

}
