package net.cyronor.android.g3watchdogpro.net.disabling;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.AppConstants;
import net.cyronor.android.g3watchdogpro.compat.ApiCompat;

/**
 * Watches the 'mobile data enabled' setting and broadcasts its changes.
 */
public final class DataEnabledWatcher {

	/** Watcher started by start() */
	private static DataEnabledWatcher instance = null;
	/** Last known 'mobile data enabled' state */
	private static Boolean lastEnabled = null;
	/**
	 * Kept as the application context, which the observer and the polling thread use.
	 */
	Context context; // App context
	
    // //////////////////////////////////////////////////////////////////
    // Inner Class Observer
    // //////////////////////////////////////////////////////////////////
	
	public final class DataSettingObserver extends ContentObserver {
		public DataSettingObserver (final Handler h) {
			super (h);
		}

		@Override
		public final void onChange (final boolean selfChange) {
			super.onChange (selfChange);
			// onChange may fire without a real change. checkDataEnabled only broadcasts when the
			// value differs.
			checkDataEnabled (context);
		}
	}

    // //////////////////////////////////////////////////////////////////
    // Static methods
    // //////////////////////////////////////////////////////////////////

	private static Uri MOBILE_DATA_URI = Settings.Secure.getUriFor ("mobile_data");

    /**
     * Queries the mobile data enabled state and sends an Intent with the result if
     * it has changed since the last call.
     * @param aContext A Context 
     * @return The current 'mobile data enabled' setting, or null.
     */
	static public Boolean checkDataEnabled (final Context aContext) {

		// null means the state could not be read.
		final Boolean enabled = ApiCompat.getMobileDataState (aContext);
		// A change to null is recorded but not broadcast. The next non-null value then broadcasts
		// even if it equals the value from before the null.
		if (enabled != lastEnabled) {
			if (enabled != null) {
				if (Log.isLoggable ("3gwp.DataEnabledWatcher", Log.DEBUG)) {
					Log.d ("3gwp.DataEnabledWatcher", String.format (
							"Data Enabled setting change detected -> enabled=%s", enabled));
				}
				
				final Intent i = new Intent ("net.cyronor.android.g3watchdogpro.ACTION_MOBILE_DATA_ENABLED_CHANGED");
				i.putExtra ("enabled", enabled);
				aContext.sendBroadcast (i);
			}
			// lastEnabled is static, so it is shared by all watcher instances.
			lastEnabled = enabled;
		}
		return enabled;
	}

    // //////////////////////////////////////////////////////////////////
    // Instance members
    // //////////////////////////////////////////////////////////////////

	/**
	 * Only present & used on CyanogenMod (polling mode used) 
	 */
	private EnableStateWaiter waiter;

    public ContentResolver resolver;
    public DataSettingObserver dataObserver;

    // //////////////////////////////////////////////////////////////////
    // Ctor
    // //////////////////////////////////////////////////////////////////

	public DataEnabledWatcher (final Context aContext) {
		context = aContext.getApplicationContext ();
		// Resetting the static makes the first check broadcast the current state, unless that
		// state is null.
		lastEnabled = null;
		checkDataEnabled (aContext);

        dataObserver = null;
		waiter = null;
		
        // On CyanogenMod with API 21 or higher, the setting is polled instead of observed.
        if (ApiCompat.isCyanogenMod (aContext) && AppConstants.sdkVersion >= 21) {
		  waiter = new EnableStateWaiter ();
		  waiter.start ();
		}
		else {
	        resolver = aContext.getContentResolver ();
            dataObserver = new DataSettingObserver (new Handler ());
			if (dataObserver != null) {
			  resolver.registerContentObserver (MOBILE_DATA_URI,
		          	false /* don't look at Uri descendants */, dataObserver);
		    }
		}
    }

	/** Starts watching the setting, once per process. */
	public static synchronized DataEnabledWatcher start (final Context aContext) {
		if (instance == null) {
			instance = new DataEnabledWatcher (aContext);
		}
		return instance;
	}

	/** Stops observing the setting. */
	public final void dispose () {
		if (dataObserver != null) {
			resolver.unregisterContentObserver (dataObserver);
			dataObserver = null;
		}
		if (waiter != null) {
			waiter.stopped = true;
			waiter.interrupt ();
		}
	}

	// //////////////////////////////////////////////////////////////////
	// Polling used instead of a content observer on CyanogenMod
	// //////////////////////////////////////////////////////////////////

	/**
	 * Switches to fast polling of the mobile data state until the target
	 * state has been reached or a timeout expired.
	 * @param aTargetState The target state
	 */
	public final void waitForEnabledState (final boolean aTargetState) {
	  if (waiter != null) {
		// Fast polling stops after 10 s (10 * 1000 ms) even if the target state was not reached.
		final long MOBILE_DATA_ENABLE_TIMEOUT = 10 * 1000;
		
	    if (Log.isLoggable ("3gwp.DataEnabledWatcher", Log.DEBUG)) {
        Log.d ("3gwp.DataEnabledWatcher", String.format ("Waiting for target enable state %s " +
        	"(with timeout=%d ms)" , aTargetState, MOBILE_DATA_ENABLE_TIMEOUT));
	    }

	    // Written under lock because the polling thread reads and resets these fields under the
	    // same lock.
	    synchronized (waiter.lock) {
	      waiter.targetState = aTargetState;
	      waiter.pollIntervalMs = 100;
	      waiter.timeoutAt = System.currentTimeMillis () + MOBILE_DATA_ENABLE_TIMEOUT;
	    }
        
	    // The interrupt ends the thread's current sleep, so 100 ms polling starts at once rather
	    // than after up to 5 s.
	    waiter.interrupt ();
	  }
	}
	
    /**
	 * Thread polling the mobile data state.
	 */
	private final class EnableStateWaiter extends Thread {
	  Object lock;
	  Boolean targetState;
	  long pollIntervalMs, timeoutAt;
	  volatile boolean stopped;
	  
	  // ===============================================================

	  private EnableStateWaiter () {
	  	lock = new Object ();
	  	resetPolling ();
	  }
	  
	  // ===============================================================

	  @Override
	  public final void run () {

		// The loop runs until stopped is set; an interrupt only cuts a sleep short.
		while (!stopped) {
			final Boolean enabled = checkDataEnabled (context);
		
			synchronized (lock) {
				// A null targetState means no target. Reaching the target or the timeout returns
				// to 5 s polling.
				if (targetState != null && enabled == targetState) {
					if (Log.isLoggable ("3gwp.DataEnabledWatcher", Log.DEBUG)) {
						Log.d ("3gwp.DataEnabledWatcher", String.format (
								"Target enable state (%s) reached", enabled));
					}
					resetPolling ();
				} else if (timeoutAt > 0 && System.currentTimeMillis () > timeoutAt) {
					if (Log.isLoggable ("3gwp.DataEnabledWatcher", Log.DEBUG)) {
						Log.d ("3gwp.DataEnabledWatcher", String.format (
								"Timeout waiting for target enable state (%s)", enabled));
					}
					resetPolling ();
				}
			}
		
			try {
				Thread.sleep (pollIntervalMs);
			}
			catch (final InterruptedException e) {
				// Requests to enter target enable state polling mode
				// arrive as interrupt signals
			}
		}
	  }

	  // ===============================================================

	  /** Back to normal polling: no target state, no timeout */
	  private void resetPolling () {
	    synchronized (lock) {
	      pollIntervalMs = 5 * 1000; // 5 seconds
	      timeoutAt = 0;
	      targetState = null;
	      if (Log.isLoggable ("3gwp.DataEnabledWatcher", Log.DEBUG)) {
	        Log.d ("3gwp.DataEnabledWatcher", "Polling mode reset to normal.");
	      }
	    }
	  }
	}
}
