/*
 * Snapshot of monitored counters and network state taken at construction. TrafficCountingLog
 * compares snapshots to skip repeated samples and renders each one as a 12-column CSV line, with
 * change markers against the previous sample.
 */
package net.cyronor.android.g3watchdogpro.net;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

//---------------------------------------
// TrafficSample
//---------------------------------------
final class TrafficSample {
	/**
	 * Stamped at construction; only the time of day is printed.
	 */
	long createdAt = System.currentTimeMillis();

	long rxBytes;
	long txBytes;

	long rxLast;
	long txLast;
	long deltaCounted;

	int mobileCx;
	boolean wifiCx;
	InterfaceType tethering;

	boolean mobileCountingMethod;

	static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat( "HH:mm:ss" );

	public TrafficSample( long monitoredRxBytes, long monitoredTxBytes
			, long rxLast, long txLast, long deltaCounted
			, int mobileCx, boolean wifiCx, InterfaceType tethering
			, boolean mobileCountingMethod ) {
		this.rxBytes = monitoredRxBytes;
		this.txBytes = monitoredTxBytes;
		this.rxLast = rxLast;
		this.txLast = txLast;
		this.deltaCounted = deltaCounted;

		this.mobileCx = mobileCx;
		this.wifiCx = wifiCx;
		this.tethering = tethering;

		this.mobileCountingMethod = mobileCountingMethod;
	}

	@Override
	public final String toString() {
		// Eight comma-separated values: the four counters, mobile type, Wi-Fi as 1/0, tethering
		// ordinal and counting-method flag; deltaCounted is left out.
		return String.format( "%d,%d,%d,%d,%d,%d,%d,%d",
				this.rxBytes, this.txBytes, this.rxLast, this.txLast, this.mobileCx // 0-4
				, this.wifiCx ? 1 : 0, this.tethering.ordinal(), this.mobileCountingMethod ? 1 : 0 );	// 5-7
	}

	public final String toLogLine( Context context, TrafficSample previous ) {
		String tetheringLabel;	// 10 Tethering over
		// Any tethering type other than Wi-Fi, USB or Bluetooth prints as "-".
		switch ( this.tethering ) {
		case WIFI:
			tetheringLabel = "WT";
			break;
		case USB:
			tetheringLabel = "UT";
			break;
		case BLUETOOTH:
			tetheringLabel = "BT";
			break;
		default:
			tetheringLabel = "-";
			break;
		}
		// Without a previous sample the variation columns hold a space. Roaming is queried when
		// the line is formatted, not stored in the sample, and a mobileCx of -1 prints as "-".
		return String.format( "%s,%d,%s,%d,%s,%d,%d,%d,%s,%s,%s,%s"	// 12 columns (listed below).
				, TIME_FORMAT.format( new Date( this.createdAt ) )	// 0
				, this.rxBytes		// Rx 
				, previous != null ? variationSymbol( this.rxBytes, previous.rxBytes ) : " " 	// 2
				, this.txBytes		// Tx
				, previous != null ? variationSymbol( this.txBytes, previous.txBytes ) : " "	// 4
				, this.rxLast, this.txLast, this.deltaCounted		// 5-7
				, ( ( this.mobileCx != -1 ) ?  
						( NetworkUtils.describeType( this.mobileCx ) + ( NetworkUtils.isRoaming( context ) ? "/R" : "" ) )
						: "-"	) 	// 8 Mobile
				, this.wifiCx ? "Wifi" : "-" 		// 9 Wifi
				, tetheringLabel	// 10
				, this.mobileCountingMethod ? "PF" : "TS"	// 11 Mobile counting method
				);
	}

	/**
	 * rx going from 900 to 1200 prints "+", from 1200 to 900 "---", and unchanged "=".
	 */
	private static String variationSymbol( long bytesNow, long bytesBefore ) {
		return 
				(bytesNow > bytesBefore) ? "+"
						: ( bytesNow < bytesBefore ) ? "---"
								: ( bytesNow == bytesBefore ) ? "="	// Same value
										: bytesBefore - bytesNow > 200*1024*1024 ?
												"+++"
												: "+";
	}

	@Override
	public final boolean equals( Object other ) {
		// rxLast, txLast, deltaCounted and createdAt are ignored, so a sample that differs only in
		// them isn't logged again.
		if ( other != null && other instanceof TrafficSample ) {
			TrafficSample o = (TrafficSample) other;
			return o.rxBytes == this.rxBytes && o.txBytes == this.txBytes
					&& o.mobileCx == this.mobileCx && o.wifiCx == this.wifiCx && o.tethering == this.tethering
					&& o.mobileCountingMethod == this.mobileCountingMethod;
		}
		return false;
	}
}
