/*
 * Base for per-model device descriptions. It stores the model names and a display name, and
 * answers toString and the two getters itself, while every behavioural method of Device throws
 * ShouldImplementException tagged with TAG. Subclasses must override those methods before they are
 * called. DefaultDevice overrides all thirteen of them, so model classes extending it inherit
 * working answers and change only what differs.
 */
package com.daltario.datausage.device;

import com.daltario.datausage.error.ShouldImplementException;
import com.daltario.datausage.util.Util;

public class AbstractDeviceImpl implements Device
{
	private final static String TAG = "3gw.AbstrDeviceImpl";
	
	/**
	 * Model names as subclasses write them. DeviceMgr uppercases them, strips spaces and hyphens,
	 * and treats a trailing "*" as a prefix root rather than an exact name.
	 */
	protected String [] modelNames;
	protected String commercialName;
	
	protected AbstractDeviceImpl (String [] modelNames, String commercialName)
	{
		// This check only runs when the JVM has assertions enabled, so otherwise a null or empty
		// array is stored as given.
		assert modelNames != null && modelNames.length > 0;
		
		this.modelNames = modelNames;
		this.commercialName = commercialName;
	}

	@Override
	public String toString ()
	{
		return String.format ("<Device %s (%s)>", commercialName, Util.objArrayToString (modelNames));
	}
	
	@Override
	public String getCommercialName ()
	{
		return commercialName;
	}
	
	@Override
	public String[] getModelNames ()
	{
		return modelNames;
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface (DeviceContext context)
	{
		// Reached only when a subclass lacks an override; the same throw backs each behavioural
		// method below.
		throw new ShouldImplementException (TAG);
	}
	
	@Override
	public boolean useTrafficStatsFunctions (DeviceContext context)
	{
		throw new ShouldImplementException (TAG);
	}
	
	@Override
	public boolean needsReCheckMobileCountingMethod (DeviceContext context)
	{
		throw new ShouldImplementException (TAG);
	}
	
	@Override
	public String getMobileNetworkInterfaceName (DeviceContext context)
	{
		throw new ShouldImplementException (TAG);
	}
	
	@Override
	public String getWimaxNetworkInterfaceName (DeviceContext context)
	{
		throw new ShouldImplementException (TAG);
	}
	
	@Override
	public String getWifiNetworkInterfaceName (DeviceContext context)
	{
		throw new ShouldImplementException (TAG);
	}
	
	@Override
	public void upgradeTo0_34_0 (DeviceContext context)
	{
		throw new ShouldImplementException (TAG);
	}
	
	@Override
	public void upgradeTo0_37_1 (DeviceContext context)
	{
		throw new ShouldImplementException (TAG);
	}
	
	@Override
	public void upgradeTo0_38_0 (DeviceContext context)
	{
		throw new ShouldImplementException (TAG);
	}
	
	@Override
	public void upgradeTo0_38_1 (DeviceContext context)
	{
		throw new ShouldImplementException (TAG);
	}
	
	@Override
	public void upgradeTo0_38_2 (DeviceContext context)
	{
		throw new ShouldImplementException (TAG);
	}
	
	@Override
	public void upgradeTo0_38_5 (DeviceContext context)
	{
		throw new ShouldImplementException (TAG);
	}
	
	@Override
	public void upgradeTo0_38_8 (DeviceContext context)
	{
		throw new ShouldImplementException (TAG);
	}
}
