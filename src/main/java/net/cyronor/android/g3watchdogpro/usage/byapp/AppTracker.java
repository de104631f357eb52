package net.cyronor.android.g3watchdogpro.usage.byapp;

/**
 * The fields needed while regularly checking apps data usage. An instance of
 * this is created for each monitored application.
 */
public final class AppTracker {
  
  /** "Parent" class, gives access to the usage store. */
  final BackgroundAppMonitor owner;

  // Static data

  /** Application UID. */
  public int uid;
  /** Package name. */
  public String packageName;
  /** Application label. */
  public String label;

  // Dynamic data

  /** Milliseconds when last background processes kill for app was done. */
  public long lastKillTime;
  /**
   * Number of monitoring cycles since the last background processes kill.
   */
  public int killCount;
  /** Last mobile data transmitted bytes. */
  public long lastTx;
  /** Last mobile data received bytes. */
  public long lastRx;

  /**
   * Public constructor, called from {@link BackgroundAppMonitor}.
   */
  public AppTracker(BackgroundAppMonitor mgr, int uid, String packageName, String label) {
    this.owner = mgr;
    this.uid = uid;
    this.packageName = packageName;
    this.label = label;
    this.lastKillTime = 0;
    this.killCount = 0;
    // The baseline starts at the app's current totals, so only later traffic counts as use.
    this.refresh();
  }

  /**
   * Reload last rx/tx counters of the app from the usage store.
   */
  public final void refresh() {
    long[] rxAndTx = owner.usageStore.getStatsForUid(this.uid);
    if (rxAndTx != null) {
      lastRx = rxAndTx[0];
      lastTx = rxAndTx[1];
    }
    else {
      // A -1 here means no stats. enforceLimits() then treats any non-negative reading as new
      // data.
      lastRx = lastTx = -1;
    }
  }

}
