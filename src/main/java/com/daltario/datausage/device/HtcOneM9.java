/*
 * Describes the HTC One M9. On Lollipop or newer it defaults to the new counting interface, where
 * DefaultDevice would answer true; earlier releases get the inherited default.
 */
package com.daltario.datausage.device;

public class HtcOneM9 extends DefaultDevice
{
	public HtcOneM9 ()
	{
		super (new String [] {"HTC One M9"}, "HTC One M9");
	}
	
	protected HtcOneM9 (String [] modelNames, String commercialName)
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
		return !context.onAndroidLollipopOrNewer() ? super.getDefaultUseOldMobileCountingInterface (context) : false;
	}
}
