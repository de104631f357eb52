/*
 * Galaxy S5 entry, also the base for S5 sub-models, that allows data from Lollipop on and reports
 * "rmnet1" as the mobile interface for SM-G900V models on Lollipop or later.
 */
package net.cyronor.android.g3watchdogpro.devices;

import android.os.Build;

/**
 * Samsung Galaxy S5 specific device.
 *
 */
public class SamsungGalaxyS5Device extends DefaultDevice {
	public SamsungGalaxyS5Device() {
		super(new String[]{ "SM-G900H", "SM-G900V", "SM-G900*" }, "Samsung Galaxy S5");
	}

	protected SamsungGalaxyS5Device(final String[] models, final String name) {
		super(models, name);
	}

	@Override
	public final boolean isWifiDisabled(final DeviceContext2 deviceContext) {
		// Delegates unchanged, so Wi-Fi is always reported as disabled.
		return super.isWifiDisabled(deviceContext);
	}

	/**
	 * Left non-final so that sub-models can replace the Lollipop rule.
	 */
	@Override
	public boolean isDataConnectionAllowed(final DeviceContext2 deviceContext) {
		return deviceContext.isLollipopOrLater() ? true : super.isDataConnectionAllowed(deviceContext);
	}

	/**
	 * Build.MODEL is checked at call time, not the registered model list. For example, an SM-G900H
	 * on Lollipop still gets the NetInterfaces lookup.
	 */
	@Override
	public final String getMobileInterface(final DeviceContext2 deviceContext) {
		// SM-G900V on Lollipop or later uses rmnet1
		return deviceContext.isLollipopOrLater() &&
			Build.MODEL != null && Build.MODEL.startsWith("SM-G900V") ?
				"rmnet1" :
				super.getMobileInterface(deviceContext);
	}

}
