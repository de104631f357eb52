package com.daltario.datausage.device;

public class MotorolaRazriXT890 extends DefaultDevice {
	public MotorolaRazriXT890() {
		super(new String[] {
				"XT890",
		}, "Motorola RAZR i XT890");
	}

	protected MotorolaRazriXT890(String[] modelList, String displayName) {
		super(modelList, displayName);
	}

	/**
	 * Together with the next override this switches counting at Jelly Bean, from TrafficStats to
	 * the old mobile interface. Older releases keep the parent defaults.
	 */
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext context) {
		if (context.onAndroidJellyBeanOrNewer()) {
			/* TrafficStats are not used from Jelly Bean on */
			return false;
		} else {
			return super.useTrafficStatsFunctions(context);
		}
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext context) {
		if (context.onAndroidJellyBeanOrNewer()) {
			/* The old mobile counting interface is used from Jelly Bean on */
			return true;
		} else {
			return super.getDefaultUseOldMobileCountingInterface(context);
		}
	}
}
