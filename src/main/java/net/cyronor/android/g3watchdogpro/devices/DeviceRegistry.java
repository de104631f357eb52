/*
 * Holds the fixed table of Device2 instances that DeviceManager.getInstance passes to its
 * constructor. DeviceManager indexes each entry's model names into exact and prefix lookups and
 * picks the one matching Build.MODEL. buildLookup throws LoggedException when two entries share a
 * model name after spaces and hyphens are removed and the name is upper-cased, so every model
 * string in this table must stay distinct in that form.
 */
package net.cyronor.android.g3watchdogpro.devices;

public final class DeviceRegistry {
    /**
     * The array is built once, when the class initializes. When two entries collide, the later one
     * in this order is the device named in the duplicate-name exception. If no entry lists a bare
     * "*", DeviceManager adds its own DefaultDevice fallback.
     */
    private static final Device2[] devices = new Device2[] {
            new DefaultDevice(),
            new AndroidEmulatorDevice(),
            new ArchosDevice(),
            new AsusPadFone2(),
            new Nexus7(),
            new Nexus5(),
            new Nexus4(),
            new HtcOneM7(),
            new HtcOneM8(),
            new HtcOneM9(),
            new HtcRaider(),
            new HtcVelocity4G(),
            new HtcVivid(),
            new Honor7(),
            new LgP990(),
            new LgGt540(),
            new LgG3(),
            new MotorolaMotoG(),
            new MotorolaRazrXT910(),
            new MotorolaRazriXT890(),
            new OnePlus3Device(),
            new SamsungCaptivateGlideDevice(),
            new SamsungConquerDevice(),
            new SamsungGalaxyGenericDevice(),
            new SamsungGalaxyAceDevice(),
            new SamsungGalaxyAceS5830Device(),
            new SamsungGalaxyAceVEDevice(),
            new SamsungGalaxyGrandDuosDevice(),
            new SamsungGalaxyFitDevice(),
            new SamsungGalaxyGioDevice(),
            new SamsungGalaxyMiniNextDevice(),
            new SamsungGalaxyNoteI717Device(),
            new SamsungGalaxyNote4Device(),
            new SamsungGalaxyProclaimDevice(),
            new SamsungGalaxyRZDevice(),
            new SamsungGalaxyS3Device(),
            new SamsungGalaxyS3GTI9300Device(),
            new SamsungGalaxyS4GTI9505Device(),
            new SamsungGalaxyS4MiniDevice(),
            new SamsungGalaxyS5Device(),
            new SamsungGalaxyS5G900FDevice(),
            new SamsungGalaxyS6EdgeLTEADevice(),
            new SamsungGalaxySAviatorDevice(),
            new SamsungGalaxySFascinateDevice(),
            new SamsungGalaxySSkyrocketDevice(),
            new SamsungGalaxyTabP7300Device(),
            new SamsungGalaxyTabP7500Device(),
            new SamsungGalaxyYDevice(),
            new SamsungGalaxyXcoverDevice(),
            new SamsungReppDevice(),
            new SamsungTransformUltraDevice(),
            new SonyXperiaIonDevice(),
            new SonyXperiaZDevice(),
            new SonyXperiaZ5Device(),
    };

    /**
     * Returns the shared field itself, so a write to an element is seen by every later caller.
     */
    public static Device2[] getDevices() {
        return devices;
    }
}
