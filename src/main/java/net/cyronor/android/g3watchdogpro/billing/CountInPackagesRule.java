package net.cyronor.android.g3watchdogpro.billing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.exception.NotImplementedException;
import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.net.TrafficTotals;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.service.MonitorEvent;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

/**
 * Rule to count traffic in packages of fixed size.
 * <p>If "enforce minimum usage" is selected, traffic since the saved baseline is billed at least
 * one package. Else, traffic is rounded up to a multiple of the package size.</p>
 * <p>Baselines are saved when a connection starts, at midnight and at shutdown; the rule
 * applies on disconnection, at midnight and at shutdown.</p>
 */
public abstract class CountInPackagesRule implements BillingRule {
	protected static String tag = "3gwp.LocalPackageRule";
	protected Context context;
	/** Size of a package in bytes: traffic is rounded to multiple of this size. */
	protected long packageSize;
	/** True if total traffic should also be rounded up for package size units. */
	protected boolean roundupTotal;
	/** True to bill at least one package since the baseline, false to always round-up traffic. */
	protected boolean enforceMinimumUsage;

	/** Time of the last connection event, in milliseconds. */
	protected long lastConnectionTime;

	/** Connection type for which this rule is used (local or roaming). */
	protected ConnectionState connectionState;

	/** True to ignore disconnections that follow a connection by less than
	 * {@link #shortCxMaxDuration}.
	 */
	protected boolean ignoreShortCx;

	/** Maximum duration of a short connection, in milliseconds. */
	protected long shortCxMaxDuration;
	
	/** True to not bill 3g-to-Wifi network switch. */
	protected boolean ignore3gToWifiDx;

	/** Baselines saved at midnight or shutdown, applied at the next call to appliesTo(). */
	protected long pendingRxBaseline, pendingTxBaseline;
	
	/** Download baseline counter value saved at data connection in order to round-up. */
	protected long rxBaseline;
	/** Upload baseline counter value saved at data connection in order to round-up. */
	protected long txBaseline;

	protected ConnectivityManager connectivityManager;

	protected CountInPackagesRule(Context context,
			long packageSize, boolean roundupTotal, boolean enforceMinimumUsage,
			boolean ignoreShortCx, int maxDurationSec,
			boolean ignore3gToWifiDx) {
		this.context = context;
		this.packageSize = packageSize;
		this.roundupTotal = roundupTotal;
		this.enforceMinimumUsage = enforceMinimumUsage;
		// Calls an overridable method from the constructor. A subclass must return a constant here
		// without reading its own fields, which are not yet initialized. The base version throws.
		this.connectionState = this.getConnectionType();

		this.ignoreShortCx = ignoreShortCx;
		// Seconds to milliseconds, so 30 becomes 30,000. The 1000L factor avoids int overflow.
		this.shortCxMaxDuration = maxDurationSec * 1000L;
		this.ignore3gToWifiDx = ignore3gToWifiDx;

		this.lastConnectionTime = 0;
		// A zero baseline means not set, and pending baselines are applied only when greater than
		// 0.
		this.txBaseline = this.rxBaseline = this.pendingTxBaseline = this.pendingRxBaseline = 0;
		this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * This method has side effects: it moves baselines and records the connection time, even when
	 * it returns false.
	 */
	@Override
	public final boolean appliesTo(final Usage bu, final TrafficTotals totals) {
		boolean result = false;

		// First apply baselines saved at last midnight or shutdown.
		if (this.pendingRxBaseline > 0) {
			// A pending value of 0 is treated as none, so a snapshot taken when rxPlan was 0
			// leaves the old baseline in place.
			this.rxBaseline = this.pendingRxBaseline;
			this.pendingRxBaseline = 0;
		}
		if (this.pendingTxBaseline > 0) {
			this.txBaseline = this.pendingTxBaseline;
			this.pendingTxBaseline = 0;
		}

		// COUNTERS_SET events never make this rule apply.
		if (totals.source != MonitorEvent.COUNTERS_SET)
			switch (totals.source) {
			case CONNECTION:
				// The connection time and plan counters mark the start of the window that the next
				// disconnection is measured against.
				this.lastConnectionTime = System.currentTimeMillis();
				this.rxBaseline = bu.rxPlan;
				this.txBaseline = bu.txPlan;
	
				break;
	
			case DISCONNECTION:
				// wifiCounter holds the previous mobile state: the connection that just ended.
				if (totals.wifiCounter == this.connectionState) {
					// If we have just had a connection period less than maximum duration, count nothing.
					if (this.ignoreShortCx && System.currentTimeMillis() - this.lastConnectionTime < this.shortCxMaxDuration) {
						if (Log.isLoggable(tag, Log.INFO))
							Log.i(tag, String.format("Ignored disconnection event because last connection event was less than %.1f sec ago",
										((float) this.shortCxMaxDuration / 1000)));
					} else {
						// Don't count as well if requested and the active network is now a Wifi one.
						boolean switchedToWifi = false;
						// Wi-Fi and WiMAX both count as a switch away from mobile. With no active
						// network, the disconnection is billed normally.
						if (this.ignore3gToWifiDx) {
							NetworkInfo activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
							if (activeNetworkInfo != null) {
								int type = activeNetworkInfo.getType();
								switchedToWifi = type == ConnectivityManager.TYPE_WIFI
										|| type == ConnectivityManager.TYPE_WIMAX;
							}
						}
						if (!switchedToWifi) {
							assert this.rxBaseline > 0 && this.txBaseline > 0;
				
							result = true;
						} else {
							if (Log.isLoggable(tag, Log.INFO))
								Log.i(tag, "Ignored disconnection event, per request to ignore switch from mobile to Wifi");
						}
					}
				}
		        break;
				
			case LOCAL_MIDNIGHT:
			case ROAMING_MIDNIGHT:
				// Acts only for the counter matching this rule's connection state. The snapshot
				// goes to pending so that apply still uses the old baseline, and the new one takes
				// effect at the next appliesTo call.
				if (totals.mobileCounter == this.connectionState) {
					this.pendingRxBaseline = bu.rxPlan;
					this.pendingTxBaseline = bu.txPlan;
					result = true;
				}
		        break;

			case SHUTDOWN:
				if (totals.mobileCounter == this.connectionState) {
					this.pendingRxBaseline = bu.rxPlan;
					this.pendingTxBaseline = bu.txPlan;
					result = true;
				}
		        break;

			default:
				break;
		}

		return result;
	}

	@Override
	public void apply(final Usage bu, final TrafficTotals totals) {
		// Subclasses must override apply; the base version throws.
		throw new NotImplementedException(tag);
	}

	@Override
	public final String getDescription() {
		return this.context.getString(R.string.billingRuleCountInPackages, AppUtils.humanizeSize(this.packageSize));
	}

	/**
	 * Return the connection type for which this rule applies.
	 */
	protected ConnectionState getConnectionType() {
		// Every subclass must override this, because the constructor calls it.
		throw new NotImplementedException(tag);
	}

	/**
	 * Adjust a download value to package size.
	 * @param rxBill the download value to adjust.
	 * @param rxPlan the current download plan value, compared to the download baseline.
	 * @return the adjusted download value.
	 */
	protected final long adjustRxUsage(long rxBill, final long rxPlan) {
		// Now apply optional rounding-up.
		if (this.enforceMinimumUsage) {
			// Example: package 1,000,000, baseline 5,000,000 and rxPlan 5,200,000 give 200,000
			// since the baseline, which is below one package, so rxBill grows by 800,000. At one
			// package or more, rxBill is unchanged.
			long rxToBeSaved = rxPlan - this.rxBaseline;
			if (rxToBeSaved < this.packageSize)
				rxBill = rxBill - rxToBeSaved + this.packageSize;
		} else
			rxBill = this.roundUp(rxBill);

		return rxBill;
	}


	/**
	 * Adjust an upload value to package size.
	 * @param txBill the upload value to adjust.
	 * @param txPlan the current upload plan value, compared to the upload baseline.
	 * @return the adjusted upload value.
	 */
	protected final long adjustTxUsage(long txBill, final long txPlan) {
		// Now apply optional rounding-up.
		if (this.enforceMinimumUsage) {
			// Same rule as for download, measured against the upload baseline.
			long txToBeSaved = txPlan - this.txBaseline;
			if (txToBeSaved < this.packageSize) {
				txBill = txBill - txToBeSaved + this.packageSize;
			}
		} else
			txBill = this.roundUp(txBill);

		return txBill;
	}

	/**
	 * Adjust a total value to package size.
	 * @param totalBill the total value to adjust.
	 * @param totalPlan the current total plan value, compared to the sum of both baselines.
	 * @return the adjusted total value.
	 */
	protected final long adjustTotalUsage(long totalBill, final long totalPlan) {
		// Now apply optional rounding-up.
		if (this.enforceMinimumUsage) {
			// The total is compared with the sum of both baselines.
			long totalToBeSaved = totalPlan - (this.txBaseline + this.rxBaseline);
			if (totalToBeSaved < this.packageSize)
				totalBill = totalBill - totalToBeSaved + this.packageSize;
		} else
			totalBill = this.roundUp(totalBill);

		return totalBill;
	}


	/**
	 * Round traffic up to nearest multiple of packageSize.
	 * @param usage
	 * @return the smallest multiple of packageSize not less than usage.
	 */
	private long roundUp(final long usage) {
		// Example: package 1,000,000 and usage 2,300,000 give ceil(2.3) = 3, so 3,000,000. Exact
		// multiples and 0 are unchanged.
		return this.packageSize * (long) Math.ceil((double) usage / (double) this.packageSize);
	}
}
