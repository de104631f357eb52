/*
 * S6 Edge LTE-A entry that refuses data from Lollipop on. Before Lollipop the default allows data
 * only when traffic stats are unavailable. Wi-Fi is always reported as disabled.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * Samsung Galaxy S6 Edge Device LTE-A.
 *
 */
public class SamsungGalaxyS6EdgeLTEADevice extends DefaultDevice {

	public SamsungGalaxyS6EdgeLTEADevice() {
		super(new String[]{ "SM-G925R4" }, "Samsung Galaxy S6 Edge LTE-A");
	}

	@Override
	public final boolean isWifiDisabled(final DeviceContext2 dc) {
		return super.isWifiDisabled(dc);
	}

	@Override
	public final boolean isDataConnectionAllowed(final DeviceContext2 dc) {
		return dc.isLollipopOrLater() ? false : super.isDataConnectionAllowed(dc);
	}

}
