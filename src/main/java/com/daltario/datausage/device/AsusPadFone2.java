/*
 * Describes the Asus PadFone 2. On Android ICS or newer it reports "rmnet_usb0" as the mobile
 * interface, turns TrafficStats functions off and defaults to the old mobile counting interface;
 * on older releases each answer comes from DefaultDevice.
 */
package com.daltario.datausage.device;

public class AsusPadFone2 extends DefaultDevice
{
	public AsusPadFone2 ()
	{
		super (new String [] {"PadFone 2"}, "Asus PadFone 2");
	}
	
	protected AsusPadFone2 (String [] modelNames, String commercialName)
	{
		super (modelNames, commercialName);
	}
	
	
	@Override
	public String getMobileNetworkInterfaceName (DeviceContext context)
	{
		return !context.onAndroidIcsOrNewer() ? super.getMobileNetworkInterfaceName (context) : "rmnet_usb0";
	}
	
	@Override
	public boolean useTrafficStatsFunctions (DeviceContext context)
	{
		return context.onAndroidIcsOrNewer() ? false : super.useTrafficStatsFunctions (context);
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface (DeviceContext context)
	{
		return !context.onAndroidIcsOrNewer() ? super.getDefaultUseOldMobileCountingInterface (context) : true;
	}
}
