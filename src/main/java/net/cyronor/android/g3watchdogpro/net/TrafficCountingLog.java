/*
 * Keeps a CSV history of traffic samples under one file name. record builds a TrafficSample from
 * the passed counters and the current network state. prepareWriter opens the file in append mode
 * on first use and loads its line count, and the header goes out once per instance before the
 * first sample. lineCount lets the rewrite to the newest 750 lines run only once the file passes
 * 1000 lines. A failed open sets failed, after which this instance writes nothing more.
 */
package net.cyronor.android.g3watchdogpro.net;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.storage.SdCardHelper2;

/**
 * Records traffic counters and network states to a CSV log file.
 * <p/>
 * A new line is written only when the sample differs from the previously recorded one.
 * When the file grows beyond {@link #MAX_LINES} lines, it is trimmed to its last lines.
 */
public final class TrafficCountingLog {
	private boolean silent;
	private String fileName;
	private boolean useInternalStorage = true;

	private File file;
	private BufferedWriter writer = null;
	/**
	 * Latched by a failed open; prepareWriter then returns false on every later call, with no
	 * retry.
	 */
	private boolean failed = false;

	private static final String TAG = "3gwp.countingLogger";
	private static final int MAX_LINES = 1000;

	/**
	 * Lines currently in the file, loaded when the writer opens and bumped after each successful
	 * append.
	 */
	private int lineCount = 0;
	private TrafficSample lastSample = null;

	public TrafficCountingLog( String fileName ) {
		this.fileName = fileName;
		// With silent set, an open failure is logged instead of thrown as AppException, and read,
		// write and trim errors aren't logged.
		silent = true;
	}


	public final void record( Context context
			, long monitoredRxBytes, long monitoredTxBytes
			, long rxLast, long txLast
			, long deltaCounted ) {
		// mobileCx is -1 while mobile is disabled; the last flag is true when
		// NetworkMonitor.shouldUseInterfaceCounters returns false.
		TrafficSample sample = new TrafficSample( monitoredRxBytes, monitoredTxBytes
				, rxLast, txLast, deltaCounted
				, NetworkUtils.isMobileEnabled(context) ? NetworkUtils.mobileTypeOf(NetworkUtils.getMobileNetworkType(context)) : -1
				, NetworkUtils.isWifiConnected( context )
				, NetworkUtils.getActiveTetheringType( context )
				, NetworkMonitor.shouldUseInterfaceCounters(context) == false );

		if ( prepareWriter( context ) ) {
			// lastSample is per instance, so a new instance on an existing file appends another
			// header line.
			if ( lastSample == null ) {	// First sample recorded ?
				appendLine( "time,rxBytes,rxVariation,txBytes,txVariation,rxLast,txLast,deltaCounted,mobileCx,wifiCx,tethering,mobileCountingMethod" );
			}

			// equals(null) is false, so the first sample is always written; later ones only when
			// rx, tx or a network field differs.
			if ( !sample.equals( lastSample ) ) {
				appendLine( sample.toLogLine( context, lastSample ) );
				lastSample = sample;
			}
		}
	}

	final boolean prepareWriter( Context context ) {
		if ( !failed ) {
			if ( writer == null ) {
				if ( !openWriter( context ) ) {	// Open failed?
					return false;
				}

				// Counting existing lines makes the trim threshold include content already in the
				// file.
				lineCount = readAllLines().size();
			}

			if ( lineCount > MAX_LINES ) {
				trimToLimit();
			}
			return true;
		}
		return false;
	}

	private boolean openWriter( Context context ) {
		File dir = useInternalStorage ? context.getFilesDir() : SdCardHelper2.getAppDir( context );
		file = new File( dir, fileName );
		try {
			writer = new BufferedWriter( new FileWriter( file, true ) );
		} catch ( IOException e ) {
			writer = null;
			failed = true;
			String msg = String.format( "Can't create writer for %s: %s", fileName, e );
			if ( !silent ) {
				throw new AppException( TAG, msg );
			}
			if ( Log.isLoggable( TAG, Log.WARN ) ) {
				Log.w( TAG, msg );
			}
		}
		return failed == false;
	}

	final synchronized void appendLine( String line ) {
		try {
			writer.write( line + "\n" );
			writer.flush();

			// Counted only after a successful write and flush; a failed write leaves lineCount
			// unchanged.
			++lineCount;

		} catch (IOException e) {
			if ( !silent && Log.isLoggable( TAG, Log.WARN ) ) {
				Log.w( TAG
						, String.format( "Can't write to %s: %s"
								, fileName, e ) );
			}
		}
	}

	private synchronized boolean trimToLimit() {
		List<String> lines = readAllLines();
		final int count = lines.size();
		final boolean trim = (count > MAX_LINES);
		if ( trim ) {
			IOException cause = null;
			try {
				BufferedWriter trimmedWriter 
				= new BufferedWriter( new FileWriter( file ) );

				try {
					final int first = count - MAX_LINES * 3 / 4;
					for ( int i = first; i < count; ++i ) {
						trimmedWriter.write( lines.get( i ) + "\n" );
					}
					lineCount = MAX_LINES * 3 / 4;
					
				} finally {
					trimmedWriter.close();
				}
			} catch ( IOException e ) { 
				cause = e;
			}
			
			if ( cause != null ) {
				if ( !silent && Log.isLoggable( TAG, Log.WARN ) ) {
					Log.w( TAG
							, String.format( "Can't truncate %s: %s"
									, fileName, cause ) );
				}
			}
		}
		return trim;
	}

	/**
	 * Return the last max recorded lines, changes in counting method and network states.
	 */
	public final synchronized String getRecentLines( int max ) {
		StringBuilder s = new StringBuilder();

		// Keeps the last max lines. With fewer lines, first is negative and every
		// line is returned; a missing file gives an empty string.
		final int last = readAllLines().size();
		final int first = last - max;
		int i = 0;
		for ( String line : readAllLines() ) {
			if ( i++ >= first ) {
				s.append( line ).append( '\n' );
			}
		}
		return s.toString();
	}

	/**
	 * Returns an empty list when no file has been opened yet or it doesn't exist; on a read error,
	 * the lines read before it are still returned.
	 */
	private synchronized List<String> readAllLines() {
		List<String> lines = new ArrayList<String>();
		if ( file != null && file.exists() ) {
			try {
				FileReader reader = new FileReader( file );
				BufferedReader b = new BufferedReader( reader );
				try {
					String line;
					while ( (line = b.readLine()) != null ) {
						lines.add( line );
					}
				} finally {
					b.close();
					reader.close();
				}
			} catch ( IOException e ) {
				if ( !silent && Log.isLoggable( TAG, Log.WARN ) ) {
					Log.w( TAG, String.format( "Can't read from %s: %s", fileName, e ) );
				}
			}
		}

		return lines;
	}

}
