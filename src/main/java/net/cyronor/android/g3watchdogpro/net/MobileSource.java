/*
 * Process-wide lazily created singleton for the mobile data source. It counts as enabled exactly
 * when NetInterfaces reports an internet connection over mobile. Its DeviceContext2 description
 * comes from the current device's mobile interface, and its Context description gains a " [use Api
 * 2.2+]" suffix when NetworkMonitor2.shouldCountMobile is true.
 */
package net.cyronor.android.g3watchdogpro.net;

import android.content.Context;

import net.cyronor.android.g3watchdogpro.devices.DeviceContext2;
import net.cyronor.android.g3watchdogpro.devices.DeviceManager;

public final class MobileSource extends NetInterface {

	protected static MobileSource instance = null;	
	public static MobileSource getInstance() {
		if ( instance == null ) {
			instance = new MobileSource();
		}
		return instance;
	}

	private MobileSource() {
		super( "Mobile", 0, true );
	}

	@Override
	public final String describe( DeviceContext2 cx ) {
		return DeviceManager.getInstance().device.getMobileInterface( cx );
	}

	@Override
	public final String describe( Context context ) {
		String desc = super.describe( context );
		return NetworkMonitor2.shouldCountMobile( context ) ?
				desc + " [use Api 2.2+]" : desc;
	}

	@Override
	public final boolean isEnabled( Context context ) {
		return NetInterfaces.isConnectedToInternetViaMobile( context );
	}


}
