/*
 * Profile for the single SAMSUNG-SGH-I717 model. From ICS on TrafficStats are off and the old
 * mobile counting interface is the default; before ICS both answers come from the default device.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyNoteI717 extends DefaultDevice {
	public SamsungGalaxyNoteI717() {
		super(new String[] {
				"SAMSUNG-SGH-I717",
		}, "Samsung Galaxy Note I717 (aka Note 4G, Note LTE)");
	}

	protected SamsungGalaxyNoteI717(String[] modelList, String displayName) {
		super(modelList, displayName);
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext context) {
		if (context.onAndroidIcsOrNewer()) {
			return false;
		}
		return super.useTrafficStatsFunctions(context);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext context) {
		if (context.onAndroidIcsOrNewer()) {
			return true;
		}
		return super.getDefaultUseOldMobileCountingInterface(context);
	}
}
