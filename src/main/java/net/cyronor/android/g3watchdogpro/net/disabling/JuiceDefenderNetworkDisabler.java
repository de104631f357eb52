package net.cyronor.android.g3watchdogpro.net.disabling;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

/**
 * Disable mobile network through the JuiceDefender app.
 * 
 */
public final class JuiceDefenderNetworkDisabler extends BaseNetworkDisabler
{
	private static final String TAG = "3gwp.MobileNetDisabler";

	/**
	 * Both the release and the beta package are handed out by getPackageNames.
	 */
	private static final String[] packageNames = new String[]
	{ "com.latedroid.juicedefender", "com.latedroid.juicedefender.beta" };

	public JuiceDefenderNetworkDisabler(final Context context, final SettingsManager settings)
	{
		super(context, settings);
		if (Log.isLoggable(TAG, Log.DEBUG))
		{
			Log.d(TAG, "JuiceDefenderNetworkDisabler constructor called");
		}
	}

	@Override
	public final String[] getPackageNames()
	{
		return packageNames;
	}

	/** @return false: JuiceDefender is controlled through broadcasts, no root needed. */
	@Override
	public final boolean requiresRoot()
	{
		return false;
	}

	/**
	 * Change state of Mobile Network (on/off) by broadcasting an allow or disable APN request to JuiceDefender.
	 */
	@Override
	public final void changeNetworkState(final NetworkState newState)
	{
		// Any state other than ENABLED, including UNKNOWN, is sent as a disable request.
		if (Log.isLoggable(TAG, Log.DEBUG))
		{
			Log.d(TAG, String.format("changeNetworkState(%s) called", newState));
		}
		// A request to enable means we are in allow mode.
		final String action = newState == NetworkState.ENABLED ? "com.latedroid.juicedefender.action.ALLOW_APN"
				: "com.latedroid.juicedefender.action.DISABLE_APN";
		// indicate in Intent which app is requesting state change
		context.sendBroadcast(new Intent(action).putExtra("tag", "3G Watchdog"));
		Log.i(TAG, String.format("Broadcast request to JuiceDefender to set Mobile network state to %s", newState));
		// The stored state is the requested one; a broadcast gives no confirmation that
		// JuiceDefender applied it.
		state = newState;
	}
}
