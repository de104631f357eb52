/*
 * Describes the Nexus 7 by API level in three bands. From 18 up it uses "rmnet_usb0" with
 * TrafficStats functions on and the new counting interface. At 16 and 17 it turns TrafficStats off
 * and defaults to the old interface, and anything lower defers to DefaultDevice.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.settings.SettingsMgr;

public class GoogleNexus7 extends DefaultDevice
{
	public GoogleNexus7 ()
	{
		super (new String [] {"Nexus 7"}, "Google Nexus 7");
	}
	
	protected GoogleNexus7 (String [] modelNames, String commercialName)
	{
		super (modelNames, commercialName);
	}
	
	
	@Override
	public String getMobileNetworkInterfaceName (DeviceContext context)
	{
		// Only the band from 18 up has a fixed name; API 16 and 17 still get DefaultDevice's
		// pseudo-files lookup.
		return (context.getApiLevel() < 18) ? super.getMobileNetworkInterfaceName (context) : "rmnet_usb0";
	}
	
	@Override
	public boolean useTrafficStatsFunctions (DeviceContext context)
	{
		int apiLevel = context.getApiLevel();
		if (apiLevel >= 18)
			return true;
		else if (apiLevel == 16 || apiLevel == 17)
			return false;
		else
			return super.useTrafficStatsFunctions (context);
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface (DeviceContext context)
	{
		int apiLevel = context.getApiLevel();
		if (apiLevel >= 18)
			return false;
		else if (apiLevel == 16 || apiLevel == 17)
			return true;
		else
			return super.getDefaultUseOldMobileCountingInterface (context);
	}
	
	@Override
	public void upgradeTo0_38_8 (DeviceContext context)
	{
		// Stores the same choice getDefaultUseOldMobileCountingInterface gives, so API 17 stores
		// true. Below 16 the inherited step is a no-op.
		SettingsMgr settings = SettingsMgr.getInstance (context.context);
		int apiLevel = context.getApiLevel();
		if (apiLevel >= 18)
			settings.setUseOldMobileCountingInterface (false);
		else if (apiLevel == 16 || apiLevel == 17)
			settings.setUseOldMobileCountingInterface (true);
		else
			super.upgradeTo0_38_8 (context);
	}
}
