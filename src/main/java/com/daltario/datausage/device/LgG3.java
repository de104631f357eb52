/*
 * Describes the LG G3, matched by three exact names that normalise to "LGD855", "LGD850" and
 * "LGD851". It defaults to the old counting interface on Lollipop or newer and otherwise inherits
 * DefaultDevice.
 */
package com.daltario.datausage.device;

public class LgG3 extends DefaultDevice
{
	public LgG3 ()
	{
		super (new String [] {"LG-D855", "LG-D850", "LG-D851"}, "LG G3");
	}
	
	protected LgG3 (String [] modelNames, String commercialName)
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
