package net.cyronor.android.g3watchdogpro.net;

import android.content.Context;

import net.cyronor.android.g3watchdogpro.AppConstants;
import net.cyronor.android.g3watchdogpro.device.ConnectionInfo;

public final class MobileSource extends NetInterface {

	protected static MobileSource instance = null;	
	/**
	 * Creates the single instance lazily, without synchronization.
	 */
	public static MobileSource removeDeadListeners() {
		if ( instance == null ) {
			instance = new MobileSource();
		}
		return instance;
	}

	private MobileSource() {
		super( "Mobile", 0, true );
	}

	@Override
	public final String describe( ConnectionInfo cx ) {
		return AppConstants.settings.describe( cx );
	}

	@Override
	public final String describe( Context context ) {
		String desc = super.describe( context );
		// The suffix is added only when interface counters are used for mobile traffic.
		return NetworkMonitor.shouldUseInterfaceCounters( context ) ?
				desc + " [use Api 2.2+]" : desc;
	}

	@Override
	public final boolean isEnabled( Context context ) {
		return NetworkUtils.isMobileEnabled( context );
	}


}
