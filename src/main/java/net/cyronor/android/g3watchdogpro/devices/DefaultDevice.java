package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.net.NetInterfaces;
import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;

/**
 * Default device (i.e.. devices that share same implementation if any).
 * Optionally overriden by specific devices
 *
 */
public class DefaultDevice extends AbstractDevice {
	/** Default implementation for most/typical/generic Android phones. */
	public static DefaultDevice defaultDevice = new DefaultDevice();

	/**
	 * Constructor.
	 */
	public DefaultDevice() {
		// By the prefix rule, "*" matches any model.
		super(new String[]{ "*" }, "Default Device");
	}

	/**
	 * Constructor.
	 */
	protected DefaultDevice(String[] models, String name) {
		// For device classes that keep these defaults and override only what differs.
		super(models, name);
	}

	@Override
	public boolean needsRootAccess() {
		// No device class in this package overrides this, so they all report false.
		return false;
	}

	//
	// Default behaviour of most devices:
	//
	@Override
	public boolean isDataConnectionAllowed(final DeviceContext2 deviceContext) {
		// For example, API 19 with traffic stats available gives false, and API 21 gives true
		// whether or not stats exist.
		return deviceContext.isLollipopOrLater() || !NetworkMonitor2.trafficStatsAvailable();
	}

	@Override
	public boolean isAppUsageSupported() {
		return false;
	}

	@Override
	public boolean isWifiDisabled(final DeviceContext2 deviceContext) {
		// Default assumes Wi-Fi goes off on mobile data; device classes override this to report it
		// staying on.
		return true;
	}

	@Override
	public String getMobileInterface(final DeviceContext2 deviceContext) {
		// Resolved at call time; subclasses with fixed names replace this lookup.
		return NetInterfaces.getMobileInterface();
	}

	@Override
	public String getEthernetInterface() {
		return NetInterfaces.getEthernetInterface();
	}

	@Override
	public String getWifiInterface(final DeviceContext2 deviceContext) {
		return NetInterfaces.getWifiInterface();
	}

	/**
	 * The hooks below are no-ops here so that subclasses override only the events they care about.
	 */
	@Override
	public void onConnectionLost(final DeviceContext2 deviceContext) {
		// Nothing to do on most devices
	}

	@Override
	public void onStart(final DeviceContext2 deviceContext) {
		// Nothing to do on most devices
	}

	@Override
	public void onSuspend(final DeviceContext2 deviceContext) {
		// Nothing to do on most devices
	}

	/**
	 * Final, so no device can act on boot.
	 */
	@Override
	public final void onBoot() {
		// Nothing to do
	}

	@Override
	public void onResume(final DeviceContext2 deviceContext) {
		// Nothing to do on most devices
	}

	@Override
	public void onDisconnect(final DeviceContext2 deviceContext) {
		// Nothing to do on most devices
	}

	@Override
	public void onReset(final DeviceContext2 deviceContext) {
		// Nothing to do on most devices
	}

	@Override
	public void onCleanup(final DeviceContext2 deviceContext) {
		// Nothing to do on most devices
	}


}
