/*
 * Asks the APNdroid app to switch mobile data on or off by starting its change-request activity,
 * with the target data state and MMS state as integer extras. changeNetworkState records the new
 * state only after the activity has started. If no activity handles the request, it turns the
 * automatic disabling off instead of throwing.
 */
package net.cyronor.android.g3watchdogpro.net.disabling;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

/**
 * Disables the mobile network by sending change requests to APNdroid.
 */
public final class ApnDroidNetworkDisabler extends BaseNetworkDisabler {

	/**
	 * Both names are returned by getPackageNames, but changeNetworkState builds its action and
	 * extras from the second name only.
	 */
	private static final String[] APN_PACKAGES = { "com.codecarpet.apndroid.pro",
    	    "com.google.code.apndroid" };

    public ApnDroidNetworkDisabler (final Context aContext, final SettingsManager aSettings) {
        super (aContext, aSettings);
        if (Log.isLoggable ("3gwp.MobileNetDisabler", Log.DEBUG)) {
        	Log.d ("3gwp.MobileNetDisabler", "ApnDroidNetworkDisabler constructor called");
        }
    }
        
    /**
     * @see NetworkDisabler#getPackageNames() 
     */
    @Override
    public final String[] getPackageNames () {
    	return APN_PACKAGES;
    }

    /**
     * @see BaseNetworkDisabler#changeNetworkState(NetworkState) 
     */
    @Override
    public final void changeNetworkState (final NetworkState aSet) {
        if (Log.isLoggable ("3gwp.MobileNetDisabler", Log.DEBUG)) {
            Log.d ("3gwp.MobileNetDisabler", String.format ("changeNetworkState(%s) called", aSet));
        }

        final String aPkgName = "com.google.code.apndroid";
        final String aAction = aPkgName + ".intent.action.CHANGE_REQUEST";

        final Intent intent = new Intent (aAction);
        // startActivity is called on a Context that may not be an Activity, and Android refuses
        // such a start without FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        // ENABLED maps to 1 and any other value, UNKNOWN included, maps to 0, so such a request
        // asks for data to be turned off.
        intent.putExtra (aPkgName + ".intent.extra.TARGET_STATE",
        				(aSet == NetworkState.ENABLED) ? 1 : 0);
        // 1 when mmsEnabled is set, else 0, sent with every request whichever way data is
        // switched.
        intent.putExtra (aPkgName + ".intent.extra.TARGET_MMS_STATE",
						(mmsEnabled) ? 1 : 0);
        intent.putExtra (aPkgName + ".intent.extra.SHOW_NOTIFICATION", true);
        try {
            context.startActivity (intent);
        }
        catch (final ActivityNotFoundException e) {
            if (Log.isLoggable ("3gwp.MobileNetDisabler", Log.WARN)) {
                Log.w ("3gwp.MobileNetDisabler", "Can't change network state, APNdroid probably not installed");
            }
            /** Disable the automatic disabling mechanism */
            enabled = false;
            // Returns before state is assigned, so state keeps its previous value after a failed
            // request.
            return;
        }

        Log.i ("3gwp.MobileNetDisabler",
                String.format ("Sent request to Apndroid to set Mobile network state to %s", aSet));
        // Set only once the activity has started, so this records what was requested, not a
        // confirmed switch.
        state = aSet;
    }

    /**
     * @see NetworkDisabler#requiresRoot() 
     */
    @Override
    public final boolean requiresRoot () {
        return false;
    }

    /**
     * @see NetworkDisabler#canKeepMms() 
     */
    @Override
    public final boolean canKeepMms () {
        return true;
    }
}
