/*
 * Fallback behaviour for models with no listed match. Interface names come from NetHelper's
 * pseudo-files lookups on the Android Context held in DeviceContext, TrafficStats functions are
 * always on, no re-check of the counting method is requested, and every upgrade step does nothing.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.net.NetHelper;
import com.daltario.datausage.net.NetworkMonitor;

public class DefaultDevice extends AbstractDeviceImpl
{
	public static DefaultDevice INSTANCE;
	/**
	 * COMMERCIAL_NAME and MODEL_ROOT_NAME are compile-time constants, so this block can build
	 * INSTANCE before their declarations.
	 */
	static
	{
		INSTANCE = new DefaultDevice();
	}
	
	private static final String COMMERCIAL_NAME = "Default Device";
	
	/**
	 * A model name of just "*" becomes the empty root in DeviceMgr, a prefix every key starts
	 * with, which marks the catch-all device.
	 */
	public static final String MODEL_ROOT_NAME = "*";
	/**
	 * The empty key DeviceMgr looks up when neither an exact name nor a root matched.
	 */
	public static final String MODEL_NAME = "";
	
	public DefaultDevice ()
	{
		super (new String [] {MODEL_ROOT_NAME}, COMMERCIAL_NAME);
	}
	
	protected DefaultDevice (String [] modelNames, String commercialName)
	{
		super (modelNames, commercialName);
	}
	
	
	@Override
	public boolean needsReCheckMobileCountingMethod (DeviceContext context)
	{
		return false;
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface (DeviceContext context)
	{
		// True on Lollipop or newer, or when NetworkMonitor reports the TrafficStats methods
		// missing. For example, a pre-Lollipop device with those methods available gets false.
		return (context.onAndroidLollipopOrNewer()) || !NetworkMonitor.trafficStatsMethodsAvailable();
	}
	
	@Override
	public boolean useTrafficStatsFunctions (DeviceContext context)
	{
		return true;
	}
	
	@Override
	public String getMobileNetworkInterfaceName (DeviceContext ctx)
	{
		return NetHelper.getMobileNetworkInterfaceNameViaPseudoFilesMethod (ctx.context);
	}
	
	@Override
	public String getWimaxNetworkInterfaceName (DeviceContext context)
	{
		return NetHelper.getWimaxNetworkInterfaceNameViaPseudoFilesMethod (context.context);
	}
	
	@Override
	public String getWifiNetworkInterfaceName (DeviceContext context)
	{
		return NetHelper.getWifiNetworkInterfaceNameViaPseudoFilesMethod (context.context);
	}
	
	@Override
	public void upgradeTo0_34_0 (DeviceContext context)
	{
		// no-op
	}
	
	@Override
	public void upgradeTo0_37_1 (DeviceContext context)
	{
		// no-op
	}
	
	@Override
	public void upgradeTo0_38_0 (DeviceContext context)
	{
		// no-op
	}
	
	@Override
	public void upgradeTo0_38_1 (DeviceContext context)
	{
		// no-op
	}
	
	@Override
	public void upgradeTo0_38_2 (DeviceContext context)
	{
		// no-op
	}
	
	@Override
	public void upgradeTo0_38_5 (DeviceContext context)
	{
		// no-op
	}
	
	@Override
	public void upgradeTo0_38_8 (DeviceContext context)
	{
		// no-op
	}
	
}
