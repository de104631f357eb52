package net.cyronor.android.g3watchdogpro.usage.byapp;

/**
 * Rx/tx byte counters for one network type.
 */
public final class UsageTally {
  
  // Previous counter values.
  public long txPrevious;
  public long rxPrevious;
  
  // Current counter values.
  public long txCurrent;
  public long rxCurrent;
  
  /** Milliseconds when counters were last reset. */
  public long lastUpdated;
  
  /** UsageTally Constructor which initializes the data. */
  public UsageTally() {
    this.resetAll();
  }
  
  public final long getRxTotal() {
    // The total is current plus previous. For example, 300 and 700 give 1000.
    return this.rxCurrent + this.rxPrevious;
  }
  
  public final long getTxTotal() {
    return this.txCurrent + this.txPrevious;
  }
  
  public final void resetRx() {
    // The tx counters and lastUpdated are left unchanged.
    this.rxCurrent = this.rxPrevious = 0L;
  }
  
  public final void resetAll() {
    this.rxCurrent = this.rxPrevious = this.txCurrent = this.txPrevious = 0L;
    // lastUpdated changes only here, including at construction.
    this.lastUpdated = System.currentTimeMillis();
  }

}
