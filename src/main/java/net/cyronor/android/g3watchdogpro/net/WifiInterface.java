package net.cyronor.android.g3watchdogpro.net;

import android.content.Context;
import android.net.ConnectivityManager;

import net.cyronor.android.g3watchdogpro.devices.DeviceContext2;
import net.cyronor.android.g3watchdogpro.devices.DeviceManager;

/**
 * {@link NetInterface} for connections on the WIFI interface.
 */
public final class WifiInterface
	extends NetInterface
{
	///////////////////////////////////////////////////////////////////////////
	// Singleton
	///////////////////////////////////////////////////////////////////////////
	/** Lazy-initialized on getInstance() */
	protected static WifiInterface instance = null; 

	/**
	 * Return the Singleton instance (not thread safe). 
	 */
	public static WifiInterface getInstance()
	{
		// Each instance has its own lock, cache and listener list, so all callers must share the
		// one returned here.
		if (instance == null)
			instance = new WifiInterface();
		return instance;
	}
	

	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Private constructor: use <code>getInstance()</code>.
	 */
	private WifiInterface()
	{
		// Dynamic detection is requested, but the constructor still drops it unless the detection
		// mode allows it.
		super("Wifi", ConnectivityManager.TYPE_WIFI, true);
	}

	
	//##########################################################################
	// Overriden NetInterface Methods
	//##########################################################################
	@Override
	public final boolean isEnabled(final Context ctx)
	{
		return NetInterfaces.isConnectedToInternetViaWifi(ctx);
	}

	
	/** 
	 * Interface name given by the known interfaces.
	 */
	@Override
	public final String describe(final DeviceContext2 cxn)
	{
		// A null result leaves the name unknown, and getInterfaceName then returns null.
		return DeviceManager.getInstance().device.getWifiInterface(cxn);
	}
}
