/*
 * Describes the LG P990, whose mobile interface is "vsnet0" from API level 18 on and comes from
 * DefaultDevice's lookup below that.
 */
package com.daltario.datausage.device;

public class LgP990 extends DefaultDevice
{
	public LgP990 ()
	{
		super (new String [] {"LG-P990"}, "LG LG-P990");
	}
	
	protected LgP990 (String [] modelNames, String commercialName)
	{
		super (modelNames, commercialName);
	}
	
	
	@Override
	public String getMobileNetworkInterfaceName (DeviceContext context)
	{
		return (context.apiLevel < 18) ? super.getMobileNetworkInterfaceName (context) : "vsnet0";
	}
}
