/*
 * Describes the RAZR XT910 with two thresholds. The mobile interface becomes "qmi0" from ICS on,
 * but TrafficStats functions are switched off and the old counting interface preferred only from
 * Jelly Bean on. An ICS device before Jelly Bean thus gets "qmi0" with DefaultDevice's counting
 * choices.
 */
package com.daltario.datausage.device;

public class MotorolaRazrXT910 extends DefaultDevice
{
	public MotorolaRazrXT910 ()
	{
		super (new String [] {"XT910"}, "Motorola RAZR XT910");
	}
	
	protected MotorolaRazrXT910 (String [] modelNames, String commercialName)
	{
		super (modelNames, commercialName);
	}
	
	
	@Override
	public String getMobileNetworkInterfaceName (DeviceContext context)
	{
		return !context.onAndroidIcsOrNewer() ? super.getMobileNetworkInterfaceName (context) : "qmi0";
	}
	
	@Override
	public boolean useTrafficStatsFunctions (DeviceContext context)
	{
		return context.onAndroidJellyBeanOrNewer() ? false : super.useTrafficStatsFunctions (context);
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface (DeviceContext context)
	{
		return context.onAndroidJellyBeanOrNewer() ? true : super.getDefaultUseOldMobileCountingInterface (context);
	}
}
