/*
 * Describes the HTC Raider through the root "HTC-X710a*", so any model whose key starts with
 * "HTCX710A" matches. On ICS or newer it turns TrafficStats functions off and uses the old
 * counting interface, and its 0.38.1 upgrade step stores that same setting. Otherwise it defers to
 * DefaultDevice.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

public class HtcRaider extends DefaultDevice
{
	public HtcRaider ()
	{
		super (new String [] {"HTC-X710a*"}, "HTC Raider");
	}
	
	protected HtcRaider (String [] modelNames, String commercialName)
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
	public void upgradeTo0_38_1 (DeviceContext context)
	{
		if (context.onAndroidIcsOrNewer())
			SettingsMgr.getInstance (context.context).setUseOldMobileCountingInterface (true);
		else
			super.upgradeTo0_38_1 (context);
	}
}
