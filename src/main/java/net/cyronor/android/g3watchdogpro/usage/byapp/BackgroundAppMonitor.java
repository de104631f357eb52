package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.compat.PlatformCompat;
import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.net.NetInterfaces;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

/**
 * Manage the watched list of apps regarding restriction of their background
 * data.
 * 
 */
public final class BackgroundAppMonitor implements Runnable {

  /*
   * Static fields & methods.
   */

  /** Singleton instance. */
  private static BackgroundAppMonitor instance = null;

  /**
   * Singleton creator.
   */
  static public synchronized BackgroundAppMonitor getInstance(Context ctx, AppUsageManager mgr) {
    // Only the first call builds the instance. The context and manager passed on later calls are
    // ignored.
    if (instance == null) {
      instance = new BackgroundAppMonitor(ctx, mgr);
    }
    return instance;
  }

  /*
   * Instance fields & methods.
   */

  /** Calling context. */
  private final Context context;

  /** The actual data store. */
  final AppUsageManager usageStore;

  /**
   * Map indexed by package name, containing all {@link AppTracker}
   * instances.
   */
  private Map watchedApps;

  /** The package list, as a single comma-separated string. */
  private String packageList;

  /** Customizable settings. */
  private SettingsManager settings;

  /** The Android activity manager API. */
  private ActivityManager activityManager;

  /** The thread watching for restricted apps doing bg data. */
  private volatile Thread watcherThread;

  /** Monitor thread stop requested ? */
  private volatile boolean stopRequested = false;

  /** Milliseconds to sleep between sampling of watched apps. */
  private long pollIntervalMs = 5000;

  /** Keep track if device is (still) connected to mobile data network. */
  private volatile boolean mobileConnected = false;

  /**
   * Private constructor. Do not allow instantiation outside of {@link #getInstance}.
   */
  private BackgroundAppMonitor(Context ctx, AppUsageManager mgr) {
    // This only makes sense on Android 2.2+.
    if (!PlatformCompat.canKillBackgroundProcesses())
      throw new AppException("3gwp.AppRestrBdDataMgr", "Class %s requires Android 2.2+", getClass()
          .getSimpleName());

    // On platforms before 2.2 the exception above is thrown before any field is set, so no
    // instance is ever stored.
    this.context = ctx;
    this.usageStore = mgr;
    settings = SettingsManager.getInstance(ctx);
    activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    watcherThread = null;
    pollIntervalMs = 5000;
    // This is read now so the first enforceLimits() pass compares against the real state. run()
    // reads it again when the thread starts.
    mobileConnected = NetInterfaces.isConnectedToInternetViaMobile(ctx);

    this.reloadPackages();
  }

  /**
   * Add the list of given {@link AppUsage}s to list of background data
   * restricted apps.
   * 
   * @param apps the list of {@code packageName} to add.
   * @return the number of newly watched apps
   */
  public synchronized int addApps(List apps) {
    // Only packages not already in the map are counted. Packages unknown to the usage store are
    // skipped silently.
    int newCount = 0;

    for (Object obj : apps) {
      String packageName = (String) obj;
      AppUsage app = usageStore.findAppByPackage(packageName);

      if (app != null) {

        // count only apps not already watched
        if (!watchedApps.containsKey(packageName)) {
          newCount++;
        }

        // (re-)add app tracker
        AppTracker appTracker = new AppTracker(this, app.uid, packageName, app.getPrimaryLabel());
        // Re-adding a watched package replaces its tracker. That resets lastKillTime and killCount
        // to 0 and takes a fresh rx/tx baseline.
        watchedApps.put(packageName, appTracker);
      }
    }

    // if changes, precalc package names, write to settings, start thread
    if (newCount > 0) {
      // When only already-watched apps were passed, nothing is saved and the watcher is not
      // restarted, even though their trackers were replaced.
      this.packageList = AppUtils.join(watchedApps.keySet());
      saveWatchedList();
      startWatcher();
    }

    return newCount;
  }

  /**
   * Add the given package to list of background data restricted
   * apps. This method is simpler and more convenient than the other
   * overload.
   * 
   * @param appPackage the package name to add.
   * @return {@code true} if app actually added, {@code false} if app was
   *         already watched or couldn't be added for other reason.
   */
  public synchronized boolean addApp(String appPackage) {
    List apps = new ArrayList();
    apps.add(appPackage);
    // This is true only when exactly one package became newly watched. It is false for a repeat or
    // for an unknown package.
    return (addApps(apps) == 1);
  }

  /**
   * Clear all watched apps from the list. Also, remove them from the
   * corresponding preference option.
   */
  public synchronized void clearApps() {
    watchedApps.clear();
    this.packageList = "";
    saveWatchedList();
    // The saved list is emptied before the thread is asked to stop.
    stopWatcher();
  }

  /**
   * Remove the given list of package names from the list of restricted
   * apps.
   * 
   * @param apps the list of package names to remove.
   * @return the number of removed packages.
   */
  private synchronized int removeApps(List apps) {
    int removed = 0;
    for (Object obj : apps) {
      String packageName = (String) obj;
      removed += (watchedApps.remove(packageName) == null) ? 0 : 1;
    }
    if (removed > 0) {
      this.packageList = AppUtils.join(watchedApps.keySet());
      saveWatchedList();
    }
    // The watcher stops whenever the map is empty, even if nothing was removed by this call.
    if (watchedApps.isEmpty()) {
      stopWatcher();
    }
    return removed;
  }

  /**
   * Removes a single package name from the list of restricted apps.
   * 
   * @param packageName the package name to remove.
   * @return {@code true} if the package was actually found and removed,
   *         {@code false} otherwise.
   */
  public synchronized boolean removeApp(String packageName) {
    List apps = new ArrayList();
    apps.add(packageName);
    return removeApps(apps) == 1;
  }

  /**
   * Tells whether the given package is watched for restricted background
   * data usage. Watched means ON LIST.
   * 
   * @param packageName the package name tested for watching.
   * @return {@code true} if the given package name is being watched.
   */
  public synchronized boolean isPackageWatched(String packageName) {
    return watchedApps.containsKey(packageName);
  }

  /**
   * Tells whether the given app is watched for restricted background data
   * usage. Same API contract as {@link #isPackageWatched}.
   * 
   * @param app the {@link AppUsage} tested for watching.
   * @return {@code true} if watched, {@code false} otherwise.
   */
  public boolean isAppWatched(AppUsage app) {
    return isPackageWatched(app.packageName);
  }

  /**
   * Re-compute data usage for all monitored apps. If background
   * transmitted or received data is non-zero and currently connected to
   * mobile data network, then kill all background processes for that app.
   */
  synchronized private void enforceLimits() {
    // The connection state is updated below even when nothing is watched, so justConnected stays
    // accurate.
    boolean toapply = !watchedApps.isEmpty();

    boolean currentMobileConnected = NetInterfaces.isConnectedToInternetViaMobile(context);
    // This is true only on the first pass after a switch from not connected to connected.
    boolean justConnected = currentMobileConnected && !mobileConnected;
    if (Log.isLoggable("3gwp.AppRestrBdDataMgr", Log.DEBUG) && justConnected) {
      Log.d("3gwp.AppRestrBdDataMgr", "Connection to mobile detected, re-init app rx/txLast");
    }
    mobileConnected = currentMobileConnected;
    if (!toapply || !currentMobileConnected) {
      // Restrictions not enforced while NOT in mobile data.
      return;
    }

    // We're connected, so now check for restricted app in background.

    Map runProcsIndex = null;  // map process names to running processes
    long rxForApp, txForApp;

    for (AppTracker watched : (Collection<AppTracker>) watchedApps.values()) {

      // count monitoring cycles since previous kill
      if (watched.lastKillTime != 0) {
        // This runs before the justConnected skip, so cycles are counted even on a refresh-only
        // pass.
        watched.killCount++;
      }

      // if that's the first call to enforce apps limit since we're connected to
      // mobile data, initialize lastRx and lastTx values from DB. Don't even check needs for restriction.
      if (justConnected) {
        // This takes a fresh baseline so traffic counted while off mobile data is not treated as
        // background mobile use. No kill is tried on this pass.
        watched.refresh();
        continue;
      }

      // how much traffic since last check ?
      long[] rxAndTx = usageStore.getStatsForUid(watched.uid);
      if (rxAndTx == null) {
        continue;
      }
      long rxNow = rxAndTx[0];
      long txNow = rxAndTx[1];

      // A -1 reading is skipped and the previous baseline is kept.
      if (rxNow == -1 || txNow == -1) {
        continue;
      }
      // A counter that went down is taken as restarted, so the whole reading counts as used. For
      // example, lastRx 500 and rxNow 200 give 200. After a refresh that found no stats, lastRx is
      // -1, so rxNow 100 gives 101.
      rxForApp = (rxNow >= watched.lastRx) ? rxNow - watched.lastRx : rxNow;
      watched.lastRx = rxNow;
      txForApp = (txNow >= watched.lastTx) ? txNow - watched.lastTx : txNow;
      watched.lastTx = txNow;

      // Kill background processes when the app used data since the previous check.
      if (rxForApp + txForApp > 0) {

        // create index of running processes, first time only
        // (call is costly...)
        if (runProcsIndex == null) {
          // This is built at most once per pass, and only when some app actually used data.
          List<ActivityManager.RunningAppProcessInfo> runningProcs = activityManager.getRunningAppProcesses();
          runProcsIndex = new HashMap();
          for (ActivityManager.RunningAppProcessInfo procInfo : runningProcs) {
            // The map is keyed by process name. The lookup below uses the package name, so it
            // matches only a process named exactly after the package.
            runProcsIndex.put(procInfo.processName, procInfo);
          }
        }

        // app must have a running process
        ActivityManager.RunningAppProcessInfo foundApp =
            (ActivityManager.RunningAppProcessInfo) runProcsIndex.get(watched.packageName);
        if (foundApp == null) {
          if (Log.isLoggable("3gwp.AppRestrBdDataMgr", Log.WARN)) {
            Log.w("3gwp.AppRestrBdDataMgr", String.format(
                "Can't kill %s background procs: app not in running processes", watched.label));
          }
          continue;
        }

        // only act on background apps
        if (foundApp.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
          // Importance values grow as priority drops. Anything more important than
          // IMPORTANCE_SERVICE, such as foreground or visible, is left alone.
          continue;
        }

        // app used data again since a previous kill: tell user it seems unkillable
        long currentTime = System.currentTimeMillis();
        // killCount is set to 0 at a kill and incremented once per pass. Data seen on the first
        // pass after a kill (count 1) triggers a new kill without notice. From the second pass on,
        // the user is notified.
        if (watched.killCount > 1) {
          // notify, and skip if the previous kill is too recent
          notifyRestriction(watched, KillStatus.UNKILLABLE);
          long sinceLastKill = currentTime - watched.lastKillTime;
          // With the default 5000 ms poll, this allows at most one repeated kill about every 12
          // passes (60000 ms).
          if (sinceLastKill < 60000) {
            if (Log.isLoggable("3gwp.AppRestrBdDataMgr", Log.DEBUG)) {
              Log.d("3gwp.AppRestrBdDataMgr", String.format(
                  "Didn't kill %s because less than %.2f sec elapsed since previous kill", watched.label,
                  sinceLastKill / 1000.0));
            }
            continue;
          }
        }

        // Kill all background processes of monitored application.
        try {
          // A failure only affects this app. The loop goes on with the next tracker.
          PlatformCompat.killBackgroundProcesses(activityManager, watched.packageName);
        } catch (Exception x) {
          if (Log.isLoggable("3gwp.AppRestrBdDataMgr", Log.WARN)) {
            Log.w("3gwp.AppRestrBdDataMgr", String.format("Failed to kill background processes of app %s: %s",
                watched.packageName, x));
          }
          // tell user they can't use background restriction
          notifyRestriction(watched, KillStatus.KILL_ERROR);
          continue;  // next watched app
        }

        // kill background process done: remember when
        watched.lastKillTime = currentTime;
        // This restarts the cycle count that the UNKILLABLE check relies on.
        watched.killCount = 0;
        String successMsg =
            String.format("Application \"%s\" background process(es) terminated (was using mobile data).",
                watched.label);
        if (Log.isLoggable("3gwp.AppRestrBdDataMgr", Log.INFO)) {
          Log.i("3gwp.AppRestrBdDataMgr", successMsg);
        }
      }
    } // for watched apps
  }

  /**
   * Notify user that background data cannot be merely restricted by killing
   * background processes.
   * 
   * @param watched the tracked application that can't be restricted.
   * @param status the notification status (and reason) for printing in
   *          notification.
   */
  private void notifyRestriction(AppTracker watched, KillStatus status) {

    // does user already not want to see this warning ?
    if (settings.isDisableUnkillableAppNotifs()) {
      // If the user turned these warnings off, both UNKILLABLE and KILL_ERROR are silent.
      return;
    }

    // prepare notification text and display
    String notifTitle = context.getString(R.string.ubaRestrictFailed);
    // The status name is lowercased and underscores become spaces. For example, KILL_ERROR shows
    // as "kill error".
    String notifText =
        String.format("%s: %s [%s]", context.getString(R.string.app), watched.label, status.toString().toLowerCase()
            .replace('_', ' '));

    // Choose the dialog activity matching the platform (Holo from API 11).
    Class dialogActivityClass =
        (PlatformCompat.getSdkVersion() < 11) ? DisableRestrictNotifDlgActivityPreHolo.class
            : DisableRestrictNotifDlgActivityHolo.class;
    Intent dialogIntent = new Intent(context, dialogActivityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The same id is used for every app and every status.
    int notifId = 3001;
    PendingIntent contentIntent =
        PendingIntent.getActivity(context, 0, dialogIntent, 0);
    int resIcon = R.drawable.app_icon_red;
    AppUtils.showNotification(context, notifId, resIcon, notifTitle, notifTitle, notifText, contentIntent);
  }

  /**
   * Implementation of thread procedure. Note: not synchronized (that would
   * be bad).
   */
  @Override
  public final void run() {
    // This method does not hold the monitor lock. Only enforceLimits() takes it, so add/remove
    // calls are not blocked while the thread sleeps.
    if (Log.isLoggable("3gwp.AppRestrBdDataMgr", Log.INFO)) {
      Log.i("3gwp.AppRestrBdDataMgr", String.format("App watcher thread started, pid=%d, tid=%d",
          android.os.Process.myPid(), android.os.Process.myTid()));
    }

    // init mobile connection flag
    mobileConnected = NetInterfaces.isConnectedToInternetViaMobile(context);
    // The baselines are refreshed here so the first enforceLimits() pass does not count traffic
    // from before the thread started.
    if (mobileConnected) {
      synchronized (this) {
        for (AppTracker watched : (Collection<AppTracker>) watchedApps.values()) {
          watched.refresh();
        }
      }
    }

    while (!stopRequested && Thread.currentThread() == watcherThread) {
      // main watcher job
      enforceLimits();

      // now sleep
      try {
        if (Log.isLoggable("3gwp.AppRestrBdDataMgr", Log.VERBOSE)) {
          Log.v("3gwp.AppRestrBdDataMgr", String.format("will SLEEP %d ms", pollIntervalMs));
        }
        // The thread wakes at most every pollIntervalMs, so a kill can happen up to that long
        // after data use begins.
        Thread.sleep(pollIntervalMs);
      } catch (InterruptedException x) {
        if (Log.isLoggable("3gwp.AppRestrBdDataMgr", Log.DEBUG)) {
          Log.d("3gwp.AppRestrBdDataMgr", "Monitor thread sleep interrupted");
        }
        // Only stop monitor thread if requested to.
        if (stopRequested) {
          // An interrupt without a stop request just starts the next pass early.
          break;
        }
      }
    } // while !stopRequested

    if (Log.isLoggable("3gwp.AppRestrBdDataMgr", Log.INFO)) {
      Log.i("3gwp.AppRestrBdDataMgr", "App watcher thread stopped.");
    }
  }

  /**
   * Start the monitoring thread.
   * 
   * @return {@code true} if the thread was summoned to start, {@code false}
   *         if it was already running.
   */
  synchronized private boolean startWatcher() {
    // is watcher already running ?
    boolean alreadyAlive = (watcherThread != null && watcherThread.isAlive() && !stopRequested);

    // if not, start it in background
    if (!alreadyAlive) {
      watcherThread = new Thread(this);
      watcherThread.setName("3GWP App watcher thread");
      // This is cleared before start() so a new thread does not see a stop request left over from
      // an earlier stop.
      stopRequested = false;
      watcherThread.start();
    }
    return !alreadyAlive;
  }

  /**
   * Stop watcher thread.
   * 
   * @return {@code true} if the thread was running and has stopped,
   *         {@code false} otherwise.
   */
  synchronized private boolean stopWatcher() {
    // if watcher thread currently runs, stop it
    boolean running = (watcherThread != null && watcherThread.isAlive());
    if (running) {
      if (Log.isLoggable("3gwp.AppRestrBdDataMgr", Log.DEBUG)) {
        Log.d("3gwp.AppRestrBdDataMgr", "Request app watcher thread to STOP...");
      }
      // The flag is volatile, so the watcher loop sees it without taking the lock.
      stopRequested = true;
      watcherThread.interrupt();  // stop thread sleep

      // join timeout is 0: don't wait for the watcher thread
      int msToParse = 0;
      if (msToParse > 0) {
        try {
          watcherThread.join(msToParse);
        } catch (InterruptedException x) {
        }
      }
      // Now verify watcher thread was indeed shutdown.
      if (watcherThread.isAlive()) {
        Log.w("3gwp.AppRestrBdDataMgr", String.format(
            "stopWatchingApps: app watcher thread still alive after %d ms", msToParse));
        // In this case watcherThread is kept and not nulled, so a later startWatcher() sees a live
        // thread and starts nothing.
        return false;
      }
    }
    // This is reached when the thread was not running or had already ended. The method returns
    // whether it was running.
    watcherThread = null;
    return running;
  }

  /**
   * Reset from data in preferences the list of restricted packages and
   * update the data relative to those packages.
   */
  protected synchronized void reloadPackages() {
    // packageList keeps the stored string as it is, including names the usage store doesn't know.
    // It is rebuilt from the map keys only on the next add or remove.
    this.packageList = settings.getAppsRestrictedToWifi();
    this.watchedApps = new HashMap();

    // index trackers by package name.
    String[] packages = packageList.split(",");
    if (packages.length > 0) {
      for (String item : packages) {
        // trim whitespace around package name
        String packageName = item.trim();
        AppUsage app = usageStore.findAppByPackage(packageName);
        if (app != null) {
          AppTracker appTracker = new AppTracker(this, app.uid, app.packageName, app.getPrimaryLabel());
          watchedApps.put(packageName, appTracker);
        }
      }
      startWatcher();
    }
  }

  private void saveWatchedList() {
    // This only writes the precomputed string. Callers must update packageList first.
    settings.setAppsRestrictedToWifi(packageList);
  }

}
