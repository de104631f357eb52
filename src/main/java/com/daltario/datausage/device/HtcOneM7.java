/*
 * Describes the HTC One (M7), matched by the exact key "HTCONE". On Lollipop or newer it reports
 * "rmnet_usb0" as the mobile interface and defaults to the old counting interface; otherwise it
 * uses DefaultDevice's answers.
 */
package com.daltario.datausage.device;

public class HtcOneM7 extends DefaultDevice
{
	public HtcOneM7 ()
	{
		super (new String [] {"HTC One"}, "HTC One (M7)");
	}
	
	protected HtcOneM7 (String [] modelNames, String commercialName)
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
	
	@Override
	public String getMobileNetworkInterfaceName (DeviceContext context)
	{
		return !context.onAndroidLollipopOrNewer() ? super.getMobileNetworkInterfaceName (context) : "rmnet_usb0";
	}
}
