package net.cyronor.android.g3watchdogpro.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.cyronor.android.g3watchdogpro.AppConstants;
import net.cyronor.android.g3watchdogpro.AppFlags;
import net.cyronor.android.g3watchdogpro.devices.DeviceContext2;
import net.cyronor.android.g3watchdogpro.util.TechParamsHelper;

import org.acra.ACRA;

/**
 * A network interface of a given connectivity type, with its current
 * interface name and the way this name was detected.
 */
abstract class NetInterface
    implements MonitoredSource
{
	
	/**
	 * Debug builds log at INFO, which Log.isLoggable passes by default; otherwise DEBUG, which
	 * needs the tag's level lowered.
	 */
	private static int logLevel = AppFlags.debug ? Log.INFO : Log.DEBUG;
	
	
	///////////////////////////////////////////////////////////////////////////
	// Attributes
	///////////////////////////////////////////////////////////////////////////
	private String name;       // e.g. "Wifi" or "WIMAX"
	private String label;      // e.g. "Net.WifiInterface"
	private int typeId;        // ConnectivityManager network type
	/**
	 * Cached by isConnected(), including a false result, so it is computed at most once per
	 * instance.
	 */
	private Boolean connected; // null = not checked yet
	
	/**
	 * Guards interfaceName, source and dynamicThread. Always take it before the listeners monitor;
	 * addListener and setDetectedInterface both use this order.
	 */
	protected Object lock = new Object();
	
	protected boolean dynamicEnabled;
	protected InterfaceDetectionMode source;
	protected String interfaceName;     // e.g. "rmnet0", null if unknown
	protected InterfaceFinderThread dynamicThread;
	
	/** WeakReferences to the TrafficListeners notified of
	 *  interface name changes */
	private List/*WeakReference<TrafficListener>*/ listeners;
	
	
	//##########################################################################
	// Constructor
	//##########################################################################
	protected NetInterface(final String _name, final int _typeId, boolean _dynamic)
	{
		name = _name;
		label = String.format("Net.%sInterface", _name);
		typeId = _typeId;
		connected = null;
		interfaceName = null;
		dynamicEnabled = false;
		// Dynamic detection needs both the global mode and the subclass flag. Any mode other than
		// the two below leaves it off.
		switch (NetInterfaces.dynamicDetectionMode)
		{
		case ENABLED_ON_LOLLIPOP:   
			// Example: mode ENABLED_ON_LOLLIPOP on SDK 19 gives false even when _dynamic is true.
			dynamicEnabled = (AppConstants.sdkVersion >= 21) && _dynamic;
			break;
		case ENABLED:
			dynamicEnabled = _dynamic;
			break;
		default:
			break;
		}
		
		source = InterfaceDetectionMode.NONE;
		dynamicThread = null;
		listeners = new ArrayList();
	}

	
	///////////////////////////////////////////////////////////////////////////
	// Public methods
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * The name of this network type, e.g. "Wifi".
	 */
	@Override
	public String getTypeName()
	{
		return name;
	}
	
	
	/**
	 * Whether the system knows this network type (cached after first call).
	 */
	public boolean isConnected(final Context ctx)
	{
		// A non-null NetworkInfo means the device knows this network type, not that a link is up.
		if (connected == null)
			connected =
			    ((ConnectivityManager)ctx
				    .getSystemService(Context.CONNECTIVITY_SERVICE))
				    .getNetworkInfo(typeId) != null;
		return connected;
	}
	
	
	/**
	 * Return the interface name, e.g. "rmnet0", or null if this network
	 * type is not available.
	 * <p/> 
	 * If the name is not known yet, it is taken:
	 *  1/ from the stored dynamically found name, if dynamic detection is enabled;
	 *  2/ else from the known interfaces, and then the dynamic detection
	 *     thread is started if enabled and not started yet.
	 */
	public String getInterfaceName(final Context ctx)
	{
		String res = null;
		synchronized (lock)
		{
			if (interfaceName != null)
				// return cached result
				res = interfaceName;
			else if (! isConnected(ctx))
				res = null;
			else {
				// Only dynamic detection uses a stored name, so a non-dynamic interface never
				// reads storage.
				if (dynamicEnabled)
				{
					String ifName = readStoredName(ctx);
					if (ifName != null)
					{
						// DYNAMIC_LOADED does not write storage again; only DYNAMIC does in
						// setDetectedInterface.
						setDetectedInterface(ctx, ifName,
							InterfaceDetectionMode.DYNAMIC_LOADED);
						res = interfaceName;
					}
				}
				if (res == null)
				{
					// Runs when no stored name exists. If it gives null, null is returned and a
					// later call tries again.
					String ifName = describe(new DeviceContext2(ctx));
					setDetectedInterface(ctx, ifName, InterfaceDetectionMode.KNOWN_INTERFACES);
					// The finder thread starts once per instance; later calls reuse the name or
					// fall back to known interfaces.
					if (dynamicEnabled && dynamicThread == null)
					{
						dynamicThread = new InterfaceFinderThread(ctx, this, (byte) 0);
						dynamicThread.start();
					}
					res = interfaceName;
				}
			}
		}
		return res;
	}
	
	
	/**
	 * Return the current interface name followed by the detection
	 * suffix ("/D" dynamic, "/DL" dynamic loaded), or "(unknown)".
	 */
	public String describe(Context unused)
	{
		StringBuilder res = new StringBuilder();
		if (interfaceName == null)
			res.append("(unknown)");
		else {
			res.append(interfaceName);
			switch (source)
			{
			// KNOWN_INTERFACES and NONE add no suffix, e.g. "rmnet0/D" versus "rmnet0".
			case DYNAMIC:
				res.append("/D");
				break;
			case DYNAMIC_LOADED:
				res.append("/DL");
				break;
			}
		}
		return res.toString();
	}
	
	
	/**
	 * Set the interface name and the way it was detected.
	 * A dynamically detected name is stored; on a name change, listeners
	 * are given the interface's current traffic counters.
	 */
	@Override
	public void setDetectedInterface(
	    final Context ctx,
	    final String _interfaceName, final InterfaceDetectionMode _source)
	{
		synchronized (lock)
		{
			// Null to null is no change; a non-null name becoming null is a change.
			boolean hasChanged =
				(interfaceName == null) ? _interfaceName != null :
					!interfaceName.equals(_interfaceName);
			interfaceName = _interfaceName;
			source = _source;
			
			// Only a non-null name from dynamic detection is stored, so a null result never erases
			// a stored name here.
			if (_source == InterfaceDetectionMode.DYNAMIC && interfaceName != null)
			{
				storeName(ctx, _interfaceName);
			}
			
			// notify
			if (hasChanged && interfaceName != null)
			{
				long[] initTrafficStats = NetInterfaces.readInterfaceCounters(_interfaceName);
				boolean someGcCollected = false;  
				synchronized (listeners)
				{
					for (Iterator iter = listeners.iterator(); iter.hasNext(); )
					{
						TrafficListener listener = (TrafficListener)(
						    (WeakReference)iter.next()).get();
						// Collected references are only flagged here and removed after the loop,
						// so the iteration is never modified mid-way.
						if (listener == null)
							someGcCollected = true;
						else try
						{
							listener.onTrafficSample(this, initTrafficStats);
						} catch (Exception ex) {
							// a failing listener is ignored
							logDebug("NetworkChangeListener.onInterfaceNameChanged() failed => ignored.");
						}
					}
					if (someGcCollected)
						removeDeadListeners();
				}
			}
			// Logged on any change, including a change to null.
			if (hasChanged)
				logInterfaceName(ctx);
		}
	}
	

	/**
	 * Register a listener notified of interface name changes.
	 * <p/>
	 * If the listener was already added (object identity), nothing 
	 * is done and false is returned. 
	 * <p/>
	 * Listeners are held through weak references.
	 */
	public boolean addListener(TrafficListener listener)
	{
		boolean res = false;
		synchronized (lock)
		{
			// Pruning first lets a collected entry never match the new listener.
			removeDeadListeners();
			
			boolean exists = false;
			synchronized (listeners)
			{
				for (Iterator iter = listeners.iterator(); iter.hasNext(); )
				{
					// Identity comparison, not equals(): two equal but distinct listeners are both
					// added.
					if ( ((WeakReference)iter.next()).get() == listener)
					{
						exists = true;
						break;
					}
				}
				if (!exists)
				{
					listeners.add(new WeakReference(listener));
					res = true;
				}
			}
		}
		return res;
	}
	
	
	//--------------------------------------------------------------------------
	// Protected methods
	//--------------------------------------------------------------------------
	/**
	 * Remove the references to garbage collected listeners.
	 */
	private void removeDeadListeners()
	{
		synchronized (listeners)
		{
			for (Iterator iter = listeners.iterator(); iter.hasNext(); )
			    if ( ((WeakReference)iter.next()).get() == null)
			    	iter.remove();
		}
	}

	
	/**
	 * Forget the current interface name.
	 * 
	 * @param reloadLastDetected if true, the stored dynamically found name
	 *        is removed and the current name always forgotten; else the
	 *        current name is forgotten only if it differs from the stored one
	 */
	public void refresh(Context ctx, boolean reloadLastDetected)
	{
		synchronized (lock)
		{
			// Clears storage too, so the next getInterfaceName runs known-interface detection
			// instead of reloading.
			if (reloadLastDetected)
			{
				storeName(ctx, null);
				interfaceName = null;
				
			} else if  ( (interfaceName != null)
			   && (! interfaceName.equals(readStoredName(ctx)))
			    )
			{
				interfaceName = null;
			}
		}
	}
	
	
	/**
	 * Same as <code>refresh(null, false)</code>.
	 */
	public void reset()
	{
		// Keeps a name that matches the stored one and clears any other.
		refresh(null, false);
	}	
	
	
	//--------------------------------------------------------------------------
	// Private methods
	//--------------------------------------------------------------------------
	public void logInterfaceName(final Context ctx)
	{
		// report the interface description as ACRA custom data
		String ifDesc = describe(ctx);
		ACRA.getErrorReporter().putCustomData(label, ifDesc);
		logDebug("%s network interface name <-- %s", name, ifDesc);
	}

	
	/**
	 * The key under which the last dynamically found interface is stored.
	 */
	private String storageKey()
	{
		// Example: type "Wifi", model "Model X", SDK 23 gives "dynFoundInterface:Wifi:Model_X:23".
		// A new model or SDK version therefore starts without a stored name.
		return String.format("dynFoundInterface:%s:%s:%d", 
		    name, NetInterfaces.deviceModel.replace(" ", "_"), AppConstants.sdkVersion);
	}
	
	
	/**
	 * Return the stored dynamically found interface name, or null.
	 */
	private String readStoredName(final Context ctx)
	{
		String savedInterface = 
			TechParamsHelper.getString(ctx, storageKey());
		return savedInterface;
	}

	
	/**
	 * Store the dynamically found interface name, or remove it if null.
	 */
	private void storeName(final Context ctx, final String interfaceName)
	{
		// Reentrant: refresh and setDetectedInterface already hold this lock when they call here.
		synchronized (lock)
		{
			String key = storageKey();
			if (interfaceName != null)
				TechParamsHelper.putString(ctx, key, interfaceName);
			else
				TechParamsHelper.remove(ctx, key);
		}
	}
	
	
	/***************************************************************************
	 * Logging utilities
	 */
	private static void logDebug(final String fmt, final Object... args)
	{
		// The message is formatted only when the tag is loggable at logLevel.
		if (Log.isLoggable("3gwp.NetHelper", logLevel))
		{
			String msg = String.format(fmt, args);
			Log.println(logLevel, "3gwp.NetHelper", msg);
		}
	}

}
