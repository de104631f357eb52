/*
 * Switches mobile data through PlatformCompat and decides once, at construction, whether that
 * works. The result of reapplyMobileData sets available and is kept for the error text. When
 * unavailable, changeNetworkState reports the problem a single time and turns auto-disabling off,
 * and getState answers UNKNOWN. When available, getState reads the live setting and refreshes the
 * cached state.
 */
package net.cyronor.android.g3watchdogpro.net.disabling;

import android.content.Context;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.compat.MobileDataResult;
import net.cyronor.android.g3watchdogpro.compat.MobileDataStatus;
import net.cyronor.android.g3watchdogpro.compat.PlatformCompat;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

public class G3WNetworkDisabler extends BaseNetworkDisabler {
	protected MobileDataResult status;
	protected boolean available;
	protected boolean unavailableNotified;
	
	public G3WNetworkDisabler(Context context, SettingsManager settings) {
		super(context, settings);
		
		if (Log.isLoggable(logTag, Log.DEBUG))
			Log.d(logTag, "G3WNetworkDisabler constructor called");
		
		this.status = PlatformCompat.reapplyMobileData(context);
		
		this.available = this.status.status == MobileDataStatus.OK; 
		this.unavailableNotified = false;
		// getState is dynamically dispatched, so a subclass's override runs here, before that
		// subclass's constructor body.
		this.state = this.available?this.getState():NetworkState.UNKNOWN;
	}
	
	@Override
	public final boolean isAvailable() {
		return this.available;
	}
	
	@Override
	public final boolean requiresRoot() {
		return false;
	}
	
	@Override
	public void changeNetworkState(NetworkState toState) {
		if (!this.available) {
			if (!this.unavailableNotified) {
				notifyUnavailable(this.context, this.settings, this.status);
				// The flag keeps later calls silent. notifyUnavailable clears the auto-disable
				// setting, so the next reset sees it off.
				this.unavailableNotified = true;
			}
			return;
		}
			
		boolean stateAsBool;
		switch (toState) {
			case DISABLED:
				stateAsBool = false;
				break;
			case ENABLED:
				stateAsBool = true;
				break;
			default:
				// UNKNOWN is not a target, so nothing changes.
				return;
		}
		
		try {
			// Only a real difference triggers the set call, and state is updated only after that
			// call returns. A failure is logged and leaves state as it was.
			if (stateAsBool != PlatformCompat.isMobileDataEnabled(context)) {
				PlatformCompat.setMobileDataEnabled(context, stateAsBool);
				this.state = toState;
				
				if (Log.isLoggable(logTag, Log.INFO))
					Log.i(logTag, String.format("SetMobileDataEnabled(%s)", stateAsBool));
			}
		} catch (Exception ex) {
			Log.e(logTag, String.format("changeNetworkState(): call to Compat.get/setMobileDataEnabled() failed: %s", ex));
		}
	}

	@Override
	public final String[] getPackageNames() {
		// isAvailable is overridden as final, so the base package scan never reads this list.
		return null;
	}

	@Override
	public NetworkState getState() {
		if (this.available) {
			try {
				this.state = PlatformCompat.isMobileDataEnabled(this.context) ?
						NetworkState.ENABLED : NetworkState.DISABLED;
				return this.state;
			} catch (Exception ex) {
				Log.e(logTag, String.format("getCurrentDisablingState(): call to Compat.getMobileDataEnabled() failed: %s", ex));
				// On failure, UNKNOWN is returned and the cached state is left untouched.
				return NetworkState.UNKNOWN;
			}
		}
		else {
			return NetworkState.UNKNOWN;
		}
	}

	public static void notifyUnavailable(Context context, SettingsManager settings,
			MobileDataResult status) {
		settings.clearAutoDisableMobileNetwork();
		AppUtils.displayProblem(context, (CharSequence) context.getString(R.string.disableNetworkUnavailable, status.message));
	}
}
