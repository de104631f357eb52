/*
 * SM-G900F sub-model that refuses data from Lollipop on, reversing the S5 rule. Earlier levels
 * reach the default, which allows data only without traffic stats.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * Samsung Galaxy S5 specific device (sub-model).
 */
public class SamsungGalaxyS5G900FDevice extends SamsungGalaxyS5Device {

	public SamsungGalaxyS5G900FDevice() {
		super(new String[]{ "SM-G900F" }, "Samsung Galaxy S5 (SM-G900F variant)");
	}

	@Override
	public final boolean isDataConnectionAllowed(final DeviceContext2 dc) {
		return dc.isLollipopOrLater() ? false : super.isDataConnectionAllowed(dc);
	}

}
