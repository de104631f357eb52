package net.cyronor.android.g3watchdogpro.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.compat.PlatformCompat;
import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.service.ServiceBinder;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

/**
 * Singleton that periodically requests a refresh from a high-priority
 * background {@link Thread}.
 * <p>
 * Delayed stops are posted to a {@link Handler} on the main looper.
 */
public final class AutoRefresher implements Runnable
{
	/**
	 * Creates the {@link AutoRefresher} singleton.
	 */
	private static synchronized AutoRefresher createInstance(Context context)
	{
		// Always return the singleton even if interval changed in settings!
		if(instance == null)
			instance = new AutoRefresher(context, -1); // never any forced interval
		return instance;
	}


	/**
	 * Gets the {@link AutoRefresher} singleton.
	 * @param context  used for obtaining the application context.
	 */
	public static AutoRefresher getInstance(Context context)
	{
		// The context only matters on the first call; later calls return the existing instance
		// whatever context they pass.
		return createInstance(context);
	}


	/**
	 * Creates an AutoRefresher with the given context and interval.
	 * 
	 * Note: the application {@link Context} is used instead of the specified
	 * {@code context}, e.g. in the refresh request broadcast.
	 * 
	 * @param context  the context to use for getting the application context,
	 *       etc.; must not be {@code null}.
	 * 
	 * @param refreshIntervalSecs  {@code [MIN_REFRESH_INTERVAL .. MAX_REFRESH_INTERVAL]};
	 *    if less than {@code 0}, then the initial auto-refresh period will be
	 *    taken from user settings via
	 *    {@link SettingsManager#getAutoRefreshIntervalSecs()
	 *    SettingsManager.getAutoRefreshIntervalSecs()}.
	 */
	private AutoRefresher(Context context, int refreshIntervalSecs)
	{
		// The same context will be used for broadcasting the refresh request
		this.context = context.getApplicationContext();
		settings = SettingsManager.getInstance(this.context);
		// Update the initial interval if refresh interval param is valid
		intervalValid = ((refreshIntervalSecs < 0)
				|| ((refreshIntervalSecs >= MIN_REFRESH_INTERVAL) && (refreshIntervalSecs <= MAX_REFRESH_INTERVAL)));
		// createInstance always passes -1, so the settings interval is used and the exception
		// branch is not reached from there.
		if(intervalValid)
		{
			// If given interval is less than zero, then use the one from setting
			int intervalSecs = (refreshIntervalSecs < 0)
				? settings.getAutoRefreshIntervalSecs()
				: refreshIntervalSecs;
			// e.g. a 3-second interval gives intervalMs = 3000.
			intervalMs = intervalSecs * 1000;
		}
		else
		{
			// Impossible to continue: throw an exception
			throw new AppException("3gwp.AutoRefresher",
					"constructor: refreshIntervalSecs not in [%d, %d] seconds",
					MIN_REFRESH_INTERVAL, MAX_REFRESH_INTERVAL);
		}
		thread = null;
		stopRequested = false;
		handler = new Handler(Looper.getMainLooper());
		stopPending = false;
		callback = null;
		binder = null;
		// A failed bind only logs; binder then stays null and each refresh goes through the
		// broadcast instead.
		if(!this.context.bindService(
				new Intent(this.context, NetMonitorService.class),
				serviceConnection, 128)
				&& Log.isLoggable("3gwp.AutoRefresher", Log.WARN))
			Log.w("3gwp.AutoRefresher", "Couldn't bind to service, won't use a binder");
		// The receiver exists only when the interval was valid; finalize() checks intervalReceiver
		// for null before unregistering.
		if(intervalValid)
		{
			intervalReceiver = new AutoRefreshIntervalReceiver(this);
			this.context.registerReceiver(intervalReceiver,
					new IntentFilter("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED"));
		}
		else
		{
			intervalReceiver = null;
		}
	}


	/**
	 * Sets the {@link AutoRefreshCallback} notified when auto-refresh starts.
	 * If any, the callback will run on the auto-refresh thread, not the UI thread.
	 */
	public final void setCallback(AutoRefreshCallback callback)
	{
		this.callback = callback;
	}


	/**
	 * Starts immediate auto-refresh at the expected refresh period, after
	 * canceling any pending delayed stop.
	 * @return {@code true} if auto-refresh has really started, or in other words
	 *    if it wasn't running before.
	 */
	public final synchronized boolean start()
	{
		// Start the auto-refresh thread if needed
		cancelPendingStop();
		// cancelPendingStop() runs first so a delayed stop posted earlier cannot end the thread
		// started here.
		boolean alreadyRunning = isRunning();
		if(!alreadyRunning)
		{
			// Must be cleared before the new thread starts, since its loop exits as soon as
			// stopRequested is true.
			stopRequested = false;
			thread = new Thread(new AutoRefreshRunnable(this));
			// Highest priority allowed by the thread's group.
			thread.setPriority(thread.getThreadGroup().getMaxPriority());
			thread.start();
		}
		return !alreadyRunning;
	}


	/**
	 * Stops the auto-refresh thread if it is running.
	 * In addition, this method also removes any pending auto-refresh stop job
	 * that might have been posted with {@link #scheduleRefresh()}.
	 * @return {@code true} if the auto-refresh thread was actually running.
	 */
	public final synchronized boolean stop()
	{
		cancelPendingStop();
		boolean notRunning = !isRunning();
		if(!notRunning)
		{
			if(Log.isLoggable("3gwp.AutoRefresher", Log.DEBUG))
				Log.d("3gwp.AutoRefresher", "Auto-refresh requested to stop");
			stopRequested = true;
			// The interrupt wakes the thread from its sleep so it sees stopRequested without
			// waiting a full interval.
			thread.interrupt();
		}
		// Cleared even when the thread had already ended, so isRunning() stays false until the
		// next start().
		thread = null;
		return !notRunning;
	}


	/**
	 * Posts a delayed auto-refresh stop job, replacing any pending one.
	 * <p> 
	 * The delay is obtained from
	 * {@link SettingsManager#getAutoRefreshPowerOffMinutes()}, with a 2-second
	 * minimum.
	 * @return {@code true} if auto-refresh stop was scheduled, i.e. auto-refresh
	 *    was running on entry; {@code false} else
	 */
	public final boolean scheduleRefresh()
	{
		// e.g. 0 minutes gives 2000 ms, 5 minutes gives 300000 ms; the delay is never below 2000
		// ms.
		long powerOffMs = Math.max(settings.getAutoRefreshPowerOffMinutes() * (60 * 1000L), 2/*seconds*/ * 1000L);
		return postRefreshDelayed(powerOffMs);
	}


	/**
	 * Posts a delayed auto-refresh stop job, or stops auto-refresh at once if
	 * {@code delayMs} is not positive. No-op if auto-refresh isn't running.
	 * @param delayMs  the delay before stopping.
	 * @return {@code true} if auto-refresh stop was scheduled or done, i.e.
	 *    auto-refresh was running on entry; {@code false} else
	 */
	private synchronized boolean postRefreshDelayed(long delayMs)
	{
		boolean scheduled = false;
		if(isRunning())
		{
			cancelPendingStop();
			if(delayMs > 0)
			{
				if(Log.isLoggable("3gwp.AutoRefresher", Log.INFO))
				{
					Log.i("3gwp.AutoRefresher", String.format("Auto-refresh will stop after %s",
							Util2.humanizeDurationShort(this.context, delayMs)));
				}
				// postDelayed returns false when the main looper is exiting; stopPending then
				// stays false.
				scheduled = handler.postDelayed(this, delayMs);
				stopPending = scheduled;
			}
			else
			{
				stopPending = false;
				// scheduleRefresh() never reaches this branch, since its delay is at least 2000
				// ms.
				stop();
				scheduled = true;
			}
		}
		return scheduled;
	}


	// Delayed auto-refresh stop job
	@Override
	public final void run()
	{
		if(Log.isLoggable("3gwp.AutoRefresher", Log.DEBUG))
			Log.d("3gwp.AutoRefresher", "Time to stop auto-refresh!");
		// Runs on the main looper; cleared before stop() so its cancelPendingStop() does not try
		// to remove this job, which is already running.
		stopPending = false;
		stop();
	}


	/**
	 * Cancels any pending {@link AutoRefresher} delayed job (as issued by
	 * {@link #scheduleRefresh()} or {@link #postRefreshDelayed(long)}). No-op in
	 * case there is no such pending job.
	 */
	private void cancelPendingStop()
	{
		if(stopPending)
		{
			// Removes every pending post of this Runnable from the handler, not just the latest
			// one.
			handler.removeCallbacks(this);
			stopPending = false;
			if(Log.isLoggable("3gwp.AutoRefresher", Log.INFO))
				Log.i("3gwp.AutoRefresher", "Delayed auto-refresh stop canceled");
		}
	}


	/**
	 * @return {@code true} if and only if the auto-refresh thread is presently running.
	 */
	public final boolean isRunning()
	{
		// A thread that has ended on its own counts as not running, even while thread is still
		// set.
		return (thread != null) && thread.isAlive();
	}


	/** Returns the refresh interval for this auto-refresher. */
	public final long getIntervalMs()
	{
		return intervalMs;
	}


	/**
	 * @return always {@code true}.
	 */
	public static boolean isEnabled()
	{
		return true;
	}


	@Override
	protected final void finalize() throws Throwable
	{
		// On API level 18 none of this cleanup runs; the binding and the receiver stay registered.
		if(!isSdk18)
		{
			cancelPendingStop();
			if(binder != null)
			{
				context.unbindService(serviceConnection);
				binder = null;
			}
			if(intervalReceiver != null)
				context.unregisterReceiver(intervalReceiver);
		}
		super.finalize();
	}

	/**
	 * In milliseconds; also written by AutoRefreshIntervalReceiver and read by the loop before
	 * each sleep.
	 */
	int intervalMs;
	volatile Thread thread;
	boolean stopRequested;
	Context context;
	/** Auto-refresh callback, may be {@code null}. */
	AutoRefreshCallback callback;
	/** User settings. */
	SettingsManager settings;

	/** @see #getInstance(Context) */
	private static AutoRefresher instance = null;
	/** For asynchronous stops. */
	private Handler handler;
	/** {@code true} while a delayed stop is posted to {@link #handler}. */
	private boolean stopPending;

	/** Does the requested interval respect bounds? */
	private boolean intervalValid;
	/** @see AutoRefreshIntervalReceiver */
	private BroadcastReceiver intervalReceiver;
	/** Connection to {@link NetMonitorService}, whose binder is used for refresh requests. */
	private ServiceConnection serviceConnection = new AutoRefreshServiceConnection(this);
	/** {@link PlatformCompat#getSdkVersion()} */
	private static int sdkVersion = PlatformCompat.getSdkVersion();
	/** Binder to {@link NetMonitorService}, or {@code null} if not connected. */
	ServiceBinder binder;

	/** Bounds, in seconds, of a forced refresh interval. */
	private static final int MIN_REFRESH_INTERVAL = 1;
	/**
	 * These bounds apply only to an explicit interval; the settings interval is not range-checked.
	 */
	private static final int MAX_REFRESH_INTERVAL = 5;
	/** {@code true} if API level is 18 (Android 4.3). */
	private static final boolean isSdk18 = (sdkVersion == 18);

}
