/*
 * Xperia Z profile for C6603, C6602 and the C660* pattern; it only sets the new mobile counting
 * interface as the default from KitKat on.
 */
package com.daltario.datausage.device;

public class SonyXperiaZ extends DefaultDevice {
	public SonyXperiaZ() {
		super(new String[] {
				"C6603",
				"C6602",
				"C660*",
		}, "Sony Xperia Z");
	}

	protected SonyXperiaZ(String[] modelList, String displayName) {
		super(modelList, displayName);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext context) {
		if (context.onAndroidKitKatOrNewer()) {
			return false;
		}
		return super.getDefaultUseOldMobileCountingInterface(context);
	}
}
