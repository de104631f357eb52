package net.cyronor.android.g3watchdogpro.net;

import android.content.Context;
import android.net.ConnectivityManager;

import net.cyronor.android.g3watchdogpro.devices.DeviceContext2;
import net.cyronor.android.g3watchdogpro.devices.DeviceManager;

/**
 * {@link NetInterface} for connections on the WIMAX interface.
 */
public final class WimaxInterface
	extends NetInterface
{
	///////////////////////////////////////////////////////////////////////////
	// Singleton
	///////////////////////////////////////////////////////////////////////////
	/** Lazy-initialized on getInstance() */
	protected static WimaxInterface instance = null; 

	/**
	 * Return the Singleton instance (not thread safe). 
	 */
	public static WimaxInterface getInstance()
	{
		if (instance == null)
			instance = new WimaxInterface();
		return instance;
	}


	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Private constructor: use <code>getInstance()</code>.
	 * Dynamic discovery is disabled for this interface.
	 */
	private WimaxInterface()
	{
		// With false, dynamicEnabled is always false, so no stored name is read and no finder
		// thread starts for this type.
		super("WIMAX", ConnectivityManager.TYPE_WIMAX, false);  // dynamicEnabled
	}
	
	
	//##########################################################################
	// Overriden NetInterface Methods
	//##########################################################################

	@Override
	public final String describe(final DeviceContext2 cxn)
	{
		// As with Wifi, a null result makes getInterfaceName return null.
		return DeviceManager.getInstance().device.getEthernetInterface();
	}
	
	
	@Override
	public final boolean isEnabled(final Context ctx)
	{
		return NetInterfaces.isConnectedToInternetViaWimax(ctx);
	}

	
}
