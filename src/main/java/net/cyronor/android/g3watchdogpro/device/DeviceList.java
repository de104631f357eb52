/*
 * Holds the fixed table of device descriptors that DeviceMgr indexes once, when its singleton is
 * first built, to pick the descriptor for the running model. Each entry supplies model names,
 * either exact or ending in "*" as a prefix. Any normalized name repeated across entries makes
 * DeviceMgr throw an AppException.
 */
package net.cyronor.android.g3watchdogpro.device;

public final class DeviceList {
  
  /**
   * Order matters only for duplicate-name errors, where the later entry is named as the offender.
   * If no entry registers an empty "*" prefix, DeviceMgr adds its own BaseDevice as the fallback.
   */
  private final static DeviceDescriptor[] DEVICES = new DeviceDescriptor[] {
    // Default (base) device
    new BaseDevice(),
    new SecondListedDevice(),
    new ThirdListedDevice(),
    new FourthListedDevice(),
    new FifthListedDevice(),
    // Google
    new Nexus7Device(),
    new Nexus5Device(),
    new Nexus4Device(),
    // HTC
    new HtcOneDevice(),
    new HtcOneM8Device(),
    new HtcOneM9Device(),
    new HtcRaiderDevice(),
    new HtcVelocity4gDevice(),
    new HtcVividDevice(),
    // LG
    new LgP990Device(),
    new LgGt540Device(),
    new LgG3Device(),
    // Motorola
    new MotorolaMotoGDevice(),
    new MotorolaRazrXt910Device(),
    new MotorolaRazrIXt890Device(),
    new TwentyFirstListedDevice(),
    new TwentySecondListedDevice(),
    new TwentyThirdListedDevice(),
    new TwentyFourthListedDevice(),
    new TwentyFifthListedDevice(),
    new TwentySixthListedDevice(),
    new TwentySeventhListedDevice(),
    new TwentyEighthListedDevice(),
    new TwentyNinthListedDevice(),
    new ThirtiethListedDevice(),
    new ThirtyFirstListedDevice(),
    new ThirtySecondListedDevice(),
    new ThirtyThirdListedDevice(),
    new ThirtyFourthListedDevice(),
    new ThirtyFifthListedDevice(),
    new ThirtySixthListedDevice(),
    new ThirtySeventhListedDevice(),
    new ThirtyEighthListedDevice(),
    new ThirtyNinthListedDevice(),
    new FortiethListedDevice(),
    new WhitelistedServiceA(),
    new WhitelistedServiceB(),
    new FortyThirdListedDevice(),
    new FortyFourthListedDevice(),
    new FortyFifthListedDevice(),
    new FortySixthListedDevice(),
    new FortySeventhListedDevice(),
    new FortyEighthListedDevice(),
    new FortyNinthListedDevice(),
    new FiftiethListedDevice(),
    new FiftyFirstListedDevice(),
    new FiftySecondListedDevice(),
    new FiftyThirdListedDevice()
  };
  
  /**
   * Returns the array itself, not a copy, so every caller shares the same descriptor instances.
   */
  public static DeviceDescriptor[] getDevices() {
    return DEVICES;
  }

}
