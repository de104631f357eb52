package net.cyronor.android.g3watchdogpro.net;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.cyronor.android.g3watchdogpro.exception.AppException;

public final class TrafficStatsApiSource implements UsageSource {

	private static Method rxBytesMethod = null;
	private static Method txBytesMethod = null;
	private static int unsupportedValue = -1;

	// Look up the TrafficStats methods by reflection; they are left null
	// if the API isn't available.
	static {
		Class<?> clasz = null;
		try {
			clasz = Class.forName( "android.net.TrafficStats" );
			rxBytesMethod = clasz.getMethod( "getUidRxBytes", int.class );
			txBytesMethod = clasz.getMethod( "getUidTxBytes", int.class );
			Field f = clasz.getField( "UNSUPPORTED" );
			unsupportedValue = f.getInt( null );
		} catch ( Exception e ) {
			// If any lookup fails, both methods are cleared so the source reports itself
			// unavailable.
			rxBytesMethod = txBytesMethod = null;
			unsupportedValue = -1;
		}
	};

	private String apiName = "TrafficStatsApi";
	
	/**
	 * Indicate if the "traffic by app" stats API is available on this device.
	 */
	private boolean available = (rxBytesMethod != null) && (txBytesMethod != null);
	
	private static final String TAG = "3gwp.TrafficStatsApi";

	public TrafficStatsApiSource() {
		if ( Log.isLoggable( TAG, Log.DEBUG ) ) {
			Log.d( TAG, String.format( "Android TrafficStats API methods %s"
					, available ? "available" : "not available" ) );
		}
	}

	@Override
	public final String getName() {
		return apiName;
	}

	@Override
	public final boolean isAvailable() {
		return available;
	}

	/**
	 * Return the Rx and Tx bytes for an app UID.
	 *  
	 * @return long[] {Rx, Tx} bytes, or null if the API isn't available.
	 * A value reported as unsupported by the TrafficStats API is returned as -1.
	 */
	@Override
	public final long[] getCounters( final int appUid ) {
		if ( !available ) {
			return null;
		}
		
		long rx = readRxBytes( appUid );
		long tx = readTxBytes( appUid );
		// The platform's unsupported marker is mapped to -1 so callers check a single value.
		rx = ( rx == unsupportedValue ) ? -1 : rx;
		tx = ( tx == unsupportedValue ) ? -1 : tx;
		return new long[] { rx, tx };
	}

	/**
	 * Called only when available, so the method is non-null here. A failed reflective call is
	 * rethrown as AppException.
	 */
	private static long readRxBytes( final int appUid ) {
		long rx = 0;
		try {
			// The boxed Long result is unboxed.
			rx = (Long) rxBytesMethod.invoke( null, appUid );

		} catch ( Exception e ) {
			throw new AppException( e, TAG, "Can't invoke getUidRxBytes with arg appUid=%d", appUid );
		}
		return rx;
	}

	private static long readTxBytes( final int appUid ) {
		long tx = 0;
		try {
			tx = (Long) txBytesMethod.invoke( null, appUid );

		} catch ( Exception e ) {
			throw new AppException( e, TAG, "Can't invoke getUidTxBytes with arg appUid=%d", appUid );
		}
		return tx;
	}


}
