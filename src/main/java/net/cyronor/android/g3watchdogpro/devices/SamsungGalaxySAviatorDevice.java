package net.cyronor.android.g3watchdogpro.devices;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

/**
 * Samsung Galaxy S Aviator specific device.
 *
 */
public final class SamsungGalaxySAviatorDevice extends DefaultDevice {

	public SamsungGalaxySAviatorDevice() {
		super(new String[]{ "SCH-R930" }, "Samsung Galaxy S Aviator");
	}

	@Override
	public final String getMobileInterface(final DeviceContext2 deviceContext) {
		// Pre-ICS picks the interface by network: "pdpbr1" on 4G, otherwise "ppp0". isOn4G is
		// false whenever the context was null.
		return deviceContext.isPreIcs() ? (deviceContext.isOn4G ?
			"pdpbr1" : "ppp0")
			: super.getMobileInterface(deviceContext);
	}

	/**
	 * Pre-ICS on 3G returns false. Pre-ICS on 4G and every ICS-or-later level take the default,
	 * which returns true.
	 */
	@Override
	public final boolean isWifiDisabled(final DeviceContext2 deviceContext) {
		// Pre-ICS: Wi-Fi is reported as disabled only when on 4G.
		return (deviceContext.isPreIcs() && !deviceContext.isOn4G) ? false :
			super.isWifiDisabled(deviceContext);
	}

	@Override
	public final boolean isDataConnectionAllowed(final DeviceContext2 deviceContext) {
		// Always allowed below ICS; from ICS on, the default rule applies.
		return deviceContext.isPreIcs() ?
			true :
			super.isDataConnectionAllowed(deviceContext);
	}

	@Override
	public final void onSuspend(final DeviceContext2 dc) {
		// Pre-ICS: fall back to the old counting interface.
		if (dc.isPreIcs()) {
			// Only sets the flag to true. From ICS on, the inherited no-op leaves it unchanged.
			SettingsManager.getInstance(dc.context).setUseOldCountingInterface(true);
		} else {
			super.onSuspend(dc);
		}
	}

}
