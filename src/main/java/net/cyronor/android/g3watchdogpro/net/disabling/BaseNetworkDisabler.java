/*
 * Decides when to switch mobile data off or back on from usage reports and quota settings, and
 * leaves the actual switching to subclasses through changeNetworkState. reset copies thresholds
 * from SettingsManager and turns the remaining quota bytes into byte limits. setUsageCounters
 * reloads those settings and forces a fresh check, while setUsageLimits compares each new usage
 * report against the limits. When a limit is reached, setNetworkRule disables the network and
 * records that the app did it; notifyEnabled re-enables it and clears that record. The record is
 * saved through TechParamsHelper, so the constructor reads it back after a restart.
 */
package net.cyronor.android.g3watchdogpro.net.disabling;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.exception.NotImplementedException;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.util.AppUtils;
import net.cyronor.android.g3watchdogpro.util.TechParamsHelper;

/**
 * Shared quota logic for all disablers. Subclasses supply the actual switch in changeNetworkState
 * and the package list used by isAvailable.
 */
public abstract class BaseNetworkDisabler implements NetworkDisabler {
	protected static final String logTag = "3gwp.MobileNetDisabler";
	/**
	 * Preference key under which disabledByApp is saved; the constructor reads it and
	 * setDisabledByApp writes it.
	 */
	protected static String prefKey = "isMobileAutoDisabled";
	protected static boolean autoDisabledDefault = false;
	protected boolean enabled;
	protected boolean totalQuotaEnabled;
	protected int totalQuotaPercent;
	protected long totalQuotaLimit;
	protected boolean roamingEnabled;
	protected int roamingPercent;
	protected long roamingLimit;
	protected boolean dailyQuotaEnabled;
	protected int dailyQuotaPercent;
	protected long dailyQuotaLimit;
	protected boolean dailyRoamingQuotaEnabled;
	protected int dailyRoamingQuotaPercent;
	protected long dailyRoamingQuotaLimit;
	protected boolean autoEnable;
	/**
	 * Remaining quota bytes as of the last reset; the total and roaming byte limits are a
	 * percentage of these.
	 */
	protected long totalQuotaBytes;
	protected long roamingQuotaBytes;
	protected boolean mmsEnabled = true;
	protected final Context context;
	protected SettingsManager settings;
	protected NetworkState state;
	/**
	 * True only while the network is off because a quota rule fired with appEvent set. Automatic
	 * re-enabling is limited to this case, so a network switched off some other way is left alone.
	 */
	protected boolean disabledByApp;
	/**
	 * Usage figures of the last evaluated report. -1 differs from any non-negative count, so the
	 * first report after construction or after setUsageCounters is always evaluated.
	 */
	protected long lastDailyRoamingUsage, lastDailyUsage, lastRoamingUsage, lastTotalUsage;
	
	public BaseNetworkDisabler(Context context, SettingsManager settings) {
		this.context = context;
		this.settings = settings;
		this.state = NetworkState.UNKNOWN;
		// Restores the flag saved before a restart, so a network this app disabled can still be
		// re-enabled later.
		this.disabledByApp = TechParamsHelper.getBoolean(context, prefKey, autoDisabledDefault);
		this.lastDailyRoamingUsage = this.lastDailyUsage = this.lastRoamingUsage = this.lastTotalUsage = -1;
		// Loads the settings and limits now; the daily limits stay -1 until the first evaluated
		// setUsageLimits call.
		this.reset();
	}
	
	public void changeNetworkState(NetworkState state) {
		// Subclasses must override this, because notifyEnabled and setNetworkRule both call it.
		throw new NotImplementedException(logTag);
	}
	
	@Override
	public boolean isAvailable() {
		// Default implementation: one of the packages is installed
		boolean result = false;
		// Returns true as soon as any listed package resolves, and false for an empty list.
		// NameNotFoundException only moves the loop on to the next name.
		for (String packageName : this.getPackageNames()) {
			try {
				this.context.getPackageManager().getPackageInfo(packageName, 0);
				result = true;
				break;
			}
			catch (PackageManager.NameNotFoundException ex) {
			}
		}
		
		return result;
	}
	
	@Override
	public NetworkState getState() {
		return this.state;
	}

	@Override
	public boolean canKeepMms() {
		return false;
	}
	
	/**
	 * Switches the network on and clears the saved flag. It then shows either a status-bar
	 * notification carrying message or a short toast with the title only.
	 */
	public final void notifyEnabled(String message, boolean showNotification) {
		this.changeNetworkState(NetworkState.ENABLED);
		this.setDisabledByApp(false);
		
		if (showNotification) {
			String text = this.context.getString(R.string.bidNotifEnabledTitle);
			this.showNotification(R.drawable.app_icon, text, text, message);
		}
		else {
			Toast.makeText(this.context, R.string.bidNotifEnabledTitle, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public final void setNetworkRule(String message, boolean showNotification, boolean appEvent) {
		// The switch and the flag update happen only when the network is not already DISABLED, so
		// a repeated trigger keeps the original flag value. The notice below is shown every time.
		if (this.getState() != NetworkState.DISABLED) {
			this.changeNetworkState(NetworkState.DISABLED);
			this.setDisabledByApp(appEvent);
		}
		
		if (showNotification) {
			String text = this.context.getString(R.string.bidNotifDisabledTitle);
			this.showNotification(R.drawable.app_icon_red, text, text, message);
		}
		else {
			Toast.makeText(this.context, R.string.bidNotifDisabledTitle, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public final void setUsageLimits(long totalUsage, long roamingUsage, long dailyUsage, long dailyRoamingUsage,
			long dayQuotaBytes, long dayRoamingQuotaBytes) {
		
		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, String.format("onMobileUsageChanged(%d, %d, %d, %d, %d, %d) called",
					totalUsage, roamingUsage, dailyUsage, dailyRoamingUsage, dayQuotaBytes, dayRoamingQuotaBytes));
		}
		
		// Nothing is evaluated while auto-disabling is off in settings. A report whose four usages
		// all equal the last evaluated ones is skipped.
		if (this.enabled) {
			if (totalUsage != this.lastTotalUsage || roamingUsage != this.lastRoamingUsage
					|| dailyUsage != this.lastDailyUsage || dailyRoamingUsage != this.lastDailyRoamingUsage) {
				
				this.lastTotalUsage = totalUsage;
				this.lastRoamingUsage = roamingUsage;
				this.lastDailyUsage = dailyUsage;
				this.lastDailyRoamingUsage = dailyRoamingUsage;
				
				// The daily limits depend on the day's quota passed in, so they are recomputed for
				// each evaluated report. For example, 50,000,000 bytes at 80% gives 40,000,000.
				this.dailyQuotaLimit = dayQuotaBytes * this.dailyQuotaPercent / 100;
				this.dailyRoamingQuotaLimit = dayRoamingQuotaBytes * this.dailyRoamingQuotaPercent / 100;
				
				// All quota evaluation methods will notify
				if (this.totalQuotaEnabled && totalUsage >= this.totalQuotaLimit) {
					this.setNetworkRule(this.context.getString(R.string.bidNotifDisabledCause, this.totalQuotaPercent), true, true);
				}
				else if (this.dailyQuotaEnabled && dailyUsage >= this.dailyQuotaLimit) {
					this.setNetworkRule(this.context.getString(R.string.bidNotifDisabledCauseDayQuota, this.dailyQuotaPercent), true, true);
				}
				else if (this.roamingEnabled && this.roamingQuotaBytes != 0 && roamingUsage >= this.roamingLimit) {
					this.setNetworkRule(this.context.getString(R.string.bidNotifDisabledCauseRoaming, this.roamingPercent), true, true);
				}
				else if (this.dailyRoamingQuotaEnabled && this.dailyRoamingQuotaLimit > 0 && dailyRoamingUsage >= this.dailyRoamingQuotaLimit) {
					this.setNetworkRule(this.context.getString(R.string.bidNotifDisabledCauseDayRoamingQuota, this.dailyRoamingQuotaPercent), true, true);
				}
				else {
					// No auto-off trigger met
					if (this.disabledByApp && this.getState() == NetworkState.DISABLED) {
						// App can reenable the network it disabled itself
						if (this.autoEnable) {
							// Goes through notifyEnabled, which also clears disabledByApp, so this
							// branch fires only once until the next trigger.
							this.notifyEnabled(this.context.getString(R.string.bidNotifEnabledCause1_1), true);
						}
					}
				}
			}
		}
	}

	@Override
	public final void setUsageCounters(long totalUsage, long roamingUsage, long dailyUsage, long dailyRoamingUsage,
			long dayQuotaBytes, long dayRoamingQuotaBytes) {

		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, String.format("onSettingsChanged(%d, %d, %d, %d, %d, %d) called",
					totalUsage, roamingUsage, dailyUsage, dailyRoamingUsage, dayQuotaBytes, dayRoamingQuotaBytes));
		}
		
		// Reload settings, force re-evaluation
		this.reset();
		// Ensure any trigger will be managed
		this.lastDailyRoamingUsage = this.lastDailyUsage = this.lastRoamingUsage = this.lastTotalUsage = -1;
		
		if (this.enabled) {
			// The last* fields were just set to -1, so this call always evaluates.
			this.setUsageLimits(totalUsage, roamingUsage, dailyUsage, dailyRoamingUsage, dayQuotaBytes, dayRoamingQuotaBytes);
		}
		else {
			// When auto-disabling has just been turned off, a network this app disabled is
			// switched back on whatever autoEnable says.
			if (this.disabledByApp && this.getState() == NetworkState.DISABLED) {
				// Auto-disabling turned off: reenable the network the app disabled
				this.notifyEnabled(this.context.getString(R.string.bidNotifEnabledCause2), true);
			}
		}
	}

	@Override
	public final synchronized void reset() {
		this.totalQuotaBytes = this.settings.getQuotaRemaining();
		this.roamingQuotaBytes = this.settings.getRoamingQuotaRemaining();
		
		this.enabled = this.settings.isAutoDisableMobileNetwork();
		this.totalQuotaEnabled = this.settings.isAutoDisableOnQuotaUsed();
		this.totalQuotaPercent = this.settings.getAutoDisableQuotaThresholdPct();
		// Computed in long arithmetic. For example, 1,000,000,000 bytes remaining at 90% gives
		// 900,000,000.
		this.totalQuotaLimit = this.totalQuotaBytes * this.totalQuotaPercent / 100;
		
		this.roamingEnabled = this.settings.isAutoDisableOnRoamingQuotaUsed();
		this.roamingPercent = this.settings.getAutoDisableRoamingQuotaThresholdPct();
		this.roamingLimit = this.roamingQuotaBytes * this.roamingPercent / 100;
		
		this.dailyQuotaEnabled = this.settings.isAutoDisableOnDayQuotaUsed();
		this.dailyQuotaPercent = this.settings.getAutoDisableDayQuotaThresholdPct();
		// -1 until setUsageLimits computes it from the day's quota.
		this.dailyQuotaLimit = -1;

		this.dailyRoamingQuotaEnabled = this.settings.isAutoDisableOnDayRoamingQuotaUsed();
		this.dailyRoamingQuotaPercent = this.settings.getAutoDisableDayRoamingQuotaThresholdPct();
		this.dailyRoamingQuotaLimit = -1;

		this.autoEnable = this.settings.isAutoReenableMobileNetwork();
		this.mmsEnabled = this.settings.isKeepMmsEnabled();
	}

	/**
	 * The arguments are reordered for AppUtils as ticker, title, text. Both the enabled and the
	 * disabled notices use id 2001.
	 */
	private void showNotification(int drawableId, CharSequence contentTitle, CharSequence contentText, CharSequence tickerText) {
		AppUtils.showNotification(this.context, 2001,
				drawableId, tickerText, contentTitle, contentText);
	}
	
	/**
	 * Updates the field and the saved preference together, so the constructor restores the same
	 * value.
	 */
	private synchronized void setDisabledByApp(boolean value) {
		this.disabledByApp = value;
		TechParamsHelper.putBoolean(this.context, prefKey, value);
	}
}
