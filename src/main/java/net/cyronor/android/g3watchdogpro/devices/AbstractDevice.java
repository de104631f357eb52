package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.error.NotImplementedException;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Base class for all supported Android devices.
 *
 */
public class AbstractDevice implements Device2 {

	/** An array of strings that represent the devices for which this instance can be applied to.
	 * This array is used to determine the most suited instance according to the current device.
	 */
	protected String[] models;

	/** Device name */
	protected String name;

	/**
	 * Constructor.
	 *
	 * @param models Array of strings for models supported by matcher.
	 * Asterisk can be used to say "all models that start with...".
	 * For instance, "GT-ABC*" says "all models that begins with GT-ABC".
	 * @param name Device name.
	 */
	protected AbstractDevice(String[] models, String name) {
		// The assert runs only when assertions are enabled. Otherwise a null or empty array is
		// stored as is. The array is kept by reference, not copied.
		assert models != null && models.length > 0;
		this.models = models;
		this.name = name;
	}

	@Override
	public String toString() {
		// String.format prints a null name as "null" rather than failing.
		return String.format("<Device %s (%s)>", name, Util2.arrayToString(models));
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final String[] getModels() {
		// Returns the internal array itself, so writes by a caller change this device's model
		// patterns.
		return models;
	}

	@Override
	public boolean isDataConnectionAllowed(final DeviceContext2 deviceContext) {
		// Every behaviour method of this class throws until a subclass overrides it. DefaultDevice
		// overrides all of them, so these throws are reached only by subclasses that skip
		// DefaultDevice and leave a method out.
		throw new NotImplementedException("3gwp.AbstrDeviceImpl");
	}

	@Override
	public boolean isAppUsageSupported() {
		throw new NotImplementedException("3gwp.AbstrDeviceImpl");
	}

	@Override
	public boolean isWifiDisabled(final DeviceContext2 deviceContext) {
		throw new NotImplementedException("3gwp.AbstrDeviceImpl");
	}

	@Override
	public boolean needsRootAccess() {
		throw new NotImplementedException("3gwp.AbstrDeviceImpl");
	}

	@Override
	public String getMobileInterface(final DeviceContext2 deviceContext) {
		throw new NotImplementedException("3gwp.AbstrDeviceImpl");
	}

	@Override
	public String getEthernetInterface() {
		throw new NotImplementedException("3gwp.AbstrDeviceImpl");
	}

	@Override
	public String getWifiInterface(final DeviceContext2 deviceContext) {
		throw new NotImplementedException("3gwp.AbstrDeviceImpl");
	}

	@Override
	public void onConnectionLost(final DeviceContext2 deviceContext) {
		throw new NotImplementedException("3gwp.AbstrDeviceImpl");
	}

	@Override
	public void onStart(final DeviceContext2 deviceContext) {
		throw new NotImplementedException("3gwp.AbstrDeviceImpl");
	}

	@Override
	public void onSuspend(final DeviceContext2 deviceContext) {
		throw new NotImplementedException("3gwp.AbstrDeviceImpl");
	}

	@Override
	public void onBoot() {
		throw new NotImplementedException("3gwp.AbstrDeviceImpl");
	}

	@Override
	public void onResume(final DeviceContext2 deviceContext) {
		throw new NotImplementedException("3gwp.AbstrDeviceImpl");
	}

	@Override
	public void onDisconnect(final DeviceContext2 deviceContext) {
		throw new NotImplementedException("3gwp.AbstrDeviceImpl");
	}

	@Override
	public void onReset(final DeviceContext2 deviceContext) {
		throw new NotImplementedException("3gwp.AbstrDeviceImpl");
	}

	@Override
	public void onCleanup(final DeviceContext2 deviceContext) {
		throw new NotImplementedException("3gwp.AbstrDeviceImpl");
	}

}
