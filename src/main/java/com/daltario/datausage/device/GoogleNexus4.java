/*
 * Describes the Nexus 4. Before Lollipop it defers every answer to DefaultDevice. On Lollipop or
 * newer it reports "rmnet_usb0" as the mobile interface and defaults to the old counting
 * interface, which DefaultDevice also picks there.
 */
package com.daltario.datausage.device;

public class GoogleNexus4 extends DefaultDevice
{
	public GoogleNexus4 ()
	{
		super (new String [] {"Nexus 4"}, "Google Nexus 4");
	}
	
	protected GoogleNexus4 (String [] modelNames, String commercialName)
	{
		super (modelNames, commercialName);
	}
	
	
	@Override
	public String getMobileNetworkInterfaceName (DeviceContext context)
	{
		return !context.onAndroidLollipopOrNewer() ? super.getMobileNetworkInterfaceName (context) : "rmnet_usb0";
	}
	
	@Override
	public boolean useTrafficStatsFunctions (DeviceContext context)
	{
		return super.useTrafficStatsFunctions (context);
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface (DeviceContext context)
	{
		return !context.onAndroidLollipopOrNewer() ? super.getDefaultUseOldMobileCountingInterface (context) : true;
	}
}
