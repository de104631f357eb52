/*
 * Describes the HTC One M8, whose model key keeps its underscore ("HTCONE_M8"). It defaults to the
 * old counting interface on Lollipop or newer and otherwise inherits DefaultDevice.
 */
package com.daltario.datausage.device;

public class HtcOneM8 extends DefaultDevice
{
	public HtcOneM8 ()
	{
		super (new String [] {"HTC One_M8"}, "HTC One M8");
	}
	
	protected HtcOneM8 (String [] modelNames, String commercialName)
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
