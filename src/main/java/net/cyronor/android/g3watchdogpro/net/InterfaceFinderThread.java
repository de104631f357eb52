/*
 * Background thread that finds which candidate interface carries the target source's traffic. It
 * first waits until the source is enabled and no Wi-Fi or USB tethering is on. It then counts each
 * candidate's bytes from a common baseline and polls until one reaches the threshold. That
 * interface is accepted only if it is the sole one with traffic; otherwise the thread pauses,
 * resets and retries. A found name goes to target.setDetectedInterface in DYNAMIC mode, and an
 * interrupt ends the thread without a result.
 */
package net.cyronor.android.g3watchdogpro.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.cyronor.android.g3watchdogpro.AppFlags;

/**
 * Watches the traffic counters of all network interfaces to discover which
 * interface carries the traffic of a monitored source.
 */
final class InterfaceFinderThread extends Thread {
	private Context context;

	private long minBytes;
	private long pollIntervalMs;
	private long settleDelayMs;
	private int maxAttempts;

	/**
	 * Messages go out at INFO when AppFlags.verbose is set, else at DEBUG; log() checks this level
	 * before formatting.
	 */
	private static int logLevel = AppFlags.verbose ? Log.INFO : Log.DEBUG;
	private final static String TAG = "3gw.netInterfaceFinder";

	private MonitoredSource target;

	private static BroadcastReceiver connectivityReceiver;
	private static boolean receiverRegistered = false;

	static Lock lock = new ReentrantLock();
	static Condition connectivityChanged = lock.newCondition();

	static
	{
		connectivityReceiver = new ConnectivityChangeReceiver();
	}

	private InterfaceFinderThread( Context context, MonitoredSource target ) {
		this.context = context;
		this.target = target;

		// Thresholds: 20 KiB (20480 bytes) of delta to pick a winner, 5 s between polls, 10 s
		// pause before a retry, and 5 attempts at most.
		this.minBytes = 20*1024;
		this.pollIntervalMs = 5*1000;
		this.settleDelayMs = 10*1000;
		this.maxAttempts = 5;

		this.setName( String.format( "%sIfaceFinder", target.getTypeName() ) );

		// The flag is static, so only the first instance's context registers the shared receiver;
		// later instances rely on that registration.
		if ( receiverRegistered == false ) {
			// Register (only once) a receiver for network connectivity change events.
			context.registerReceiver( connectivityReceiver
					, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );
			receiverRegistered = true;
		}
	}

	// Accessible constructor; the extra argument is ignored.
	public InterfaceFinderThread( Context context, MonitoredSource target, byte marker ) {
		this( context, target );
	}

	@Override
	public final void run() {
		String sourceName = target.getTypeName();
		log( "Finder thread started to discover the %s interface", sourceName );

		if ( !waitForConnection( null ) ) {
			return;
		}

		List<InterfaceCounter> counters = new ArrayList<InterfaceCounter>();
		for ( String ifa : NetInterfaces.listCandidateInterfaces(false) ) {
			counters.add( new InterfaceCounter( ifa ) );	// Will refresh at creation time
		}

		long winnerBytes = 0;
		InterfaceCounter candidate = null;
		String winnerIfaceName = null;

		int attemptCount = 0;
		boolean done = false;
		while ( !done ) {
			// Post-increment: the counts 0 to 4 pass, so five attempts run; the check after the
			// fifth sees 5 >= 5 and leaves with done still false.
			if ( attemptCount++ >= this.maxAttempts ) {
				break;
			}

			log( "Attempt #%d: Collecting %s traffic stats..."
					, attemptCount, sourceName );

			// Polls until some interface's delta reaches minBytes; after a reset, the first pass
			// only sets baselines, so every delta is 0 and it sleeps once before measuring.
			for ( ; ; ) {
				// Reset looping values
				winnerBytes = 0;
				candidate = null;

				// If the connection had to be awaited again, this also resets every counter,
				// dropping traffic counted before the change.
				if ( !waitForConnection( counters ) ) {
					return;
				}

				for ( InterfaceCounter counter : counters ) {
					counter.refresh();

					if ( counter.deltaBytes > winnerBytes ) {
						winnerBytes = counter.deltaBytes;
						candidate = counter;
					}
				}

				if ( winnerBytes >= this.minBytes ) {
					break;
				}

				try {
					Thread.sleep( this.pollIntervalMs );
				} catch ( InterruptedException e ) {
					return;
				}
			}

			// continue starts the next attempt without resetting counters, unless
			// waitForConnection has to wait again.
			if ( !isConnectionUsable() ) {
				log( "->Done watching! "
						+ "Found interface(s) with traffic but network connectivity has changed at the last moment "
						+ "=> IGNORE interface(s)." );
				continue;
			}

			// candidate is non-null here: winnerBytes >= 20480 means some counter's delta beat the
			// starting 0.
			winnerIfaceName = candidate.interfaceName;	// Save winner
            
			log( "->Done watching! "
					+ "The winner %s interface is %s with %d bytes exchanged"
					, sourceName, winnerIfaceName, winnerBytes );

			// Count non-zero counters...
			int honorableCount = 0;
			// The winner is accepted only when it is the sole interface with a nonzero delta;
			// others moving at the same time make the result ambiguous.
			for ( InterfaceCounter counter : counters ) {
				if ( counter.deltaBytes > 0 ) {
					++honorableCount;
				}
			}

			// Do we have only 1 active counter?
			if ( honorableCount == 1 ) {
				done = true;

			} else {	// No. Log all active counters...
				List<InterfaceCounter> actives = new ArrayList<InterfaceCounter>();
				for ( InterfaceCounter counter : counters ) {
					if ( counter.deltaBytes > 0 ) {
						actives.add( counter );
					}
				}

				Collections.sort( actives, new InterfaceCounterComparator( this ) );

				StringBuilder b = new StringBuilder();
				for ( InterfaceCounter counter : actives ) {
					if ( b.length() > 0 ) {
						b.append( ", " );
					}
					b.append( counter.interfaceName ).append( " (" )
					.append( counter.deltaBytes ).append( " bytes)" );
				}
				log( "WARNING! More than one candidate %s interface was found active: %s"
						, sourceName, b.toString() );

				// On the last attempt the pause and reset are skipped, so the while check ends the
				// search.
				if ( attemptCount < this.maxAttempts ) {
					log( "will try again after %s seconds..." 
							, this.settleDelayMs/1000 );
					try {
						Thread.sleep( this.settleDelayMs );
					} catch ( InterruptedException ignored ) {
						return;
					}

					for ( InterfaceCounter counter : counters ) {
						counter.reset();
					}
				}
			}

		}	// End: While not done


		if ( done ) {
			target.setDetectedInterface( this.context, winnerIfaceName, InterfaceDetectionMode.DYNAMIC );

		} else {
			log( "Unable to determine the %s interface name after %d attempts, give up."
					, sourceName, this.maxAttempts );
		}
	}

	/**
	 * Blocks until isConnectionUsable is true and returns false only if interrupted while
	 * awaiting. Counters are reset only when a list was passed and it actually had to wait.
	 */
	private boolean waitForConnection( List<InterfaceCounter> counters ) {
		String sourceName = target.getTypeName();

		boolean slept = false;
		lock.lock();
		try {
			while ( !isConnectionUsable() ) {
				if ( !slept ) {
					log( "Waiting for %s connection and no tethering..."
							, sourceName );
				}
				try {
					// await releases lock while blocked; the while rechecks usability after each
					// wake-up, since a signal alone doesn't mean the connection is usable.
					connectivityChanged.await();
					slept = true;

				} catch ( InterruptedException ignored ) {
					return false;
				}
			}

		} finally {
			lock.unlock();
		}

		if ( slept ) {
			log( "Connected to %s (no tethering)", sourceName );
		}

		if ( counters != null && slept ) {
			for ( InterfaceCounter counter : counters ) {
				counter.reset();
			}
			log( "%s stats reset.", sourceName ); 
		}

		return true;
	}

	/**
	 * Usable means the target source is enabled and neither Wi-Fi nor USB tethering is on.
	 */
	private boolean isConnectionUsable() {
		return target.isEnabled( this.context )
				&& !(NetInterfaces.isTetheringViaWifi( this.context )
						|| NetInterfaces.isTetheringViaUsb( this.context ));
	}

	private static void log( String format, Object...args ) {
		if ( Log.isLoggable( TAG, logLevel ) ) {
			String msg = String.format( format, args );
			Log.println( logLevel, TAG, msg );
		}
	}
}
