/*
 * Switches mobile data directly through ApiCompat rather than through an external app. The
 * constructor runs ApiCompat's access check once and keeps its result, and the supported flag
 * derived from it decides whether the other methods act at all. When unsupported, getState reports
 * UNKNOWN, and the first setNetworkState call clears the automatic-disabling setting and posts a
 * problem notification instead of switching. When supported, setNetworkState reads the live state
 * and calls the setter only if the target differs, and getState refreshes the cached state field
 * on every call.
 */
package net.cyronor.android.g3watchdogpro.net.disabling;

import android.content.Context;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.compat.ApiCompat;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.util.Util2;

/** Toggles mobile data directly through ApiCompat */
public class G3WNetworkDisabler2 extends MobileNetDisabler {
	
    // ////////////////////////////////////////////////////////////////////////
    // instance members
    // ////////////////////////////////////////////////////////////////////////

    protected ApiCompat.Result dataState;

	protected boolean supported;
	/**
	 * Set after the first unavailable notice so that later calls stay silent; nothing in this
	 * class resets it.
	 */
	protected boolean configured;
	
    // ////////////////////////////////////////////////////////////////////////
    // ctors
    // ////////////////////////////////////////////////////////////////////////

	public G3WNetworkDisabler2 (final Context aContext,
			final SettingsManager aSettings) {
		super (aContext, aSettings);
		if (Log.isLoggable ("3gwp.MobileNetDisabler", Log.DEBUG)) {
			Log.d ("3gwp.MobileNetDisabler", "G3WNetworkDisabler constructor called");
		}
		dataState = ApiCompat.checkMobileDataAccess (aContext);
		supported = dataState.code == ApiCompat.Result.ResultCode.ERROR_GENERIC;
		configured = false;
		// getState also writes the state field, so when supported the initial value reflects the
		// live setting.
		state = supported ? getState () : DisablingState.UNKNOWN;
	}

    // ////////////////////////////////////////////////////////////////////////
    // overridden DisablingPolicy methods
    // ////////////////////////////////////////////////////////////////////////

	@Override
	public final boolean isInstalled () {
		return supported;
	}
	
	@Override
	public final boolean isExternal () {
		return false;
	}

	@Override
	public final void setNetworkState (final DisablingState aNewState) {
		// Do nothing if not supported
		// No need to report unavailaiblity every time the system tries to apply a change
		if (!supported) {
			if (!configured) {
				notifyUnavailable (context, settings, dataState);
				configured = true;
			}
			return;
		}

		boolean enabled = false;
		// Only ENABLED and DISABLED lead to a change; UNKNOWN returns with no action.
		switch (aNewState) {
		case ENABLED:
			enabled = true;
			break;
		case DISABLED:
			enabled = false;
			break;
		default:
			// Unknown target state: nothing to do
			return;
		}

		try {
			// Compares against a fresh read: target ENABLED with a read of DISABLED yields true. A
			// failed read gives UNKNOWN, which counts as not enabled, so an ENABLED request goes
			// through and a DISABLED one is skipped.
			final boolean stateChanged = enabled != (getState () == DisablingState.ENABLED);
			if (stateChanged) {
				if (changeMobileDataEnabled (enabled)) {
					// Reached only when the setter did not throw; otherwise state keeps its
					// previous value.
					state = aNewState;
					if (Log.isLoggable ("3gwp.MobileNetDisabler", Log.INFO)) {
						Log.i ("3gwp.MobileNetDisabler", String.format (
								"changeNetworkState(%s) -> done", aNewState));
					}
				}
			}
		} catch (final Exception e) {
			Log.e ("3gwp.MobileNetDisabler", String.format ("changeNetworkState(%s) failed: %s",
					aNewState, e));
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Own methods
	// ////////////////////////////////////////////////////////////////////////

	protected boolean changeMobileDataEnabled (final boolean enabled) {
		// Any exception from the setter is swallowed and turned into false, so setNetworkState
		// neither updates state nor logs anything.
		try {
			ApiCompat.setMobileDataEnabled (context, enabled);
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	@Override
	public final String[] getPackageNames () {
		// Returns null rather than a list; isInstalled is overridden here and does not loop over
		// package names.
		return null;
	}

	@Override
	 public DisablingState getState () {
		if (!supported) {
			return DisablingState.UNKNOWN;
		}

		try {
			// Refreshes the cached field as a side effect. On failure the field keeps its previous
			// value while UNKNOWN is returned.
			state = ApiCompat.isMobileDataEnabled (context) ? DisablingState.ENABLED
					: DisablingState.DISABLED;
		} catch (final Exception e) {
			Log.e ("3gwp.MobileNetDisabler",
					String.format (
							"getCurrentDisablingState(): call to Compat.getMobileDataEnabled() failed: %s",
							e));
			return DisablingState.UNKNOWN;
		}

		return state;
	}

	public static void notifyUnavailable (final Context aContext, final SettingsManager aSettings,
			final ApiCompat.Result aDataState) {
		// The automatic-disabling setting is cleared before the notice is shown, and the notice
		// text carries the access check's message.
		aSettings.clearAutoDisableMobileNetwork ();
		Util2.showProblemNotification (aContext,
				aContext.getString (R.string.disableNetworkUnavailable, aDataState.message));
	}
}
