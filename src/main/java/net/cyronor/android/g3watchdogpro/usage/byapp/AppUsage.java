package net.cyronor.android.g3watchdogpro.usage.byapp;

import java.io.Serializable;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

/**
 * Represents data usage for an application. Gathers in one place all the
 * fields memorized by an application (quota, usage, etc.).
 */
public class AppUsage extends Usage implements Serializable, Cloneable {

  /** Application UID. */
  public int uid;

  /** Package name. */
  public String packageName;

  /** Application labels (array with 1 or more elements). */
  public String labels[];

  /** String representation of application label(s). */
  public String labelText;

  /**
   * Boolean marker indicating if application has been uninstalled.
   */
  public boolean uninstalled;

  /** Wifi usage counters for each period. */
  public WifiUsage quota;

  /** Tx of all time. */
  public long txAllTime;

  /** Rx of all time. */
  public long rxAllTime;

  /** Tx of all time (Wifi). */
  public long wifiTxAllTime;

  /** Rx of all time (Wifi). */
  public long wifiRxAllTime;

  /** Tx of all time (Roaming). */
  public long roamingTxAllTime;

  /** Rx of all time (Roaming). */
  public long roamingRxAllTime;
  
  /** The tally for bytes on local mobile network. */
  public UsageTally localUsage;

  /** The tally for bytes in roaming. */
  public UsageTally roamingUsage;

  /** The tally for bytes whilst on WiFi. */
  public UsageTally wifiUsage;

  /** Previous transmitted bytes counter. */
  public long txLast;

  /** Previous received bytes counter. */
  public long rxLast;
  /** Last mobile and WiMAX counters of the day, stored with the usage (usagePerApp columns rxLastNsDay..txLastNsDayWimax). */
  public long rxLastNsDay, txLastNsDay, rxLastNsDayWimax, txLastNsDayWimax;

  /** True if usage for this application was modified (dirty bit). */
  public boolean dirty;

  /*
   * Methods
   */

  /**
   * Custom clone implementation. We don't need to clone strings, because
   * there are no 'in place' modifications allowed by Java on strings,
   * instead, when one is modified, a new string is created and field value
   * is updated to refer to the modified value.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    AppUsage copy = (AppUsage) super.copy();
    return copy;
  }

  /**
   * Private constructor. To create an instance with meaningful data, use the
   * other public constructor.
   */
  private AppUsage(long i, int u, String p, String[] l) {
    super(i);
    // Every instance must have at least one label. getPrimaryLabel() reads index 0.
    assert (l != null && l.length > 0);
    this.uid = u;
    this.packageName = p;
    this.labels = l;
    this.labelText = AppUtils.join(java.util.Arrays.asList(l));
    this.uninstalled = false;

    this.quota = new WifiUsage(i);
    this.txAllTime = 0;
    this.rxAllTime = 0;
    this.wifiTxAllTime = 0;
    this.wifiRxAllTime = 0;
    this.roamingTxAllTime = 0;
    this.roamingRxAllTime = 0;
    
    this.localUsage = new UsageTally();
    this.roamingUsage = new UsageTally();
    this.wifiUsage = new UsageTally();
    
    // A -1 here means there is no previous reading yet.
    this.txLast = -1;
    this.rxLast = -1;
    this.dirty = false;
  }

  /**
   * Simpler alternative constructor. Takes a comma-separated list of
   * application labels.
   * 
   * @param labelChunk comma-separated list of application labels
   */
  public AppUsage(long i, int u, String p, String labelChunk) {
    this(i, u, p, splitLabels(labelChunk));
  }

  /** Split the given string into a String[] of labels. */
  private static String[] splitLabels(String label) {
    // For example, "Maps, Navigation" gives ["Maps", "Navigation"]. A string with no comma gives
    // one element. Trailing empty pieces are dropped by split.
    String[] labels = label.split(",");
    for (int i = 0; i < labels.length; i++) {
      labels[i] = labels[i].trim();
    }
    return labels;
  }

  /**
   * Set this {@link AppUsage} labels to the given value.
   * 
   * @param labels a (possibly 1-element) comma-separated list of labels.
   */
  public final void setLabels(String labels) {
    // labelText keeps the string as given, untrimmed. Only the array entries are trimmed.
    this.labelText = labels;
    this.labels = splitLabels(labels);
  }

  /** Returns the first application label. */
  public final String getPrimaryLabel() {
    return labels[0];
  }

  /**
   * Returns overall byte traffic counter for the given plan.
   * 
   * @param plan
   * @return the overall byte traffic counter for the given plan.
   */
  public final long getTotal(Period plan, NetworkType type) {
    long[] rxtx = getBytes(plan, type);
    // For example, rx 1000 and tx 250 give 1250.
    return rxtx[0] + rxtx[1];
  }

  /**
   * Returns received and transmitted bytes counter for the given plan.
   * 
   * @param plan
   * @param type the network type for data usage
   * @return received and transmitted bytes counter for the given plan. First element of
   *         array: Rx, second element: Tx.
   */
  public final long[] getBytes(Period plan, NetworkType type) {
    long rx, tx;
    switch (plan) {
      case PLAN:
        switch (type) {
          case LOCAL:
            rx = this.rxPlan;
            tx = this.txPlan;
            break;
          case ROAMING:
            rx = this.rxRoamingPlan;
            tx = this.txRoamingPlan;
            break;
          // Any type other than LOCAL or ROAMING reads the Wi-Fi quota counters.
          default:
            rx = this.quota.rxPlan;
            tx = this.quota.txPlan;
            break;
        }
        break;
      case DAY:
        switch (type) {
          case LOCAL:
            rx = this.rxDay;
            tx = this.txDay;
            break;
          case ROAMING:
            rx = this.rxRoamingDay;
            tx = this.txRoamingDay;
            break;
          default:
            rx = this.quota.rxDay;
            tx = this.quota.txDay;
            break;
        }
        break;
      case WEEK:
        switch (type) {
          case LOCAL:
            rx = this.rxWeek;
            tx = this.txWeek;
            break;
          case ROAMING:
            rx = this.rxRoamingWeek;
            tx = this.txRoamingWeek;
            break;
          default:
            rx = this.quota.rxWeek;
            tx = this.quota.txWeek;
            break;
        }
        break;
      case MONTH:
        switch (type) {
          case LOCAL:
            rx = this.rxMonth;
            tx = this.txMonth;
            break;
          case ROAMING:
            rx = this.rxRoamingMonth;
            tx = this.txRoamingMonth;
            break;
          default:
            rx = this.quota.rxMonth;
            tx = this.quota.txMonth;
            break;
        }
        break;
      default:
        // An unhandled period gives {0, 0} rather than an error.
        rx = tx = 0L;
    }
    return new long[] { rx, tx };
  }

  /**
   * Set 'received' and transmitted byte counter for the given plan.
   * 
   * @param plan
   * @param type the network type for which the change is made
   * @param rx the received bytes
   * @param tx the transmitted bytes
   */
  public final void setBytes(Period plan, NetworkType type, long rx, long tx) {
    switch (plan) {
      case PLAN:
        switch (type) {
          case LOCAL:
            this.rxPlan = rx;
            this.txPlan = tx;
            break;
          case ROAMING:
            this.rxRoamingPlan = rx;
            this.txRoamingPlan = tx;
            break;
          // Any type other than LOCAL or ROAMING writes the Wi-Fi quota counters.
          default:
            this.quota.rxPlan = rx;
            this.quota.txPlan = tx;
            break;
        }
        break;
      case DAY:
        switch (type) {
          case LOCAL:
            this.rxDay = rx;
            this.txDay = tx;
            break;
          case ROAMING:
            this.rxRoamingDay = rx;
            this.txRoamingDay = tx;
            break;
          default:
            this.quota.rxDay = rx;
            this.quota.txDay = tx;
            break;
        }
        break;
      case WEEK:
        switch (type) {
          case LOCAL:
            this.rxWeek = rx;
            this.txWeek = tx;
            break;
          case ROAMING:
            this.rxRoamingWeek = rx;
            this.txRoamingWeek = tx;
            break;
          default:
            this.quota.rxWeek = rx;
            this.quota.txWeek = tx;
            break;
        }
        break;
      case MONTH:
        switch (type) {
          case LOCAL:
            this.rxMonth = rx;
            this.txMonth = tx;
            break;
          case ROAMING:
            this.rxRoamingMonth = rx;
            this.txRoamingMonth = tx;
            break;
          default:
            this.quota.rxMonth = rx;
            this.quota.txMonth = tx;
            break;
        }
        // An unhandled period changes nothing.
        break;
    }
  }
  
  /**
   * Returns the correct UsageTally instance for the specified data transfer type.
   * 
   * @param type the network type
   * @return a usage tally instance
   */
  public final UsageTally getUsage(NetworkType type) {
    UsageTally usageFor;
    switch (type) {
      case LOCAL:
        usageFor = this.localUsage;
        break;
      case ROAMING:
        usageFor = this.roamingUsage;
        break;
      default:
        // Any type other than LOCAL or ROAMING gets the Wi-Fi tally.
        usageFor = this.wifiUsage;
    }
    return usageFor;
  }
  
  /**
   * Statistics / usage reset.
   */
  public final void resetAll() {
    this.resetNetwork(NetworkType.LOCAL);
    this.resetNetwork(NetworkType.ROAMING);
    this.resetNetwork(NetworkType.WIFI);
  }
  
  /**
   * Statistics / usage reset.
   * @param type the network type
   */
  private void resetNetwork(NetworkType type) {
    // The period counters are cleared first, then the tally for the same network type.
    this.resetFor(type);
    this.resetCounters(type);
  }
  
  /**
   * Reset usage for the given data transfer type.
   * 
   * @param type the network type
   */
  public final void resetFor(NetworkType type) {
    super.resetCounters(type);
    switch (type) {
      case LOCAL:
        this.txAllTime = this.rxAllTime = 0;
        break;
      case ROAMING:
        this.roamingTxAllTime = this.roamingRxAllTime = 0;
        break;
      default:
        // Only the Wi-Fi branch clears the quota counters. The last readings go back to -1 and the
        // update time moves to now.
        this.quota.txMonth = this.quota.rxMonth = this.quota.txWeek = this.quota.rxWeek =
        this.quota.txDay = this.quota.rxDay = this.quota.txPlan = this.quota.rxPlan = 0L;
        this.quota.txLast = this.quota.rxLast = -1L;
        this.quota.lastUpdatedMs = System.currentTimeMillis();
        this.wifiTxAllTime = this.wifiRxAllTime = 0;
    }
  }
  
  /**
   * Calendar (not service startup) usage counters reset.
   */
  public final void resetAllNetworks() {
    // Only the tallies are cleared. Period and all-time counters stay as they are.
    this.resetCounters(NetworkType.LOCAL);
    this.resetCounters(NetworkType.ROAMING);
    this.resetCounters(NetworkType.WIFI);
  }
  
  /**
   * Calendar (not service startup) usage counters reset for the given data
   * transfer type.
   * 
   * @param type the network type
   */
  public final void resetCounters(NetworkType type) {
    UsageTally usageFor = this.getUsage(type);
    usageFor.resetAll();
  }

  @Override
  public String toString() {
    String msg =
        String
            .format(
                "AppUsage for IMSI=%d uid=%d (labels=\"%s\"), packageName=%s, imsi=%d, uninstalled=%s\n"
                    + "         [rxQuota=%d, txQuota=%d, rxDay=%d, txDay=%d, rxWeek=%d, txWeek=%d, rxMonth=%d, txMonth=%d, rxAllTime=%d, txAllTime=%d\n"
                    + "          rxRoamingPlan=%d, txRoamingPlan=%d, rxRoamingDay=%d, txRoamingDay=%d, rxRoamingWeek=%d, txRoamingWeek=%d, rxRoamingMonth=%d, txRoamingMonth=%d, rxRoamingAllTime=%d, txRoamingAllTime=%d\n"
                    + "          rxWifiPlan=%d, txWifiPlan=%d, rxWifiDay=%d, txWifiDay=%d, rxWifiWeek=%d, txWifiWeek=%d, rxWifiMonth=%d, txWifiMonth=%d, rxWifiAllTime=%d, txWifiAllTime=%d\n" + 
                    "          rxChange=%d, txChange=%d, rxLast=%d, txLast=%s, lastUpdatedMs=%d, isDirty=%s]",
                this.imsi, this.uid, this.labelText, this.packageName, this.imsi, uninstalled,
                this.rxPlan, this.txPlan, this.rxDay, this.txDay, this.rxWeek, this.txWeek, this.rxMonth, this.txMonth, this.rxAllTime, this.txAllTime, 
                this.rxRoamingPlan, this.txRoamingPlan, this.rxRoamingDay, this.txRoamingDay, this.rxRoamingWeek, this.txRoamingWeek, this.rxRoamingMonth, this.txRoamingMonth, this.roamingRxAllTime, this.roamingTxAllTime,
                this.quota.rxPlan, this.quota.txPlan, this.quota.rxDay, this.quota.txDay, this.quota.rxWeek, this.quota.txWeek, this.quota.rxMonth, this.quota.txMonth,
                this.wifiRxAllTime, this.wifiTxAllTime, this.localUsage.txCurrent, this.localUsage.txPrevious, this.rxLast, this.txLast, this.lastUpdatedMs, this.dirty);
    return msg;
  }
  
  /**
   * Tells whether this entity has any usage data.
   * 
   * @return a boolean indicating if this entity tracks any byte count
   */
  public final boolean hasUsage() {
    // The Wi-Fi quota counters are checked only when the base counters show no usage.
    if (!super.hasTraffic()) {
      long totalQuota = quota.rxPlan + quota.txPlan + quota.rxDay + quota.txDay + quota.rxWeek + quota.txWeek
          + quota.rxMonth + quota.txMonth;
      return totalQuota > 0;
    }
    return true;
  }

}
