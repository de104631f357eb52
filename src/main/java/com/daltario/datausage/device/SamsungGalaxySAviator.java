package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

public class SamsungGalaxySAviator extends DefaultDevice {
	public SamsungGalaxySAviator() {
		super(new String[] {
				"SCH-R930",
		}, "Samsung Galaxy S Aviator");
	}

	protected SamsungGalaxySAviator(String[] modelList, String displayName) {
		super(modelList, displayName);
	}

	@Override
	public String getMobileNetworkInterfaceName(DeviceContext context) {
		// isOn4G only matters before ICS. From ICS on, the interface name and TrafficStats use
		// come from DefaultDevice.
		if (context.onAndroidPreIcs()) {
			/**
			 * Before ICS, 4G traffic goes through pdpbr1, other mobile traffic through ppp0.
			 */
			if (context.isOn4G) {
				return "pdpbr1";
			} else {
				return "ppp0";
			}
		}
		return super.getMobileNetworkInterfaceName(context);
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext context) {
		// Pre-ICS without 4G returns false. Pre-ICS on 4G and ICS or newer both fall through to
		// DefaultDevice.
		if (context.onAndroidPreIcs() && !context.isOn4G) {
			/**
			 * Before ICS, TrafficStats are only used on 4G.
			 */
			return false;
		}
		return super.useTrafficStatsFunctions(context);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext context) {
		if (context.onAndroidPreIcs()) {
			return true;
		}
		return super.getDefaultUseOldMobileCountingInterface(context);
	}

	/**
	 * Pre-ICS stores the value the default getter returns. Newer releases run the parent upgrade
	 * step.
	 */
	@Override
	public void upgradeTo0_38_0(DeviceContext context) {
		/**
		 * Before ICS, switch back to the old mobile counting interface.
		 */
		if (context.onAndroidPreIcs()) {
			SettingsMgr sm = SettingsMgr.getInstance(context.context);
			sm.setUseOldMobileCountingInterface(true);
		} else {
			super.upgradeTo0_38_0(context);
		}
	}
}
