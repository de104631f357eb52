package net.cyronor.android.g3watchdogpro.devices;

/**
 * Android emulator dummy class.
 *
 */
public final class AndroidEmulatorDevice extends DefaultDevice {

	public AndroidEmulatorDevice() {
		super(new String[]{ "sdk" }, "Android Emulator");
	}

	/**
	 * Mobile, Ethernet and Wi-Fi all map to the same "eth0", so their traffic cannot be told apart
	 * on the emulator.
	 */
	@Override
	public final String getMobileInterface(final DeviceContext2 deviceContext) {
		// Simulator has only eth0
		return "eth0";
	}

	@Override
	public final String getEthernetInterface() {
		// Simulator has only eth0
		return "eth0";
	}

	@Override
	public final String getWifiInterface(final DeviceContext2 deviceContext) {
		// Simulator has only eth0
		return "eth0";
	}

}
