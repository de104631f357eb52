/*
 * Describes the Moto G with exact names plus the roots "XT103*" and "XT106*", so an unlisted
 * "XT1034" still matches through root "XT103". On Lollipop or newer it defaults to the old
 * counting interface.
 */
package com.daltario.datausage.device;

public class MotorolaMotoG extends DefaultDevice
{
	public MotorolaMotoG ()
	{
		super (new String [] {
				"XT1032", "XT1033", "XT103*",
				"Moto G", "XT1063", "XT1064", "XT1068", "XT1069", "XT106*"},
				"Motorola Moto G");
	}
	
	protected MotorolaMotoG (String [] modelNames, String commercialName)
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
