/*
 * Describes the Nexus 5, changing only the default for the old mobile counting interface: true on
 * Lollipop or newer, DefaultDevice's answer before that. Everything else is inherited.
 */
package com.daltario.datausage.device;

public class GoogleNexus5 extends DefaultDevice
{
	public GoogleNexus5 ()
	{
		super (new String [] {"Nexus 5"}, "Google Nexus 5");
	}
	
	protected GoogleNexus5 (String [] modelNames, String commercialName)
	{
		super (modelNames, commercialName);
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
