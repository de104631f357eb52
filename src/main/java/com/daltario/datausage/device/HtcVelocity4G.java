/*
 * Describes the HTC Velocity 4G through the root "HTC Velocity 4G*", which matches any key
 * starting with "HTCVELOCITY4G". On ICS or newer it disables TrafficStats functions and prefers
 * the old counting interface, and its 0.37.1 upgrade step writes that preference into SettingsMgr.
 * Older releases defer to DefaultDevice.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

public class HtcVelocity4G extends DefaultDevice
{
	public HtcVelocity4G ()
	{
		super (new String [] {"HTC Velocity 4G*"}, "HTC Velocity 4G");
	}
	
	protected HtcVelocity4G (String [] modelNames, String commercialName)
	{
		super (modelNames, commercialName);
	}
	
	
	@Override
	public boolean useTrafficStatsFunctions (DeviceContext context)
	{
		return context.onAndroidIcsOrNewer() ? false : super.useTrafficStatsFunctions (context);
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface (DeviceContext context)
	{
		return context.onAndroidIcsOrNewer() ? true : super.getDefaultUseOldMobileCountingInterface (context);
	}
	
	@Override
	public void upgradeTo0_37_1 (DeviceContext context)
	{
		if (context.onAndroidIcsOrNewer())
			SettingsMgr.getInstance (context.context).setUseOldMobileCountingInterface (true);
		else
			super.upgradeTo0_37_1 (context);
	}
}
