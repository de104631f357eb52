/*
 * Keeps one process-wide instance that maps each AutoDisableTechnology to a NetworkDisabler; the
 * constructor fills the map once through initDisablers. Callers look up a disabler by source, ask
 * whether any disabler is available, fetch the one chosen in settings, or reset them all. The
 * settings given to the first getInstance call are kept, and later calls return the same instance
 * and ignore their arguments.
 */
package net.cyronor.android.g3watchdogpro.net.disabling;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.cyronor.android.g3watchdogpro.AppConstants;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager.AutoDisableTechnology;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

/** Creates and holds the network disablers, one per source. */
public final class NetworkDisablerManager
{
    private static final String TAG = "3gwp.DisablingMgr";

    private static NetworkDisablerManager instance = null;
    
    private SettingsManager settings;

    /**
     * Each key holds exactly one disabler, so calling initDisablers again replaces all three
     * entries with new objects.
     */
    private Map disablers = null;

    private NetworkDisablerManager(final Context context, final SettingsManager settings)
    {
    	this.settings = settings;
        disablers = new HashMap();
        initDisablers(context);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public final static synchronized NetworkDisablerManager getInstance(final Context context, final SettingsManager settings)
    {
        if (instance == null) {
            instance = new NetworkDisablerManager(context, settings);
        }
        return instance;
    }

    public final void initDisablers(final Context context)
    {
    	NetworkDisabler builtIn;
        // Below Lollipop the built-in slot holds G3WNetworkDisabler, from Lollipop on
        // NetworkRootDisabler; both use the key AutoDisableTechnology.BUILTIN.
        if (AppConstants.sdkVersion < Build.VERSION_CODES.LOLLIPOP)
		{
			builtIn = new G3WNetworkDisabler(context, settings);
		}
		else
		{
			builtIn = new NetworkRootDisabler(context, settings);
		}
        disablers.put(AutoDisableTechnology.BUILTIN, builtIn);
        // Availability is only logged here; the entry is stored whether or not the disabler is
        // available.
        if (builtIn.isAvailable()) Log.i(TAG, "Built-in 3GW disabler is available");

        NetworkDisabler apnDroid = new ApnDroidNetworkDisabler(context, settings);
        disablers.put(AutoDisableTechnology.APNDROID, apnDroid);
        if (apnDroid.isAvailable()) Log.i(TAG, "APNdroid is available");

        NetworkDisabler juiceDefender = new JuiceDefenderNetworkDisabler(context, settings);
        disablers.put(AutoDisableTechnology.JUICEDEFENDER, juiceDefender);
        if (juiceDefender.isAvailable()) Log.i(TAG, "JuiceDefender is available");
    }

    /** Get disabler for a given source. */
    public final NetworkDisabler getDisabler(final AutoDisableTechnology source)
    {
    	// Returns null for a source that has no entry.
    	return (NetworkDisabler) disablers.get(source);
    }
    
	/** Get built-in disabler instance. */
    public final G3WNetworkDisabler getBuiltInDisabler()
    {
    	return (G3WNetworkDisabler) getDisabler(AutoDisableTechnology.BUILTIN);
    }

    /** If at least one is available. */
    public final boolean hasAvailableDisabler()
    {
        // Stops at the first available disabler and returns false when none of the stored
        // disablers is available.
        for (Iterator it = disablers.values().iterator(); it.hasNext();) {
			NetworkDisabler elem = (NetworkDisabler) it.next();
			if (elem.isAvailable()) {
				return true;
			}
		}
        return false;
    }

    /** Disabler selected in settings, or null if it is not available. */
    public final NetworkDisabler getActiveDisabler() 
    {
    	final AutoDisableTechnology ds = settings.getAutoDisableTechnology();
    	// A technology with no entry gets null from the map, and the next line treats that the
    	// same as an unavailable disabler.
    	NetworkDisabler result = (NetworkDisabler) disablers.get(ds);
    	// In case selected disabler not available, force return null
    	return result == null || !result.isAvailable() ? null : result;
    }
    
    public final void resetAll()
    {
    	for (Iterator it = disablers.values().iterator(); it.hasNext();) {
			NetworkDisabler elem = (NetworkDisabler) it.next();
			// Every registered disabler is reset, whether it is available or not.
			elem.reset();
		}
    }
}
