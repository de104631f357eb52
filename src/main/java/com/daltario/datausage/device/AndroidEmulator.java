/*
 * Describes the emulator, matched by the exact model name "sdk" (key "SDK" after DeviceMgr
 * normalisation). It reports "eth0" for the mobile, WiMAX and Wi-Fi interfaces alike, and all
 * counting choices come from DefaultDevice.
 */
package com.daltario.datausage.device;

public class AndroidEmulator extends DefaultDevice
{
	public static final String MODEL_NAME = "sdk";
	private static final String DUMMY_INTERFACE = "eth0";
	
	public AndroidEmulator ()
	{
		super (new String [] {MODEL_NAME}, "Android Emulator");
	}
	
	protected AndroidEmulator (String [] modelNames, String commercialName)
	{
		super (modelNames, commercialName);
	}
	
	
	@Override
	public String getMobileNetworkInterfaceName (DeviceContext context)
	{
		return DUMMY_INTERFACE;
	}
	
	@Override
	public String getWimaxNetworkInterfaceName (DeviceContext context)
	{
		return DUMMY_INTERFACE;
	}
	
	@Override
	public String getWifiNetworkInterfaceName (DeviceContext context)
	{
		return DUMMY_INTERFACE;
	}
}
