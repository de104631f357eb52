package com.daltario.datausage.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.service.NetMonitorService;
import com.daltario.datausage.settings.SettingsMgr;

/**
 * Single instance that periodically asks NetMonitorService to refresh,
 * from a background thread, until auto-refresh is stopped.
 * 
 * startAutoRefresh() starts sending refresh requests to NetMonitorService;
 * stopAutoRefresh...() stops them, either at once or after a delay.
 */
public class AutoRefresher implements Runnable {	
	/**
	 * Log tag shared by every message of this class.
	 */
	private static final String TAG = "3gw" + ".AutoRefresher";
	
	/**
	 * If true: refresh through the service binder when bound;
	 * otherwise, broadcast ACTION_REFRESH_NOW.
	 */
	private static final boolean USE_BINDER = true;
	
	public static final int AUTO_REFRESH_INTERVAL_SECS_MIN = 1;
	public static final int AUTO_REFRESH_INTERVAL_SECS_MAX = 5;
		
	public static final int AUTO_REFRESH_POWER_OFF_MINUTES_MAX = 5;
	/**
	 * Lower bound of the delay before a delayed stop.
	 */
	public static final int AUTO_REFRESH_POWER_OFF_MS_MIN = 2*1000;
	
	/**
	 * finalize() does no cleanup on API 18.
	 */
	private static int apiLevel = Build.VERSION.SDK_INT;
	private static final boolean DONT_FINALIZE = apiLevel == 18;
	
	/**
	 * Created once by createOrGetInstance() and never cleared, so the first caller's context and
	 * interval stay in force.
	 */
	private static AutoRefresher singleton = null;
	
	private Context context;
	
	private boolean useSettings;
	private SettingsMgr settingsMgr;
	private BroadcastReceiver receiver;
	
	private int refreshIntervalMs;
	private volatile Thread autoRefreshThread;
	private boolean stopAutoRefreshThreadRequested;
	
	private NetMonitorService.ServiceBinder serviceBinder;
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
	    	AutoRefresher.this.serviceBinder = (NetMonitorService.ServiceBinder) serviceBinder;
	    }

	    public void onServiceDisconnected(ComponentName className) {
	    	AutoRefresher.this.serviceBinder = null;
	    }
	};

	private Handler handler;
	private boolean isStopRequestPending;
	
	private AutoRefreshListener autoRefreshListener;
		
	/**
	 * Will look for an AutoRefresher singleton.
	 * 
	 * @param refreshIntervalSecs You can give a value for testing purposes, but
	 *                            the normal way is to give <=0 for the argument,
	 *                            so that the interval can be changed with 
	 *                            the settings.
	 *                            
	 */
	public static synchronized AutoRefresher createOrGetInstance(Context context, int refreshIntervalSecs) {
		// Only the first call's arguments take effect; later calls ignore refreshIntervalSecs.
		if(singleton == null) {
			singleton = new AutoRefresher(context, refreshIntervalSecs);
		}
				
		return singleton;
	}
	public static AutoRefresher createOrGetInstance(Context context) {
		return createOrGetInstance(context, -1);
	}
	
	/**
	 * Throws unless createOrGetInstance() has already run.
	 */
	public static synchronized AutoRefresher getInstance() {
		if(singleton == null) {
			throw new G3WatchdogException(TAG, "Can't get AutoRefresher singleton: not created yet.");
		}
		
		return singleton;
	}
	
	
	private AutoRefresher(Context context, int refreshIntervalSecs) {
		// Keeps the application context, since the singleton, its receiver and its binding outlive
		// any single caller.
		this.context = context.getApplicationContext();
		settingsMgr = SettingsMgr.getInstance(this.context);
		
		// A non-positive argument means "follow the settings". Only then is the settings receiver
		// registered and the interval re-read when it changes.
		this.useSettings =  refreshIntervalSecs <= 0;
		if(useSettings) {
			refreshIntervalSecs = settingsMgr.getAutoRefreshIntervalSecs();
				
		} else if(refreshIntervalSecs <= 0 ||
				  refreshIntervalSecs > AUTO_REFRESH_INTERVAL_SECS_MAX) {
			// Only reached for an explicit value above AUTO_REFRESH_INTERVAL_SECS_MAX, because
			// values of 0 or less took the settings branch.
			throw new G3WatchdogException(TAG, "constructor: refreshIntervalSecs not in [%d, %d] seconds", 
							AutoRefresher.AUTO_REFRESH_INTERVAL_SECS_MIN,
							AutoRefresher.AUTO_REFRESH_INTERVAL_SECS_MAX);
		}
		// For example, 5 seconds gives 5000 ms. The settings value is not range-checked here.
		refreshIntervalMs = refreshIntervalSecs * 1000;
		
		autoRefreshThread = null;
		stopAutoRefreshThreadRequested = false;
		
		// Delayed stops are posted to the main looper, so run() executes on the main thread
		// whichever thread scheduled it.
		handler = new Handler(Looper.getMainLooper());
		isStopRequestPending = false;
		
		autoRefreshListener = null;
		
		serviceBinder = null;
		// Binding completes asynchronously. serviceBinder stays null until onServiceConnected, and
		// refreshes go out as broadcasts until then.
		if(useServiceBinderToRefreshIfPossible()) {
		    boolean successful = this
				.context.bindService(new Intent(this.context, NetMonitorService.class), 
						mConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
		    if(!successful && Log.isLoggable(TAG, Log.WARN)) {
		    	Log.w(TAG, "Couldn't bind to service, won't use a binder");
		    }
		} 
		
		receiver = null;
		if(useSettings) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int newrefreshIntervalMs 
							= settingsMgr.getAutoRefreshIntervalSecs() * 1000;
					
					if(newrefreshIntervalMs != refreshIntervalMs) {
						if(Log.isLoggable(TAG, Log.INFO)) {
							Log.i(TAG, String.format("Changed auto-refresh interval to %s",
							Util.humanizeDurationMsShort(context, newrefreshIntervalMs)));
						}
						
						refreshIntervalMs = newrefreshIntervalMs;
						
						// Wakes the refresh thread from its current sleep. It refreshes at once
						// and then sleeps with the new interval, instead of finishing the old one.
						if(autoRefreshThread != null) {
							autoRefreshThread.interrupt();
						}
					}				
				}				
			};
			this.context.registerReceiver(receiver, 
					new IntentFilter("com.daltario.datausage.ACTION_SETTINGS_CHANGED"));
		}
	}
	
	public void setAutoRefreshListener(AutoRefreshListener autoRefreshListener) {
		this.autoRefreshListener = autoRefreshListener;
	}
	
	/**
	 * @return true if starts, false if already started
	 */
	synchronized public boolean startAutoRefresh() {
		 // A start drops any scheduled delayed stop, so an earlier stopAutoRefreshAfterSomeTime()
		 // cannot end this session.
		 cancelPendingStopRequest();
		
		boolean wasAutoRefreshing = isAutoRefreshing();
		
		if(!wasAutoRefreshing) {
			// Must be reset before the new thread starts, or a flag left by the last stop would
			// end its loop immediately.
			stopAutoRefreshThreadRequested = false;

			autoRefreshThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if(Log.isLoggable(TAG, Log.INFO)) {
						Log.i(TAG, String.format("Auto-refresh started (every %s)",
								Util.humanizeDurationMsShort(context, refreshIntervalMs)));
					}
					// Listener callbacks run on the refresh thread, not the main thread.
					if(autoRefreshListener != null) {
						autoRefreshListener.onAutoRefreshStarted();
					}					
						
					while(stopAutoRefreshThreadRequested == false
							&& autoRefreshThread == Thread.currentThread()) {
						requestServiceToRefresh();
						
						// sleep (this is why we start a full thread)
						try {
							// refreshIntervalMs is read on every pass, so a changed interval
							// applies from the next sleep.
							Thread.sleep(refreshIntervalMs);
						} catch(InterruptedException e) { 
							// interrupted on stop or on interval change: loop condition decides
						}
					}
					
					if(Log.isLoggable(TAG, Log.INFO)) {
						Log.i(TAG, "Auto-refresh stopped");
					}
					if(autoRefreshListener != null) {
						autoRefreshListener.onAutoRefreshStopped();
					}	
				}			
			});
			autoRefreshThread.setPriority(autoRefreshThread.getThreadGroup().getMaxPriority());
			autoRefreshThread.start();
		}
		
		return !wasAutoRefreshing;
	}
	
	/**
	 * @return true if stops, false if already stopped
	 */
	synchronized public boolean stopAutoRefresh() {
		cancelPendingStopRequest();
		
		boolean wasStopped = !isAutoRefreshing();
		
		if(!wasStopped) {
			if(Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Auto-refresh requested to stop");
			}
			stopAutoRefreshThreadRequested = true;
			autoRefreshThread.interrupt();
		}

		// Cleared even when the thread had already died, so isAutoRefreshing() returns false from
		// here on. The old thread may still be finishing and reporting onAutoRefreshStopped().
		autoRefreshThread = null;
		
		return !wasStopped;
	}
	
	/*
	 * stop auto-refresh after the configured power-off delay
	 */
	 public boolean stopAutoRefreshAfterSomeTime() {
		 // The configured minutes are floored at AUTO_REFRESH_POWER_OFF_MS_MIN. For example, 0
		 // minutes gives 2000 ms and 3 minutes gives 180000 ms, so this overload never stops at
		 // once.
		 return stopAutoRefreshAfterSomeTime(
		 		Math.max(settingsMgr.getAutoRefreshPowerOffMinutes() * 60000L, (long) AutoRefresher.AUTO_REFRESH_POWER_OFF_MS_MIN));
	 }
	/**
	 * @return true if the stop was scheduled or done, false if not
	 *         auto-refreshing or the stop could not be scheduled
	 */
	synchronized public boolean stopAutoRefreshAfterSomeTime(long powerOffThresholdMs) {

		boolean wasStopped = !isAutoRefreshing();
		boolean result = false;

		if(!wasStopped) {
			// At most one delayed stop is pending, because a new schedule replaces the previous
			// one.
			cancelPendingStopRequest(); // cancel any previous request to stop auto refresh
			
			if(powerOffThresholdMs > 0) {
				if(Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, String.format("Auto-refresh will stop after %s", Util.humanizeDurationMsShort(context, powerOffThresholdMs)));
				}
				// postDelayed returns false if the main looper is quitting. In that case nothing
				// is pending and the method returns false.
				isStopRequestPending = handler.postDelayed(this, powerOffThresholdMs);
				result = isStopRequestPending;
			} else {
				// A zero or negative threshold stops immediately instead of scheduling.
				isStopRequestPending = false;
				stopAutoRefresh();
				result = true;
			}
		}

		return result;
	}
	
	@Override
	public void run() {
		// received request to stop!
		if(Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Time to stop auto-refresh!");
		}
		// Cleared first so that the cancelPendingStopRequest() inside stopAutoRefresh() does
		// nothing for this already-running callback.
		isStopRequestPending = false;
		stopAutoRefresh();
	}

	/**
	 * Cancels one pending request to stop auto-refresh 
	 *  after a fixed time elapses.
	 */
	public void cancelPendingStopRequest() {
		
		if(isStopRequestPending) {
			// cancel pending stop request, if any
			handler.removeCallbacks(this);
			isStopRequestPending = false;

			if(Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "Delayed auto-refresh stop canceled");
			}			
		}
	}
	
	/**
	 *  
	 * @return true if the internal thread that pokes 
	 *         NetMonitorService is running
	 */
	public boolean isAutoRefreshing() {
		return autoRefreshThread != null && autoRefreshThread.isAlive();
	}
	
	public long getRefreshIntervalMs() {
		return refreshIntervalMs;
	}
	
	public static boolean useServiceBinderToRefreshIfPossible() {
		return USE_BINDER;
	}
	
	private void requestServiceToRefresh() {
    	// Null before the connection completes and after a disconnect. Both cases fall back to the
    	// broadcast.
    	if(serviceBinder != null) {
    		if(Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Use BINDER to refresh");
			}
    		serviceBinder.refresh(true);
    		
    	} else {
    		if(Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Use BROADCAST ACTION_REFRESH_NOW to refresh");
			}
    		// fall back to a broadcast when no binder is bound
    		Intent intent = new Intent("com.daltario.datausage.ACTION_REFRESH_NOW");
			intent.putExtra("isAutoRefreshing", true);			
			context.sendBroadcast(intent);
    	}
    }
	
	private void unBindServiceIfBound() {
		// stop service binder
	    if(serviceBinder != null) {
	    	context.unbindService(mConnection);
	    	// Cleared so that a second call does not unbind again.
	    	serviceBinder = null;
	    }
	}
	
	@Override
    protected void finalize() throws Throwable {
        // On API 18 all cleanup is skipped, but super.finalize() still runs.
        if(!DONT_FINALIZE) {
	        cancelPendingStopRequest();
    	    unBindServiceIfBound();
    	    
    	    if(receiver != null) {
    	    	context.unregisterReceiver(receiver);
    	    }
        }
    
        super.finalize();
    }
	
	public interface AutoRefreshListener {
		void onAutoRefreshStarted();
		void onAutoRefreshStopped();
	}
}
