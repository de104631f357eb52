package net.cyronor.android.g3watchdogpro.devices;

/**
 * Common interface for all supported Android devices.
 *
 */
public interface Device2 {

	/**
	 * Returns human-readable device name, for instance "Samsung Galaxy S3 GT-I9300".
	 * @return name.
	 */
	public String getName();

	/**
	 * Returns array of device models.
	 * @return array of device models.
	 */
	public String[] getModels();

	/**
	 * Returns true when the current device is allowed to use data connection,
	 * false otherwise.
	 *
	 * @param context Caller context.
	 * @return true when the current device is allowed to use data connection,
	 * false otherwise.
	 */
	public boolean isDataConnectionAllowed(DeviceContext2 context);

	/**
	 * Returns whether Wi-Fi gets disabled on 3G.
	 * @param context Caller context.
	 * @return true if Wi-Fi gets disabled on 3G, false otherwise.
	 */
	public boolean isWifiDisabled(DeviceContext2 context);

	/**
	 * Specifies if app usage tracking is available on current device.
	 * @return true when available, false otherwise.
	 */
	public boolean isAppUsageSupported();

	/**
	 * Returns 3G interface name.
	 * @param context Caller context.
	 * @return Interface name.
	 */
	public String getMobileInterface(DeviceContext2 context);

	/**
	 * Returns Wi-Fi interface name.
	 * @param context Caller context.
	 * @return Interface name.
	 */
	public String getWifiInterface(DeviceContext2 context);

	/**
	 * Returns Ethernet interface name;
	 * @return interface name (e.g. eth0).
	 */
	public String getEthernetInterface();

	/**
	 * Specifies whether root access is required to record the stats.
	 * @return True if required, false otherwise.
	 */
	public boolean needsRootAccess();

	/** Called when the connection is lost.
	 *
	 * @param dc
	 */
	public void onConnectionLost(final DeviceContext2 dc);

	/** Called when recording network stats is started.
	 *
	 * @param dc
	 */
	public void onStart(final DeviceContext2 dc);

	/** Called when recording network stats is suspended.
	 *
	 * @param dc
	 */
	public void onSuspend(final DeviceContext2 dc);

	/** Called after device boot.
	 */
	public void onBoot();

	/** Called when recording network stats is resumed.
	 *
	 * @param dc
	 */
	public void onResume(final DeviceContext2 dc);

	/**
	 * Called when a phone reset occurs.
	 *
	 * @param dc
	 */
	public void onReset(final DeviceContext2 dc);

	/** Called when the device has been disconnected.
	 *
	 * @param dc
	 */
	public void onDisconnect(final DeviceContext2 dc);

	/** Called when records are cleaned.
	 *
	 * @param dc
	 */
	public void onCleanup(final DeviceContext2 dc);
}
