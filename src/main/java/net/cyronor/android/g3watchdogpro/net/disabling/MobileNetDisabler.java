/*
 * Shared base for mobile-data disablers that turns usage reports into disable and re-enable
 * decisions. loadSettings copies quota settings into fields and turns percentages into byte
 * limits. onMobileUsageChanged2 tests each new usage report against those limits and calls
 * setDisabledWithNotice or notifyEnabled. Both of these depend on the subclass's setNetworkState
 * and persist the auto-disabled flag through TechParamsHelper. onSettingsChanged2 reloads the
 * settings, clears the remembered usage so the next report is not skipped, and then either
 * rechecks at once or re-enables the network. The base setNetworkState throws, so each subclass
 * must override it.
 */
package net.cyronor.android.g3watchdogpro.net.disabling;

import app.pkgcheck.PackageVerifier;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.error.NotImplementedException;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.util.TechParamsHelper;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * The total and roaming limits are fixed by loadSettings, while the day limits are recomputed from
 * the bases passed with each usage report.
 */
public abstract class MobileNetDisabler implements DisablingPolicy {

    // ////////////////////////////////////////////////////////////////////////
    // static members
    // ////////////////////////////////////////////////////////////////////////

    protected static String autoDisabledKey = "isMobileAutoDisabled";
    /**
     * Value read for the persisted flag when nothing has been stored under autoDisabledKey.
     */
    protected static boolean autoDisabledDefault = false;

    // ////////////////////////////////////////////////////////////////////////
    // instance members
    // ////////////////////////////////////////////////////////////////////////

    protected final Context context;

    protected SettingsManager settings;

    /**
     * Overwritten by loadSettings in the constructor, so this initializer only holds until then.
     */
    protected boolean mmsEnabled = true;

    /** Wether the controlled network is enabled or not */
    protected DisablingState state;

    /** Tells if the network has been disabled automatically */
    protected boolean autoDisabled;

    // Values from the last mobile usage update
    protected long lastTotalUsage, lastRoamingUsage, lastDayUsage,
            lastDayRoamingUsage;

    // Quotas state and values
    protected boolean usageLimitEnabled, roamingLimitEnabled, dayQuotaEnabled,
            dayRoamingQuotaEnabled, causeFlag;
    /**
     * The total-quota rule needs this flag plus usageLimitEnabled; each other rule needs its own
     * flag plus usageLimitEnabled.
     */
    protected boolean disableOnDataLimit;
    protected int dataLimitPercent, roamingLimitPercent, dayQuotaPercent,
            dayRoamingQuotaPercent;
    /**
     * totalBytes and totalRoamingBytes hold the remaining quotas from settings, and the matching
     * limits are percentages of them.
     */
    protected long totalBytes, totalRoamingBytes, dataLimitBytes,
            roamingLimitBytes, dayQuotaBytes, dayRoamingQuotaBytes;

    // ////////////////////////////////////////////////////////////////////////
    // ctor
    // ////////////////////////////////////////////////////////////////////////

    public MobileNetDisabler(final Context aContext,
            final SettingsManager aSettings) {
        context = aContext;
        settings = aSettings;
        state = DisablingState.UNKNOWN;
        // Restores the flag written by persistAutoDisabled, so a later re-enable still knows the
        // network had been turned off automatically.
        autoDisabled = TechParamsHelper.getBoolean(aContext, autoDisabledKey, autoDisabledDefault);

        // -1 differs from any real usage report, so the first report always passes the no-change
        // check.
        lastDayRoamingUsage = lastDayUsage = lastRoamingUsage = lastTotalUsage = -1L;

        // Runs last, after settings is assigned, because loadSettings reads from it.
        loadSettings();
    }

    /**
     * notifyEnabled and setDisabledWithNotice both call this, so a subclass used with them has to
     * override it.
     */
    public void setNetworkState(final DisablingState aNewState) {
        throw new NotImplementedException("3gwp.MobileNetDisabler");
    }

    // ////////////////////////////////////////////////////////////////////////
    // overridden DisablingPolicy methods
    // ////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isInstalled() {
        // Returns true at the first package that PackageManager resolves, and false for an empty
        // array; G3WNetworkDisabler2, whose list is null, overrides this method.
        for (final String packageName : getPackageNames()) {
            try {
                PackageVerifier.getPackageInfoCompat(context.getPackageManager(),
                        packageName, 0);
                return true;
            } catch (final PackageManager.NameNotFoundException e) {
                // Ignore -> continue with next package name
            }
        }
        return false;
    }

    @Override
    public DisablingState getState() {
        return state;
    }

    public final void notifyEnabled(final String text, final boolean showNotif) {
        // Requests ENABLED without checking the current state, unlike setDisabledWithNotice, and
        // then clears the persisted auto-disabled flag.
        setNetworkState(DisablingState.ENABLED);

        // Remember auto-disabled state persistently
        persistAutoDisabled(false);

        // Notify
        if (showNotif) {
            final String title = context
                    .getString(R.string.bidNotifEnabledTitle);
            // The title fills both the title and text slots, and the caller's text becomes the
            // ticker, following showNotification's parameter order.
            showNotification(R.drawable.app_icon, title, title, text);
        } else {
            Toast.makeText(context, R.string.bidNotifEnabledTitle,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void setDisabledWithNotice(final String text,
            final boolean showNotif, final boolean isAutoDisable) {
        // Skipping when already DISABLED leaves the persisted flag untouched, so a network that
        // was already off is not newly marked as auto-disabled. The notice is still shown every
        // time.
        if (getState() != DisablingState.DISABLED) {
            setNetworkState(DisablingState.DISABLED);
            persistAutoDisabled(isAutoDisable);
        }

        if (showNotif) {
            final String title = context
                    .getString(R.string.bidNotifDisabledTitle);
            showNotification(R.drawable.app_icon_red, title, title, text);
        } else {
            Toast.makeText(context, R.string.bidNotifDisabledTitle,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onMobileUsageChanged2(final long aTotalUsage,
            final long aRoamingUsage, final long aDayUsage,
            final long aDayRoamingUsage, final long aDayTotalQuotaBase,
            final long aDayRoamingQuotaBase) {
        if (Log.isLoggable("3gwp.MobileNetDisabler", Log.DEBUG)) {
            Log.d("3gwp.MobileNetDisabler", String.format("onMobileUsageChanged"
                    + "(%d, %d, %d, %d, %d, %d) called", aTotalUsage,
                    aRoamingUsage, aDayUsage, aDayRoamingUsage,
                    aDayTotalQuotaBase, aDayRoamingQuotaBase));
        }

        // Nothing to do if usage limit not enabled
        if (!usageLimitEnabled) {
            // The master switch also gates re-enabling here; onSettingsChanged2 handles the case
            // where it is off.
            return;
        }

        // Do nothing if no real change
        if (aTotalUsage == lastTotalUsage && aRoamingUsage == lastRoamingUsage
                && aDayUsage == lastDayUsage
                && aDayRoamingUsage == lastDayRoamingUsage) {
            // Returns only when all four usage figures equal the previous call; the day quota
            // bases are not compared.
            return;
        }

        lastTotalUsage = aTotalUsage;
        lastRoamingUsage = aRoamingUsage;
        lastDayUsage = aDayUsage;
        lastDayRoamingUsage = aDayRoamingUsage;

        // Day limits come from this report's bases: 80 percent of a base of 500000000 bytes gives
        // 400000000. The int percentage is widened to long before the multiplication.
        dayQuotaBytes = dayQuotaPercent * aDayTotalQuotaBase / 100;
        dayRoamingQuotaBytes = dayRoamingQuotaPercent * aDayRoamingQuotaBase
                / 100;

        // Disable or re-enable Mobile
        if (disableOnDataLimit && (aTotalUsage >= dataLimitBytes)) {
            // Rules are tried in the order total, day, roaming, day roaming, and only the first
            // match disables. A notice is posted on every changed report that still matches a
            // rule.
            setDisabledWithNotice(context.getString(
                    R.string.bidNotifDisabledCause, dataLimitPercent), true,
                    true);
        } else if (dayQuotaEnabled && (aDayUsage >= dayQuotaBytes)) {
            setDisabledWithNotice(context.getString(
                            R.string.bidNotifDisabledCauseDayQuota,
                            dayQuotaPercent), true, true);
        } else if (roamingLimitEnabled && totalRoamingBytes != 0
                && aRoamingUsage >= roamingLimitBytes) {
            // The totalRoamingBytes check matters because a zero remaining quota gives a zero
            // limit, which any usage would reach.
            setDisabledWithNotice(context.getString(
                    R.string.bidNotifDisabledCauseRoaming, roamingLimitPercent),
                    true, true);
        } else if (dayRoamingQuotaEnabled && dayRoamingQuotaBytes > 0
                && aDayRoamingUsage >= dayRoamingQuotaBytes) {
            // Requiring dayRoamingQuotaBytes above 0 skips a zero or negative limit that would
            // always match.
            setDisabledWithNotice(
                    context.getString(
                            R.string.bidNotifDisabledCauseDayRoamingQuota,
                            dayRoamingQuotaPercent), true, true);
        } else {
            // Re-enable if cause is no longer met and was previously
            // auto-disabled
            if (autoDisabled && getState() == DisablingState.DISABLED
                    && causeFlag) {
                // Re-enables only when the network was auto-disabled, is still reported DISABLED,
                // and the auto re-enable setting held in causeFlag is on.
                notifyEnabled(context.getString(R.string.bidNotifEnabledCause1_1), true);
            }
        }
    }

    @Override
    public final void onSettingsChanged2(final long aToatl,
            final long aRoamingUsage, final long aDayUsage,
            final long aDayRoamingUsage, final long aDayTotalQuotaBase,
            final long aDayRoamingQuotaBase) {
        if (Log.isLoggable("3gwp.MobileNetDisabler", Log.DEBUG)) {
            Log.d("3gwp.MobileNetDisabler", String.format("onSettingsChanged"
                    + "(%d, %d, %d, %d, %d, %d) called", aToatl, aRoamingUsage,
                    aDayUsage, aDayRoamingUsage, aDayTotalQuotaBase,
                    aDayRoamingQuotaBase));
        }

        // Recompute internal variables
        loadSettings();

        // Cleared after loadSettings so that the call below is never skipped as unchanged, even
        // when the usage figures are the same.
        lastDayRoamingUsage = lastDayUsage = lastRoamingUsage = lastTotalUsage = -1L;

        if (usageLimitEnabled) {
            onMobileUsageChanged2(aToatl, aRoamingUsage, aDayUsage,
                    aDayRoamingUsage, aDayTotalQuotaBase, aDayRoamingQuotaBase);
        } else {
            // Re-enable if usage limit mechanism disabled
            if (autoDisabled && getState() == DisablingState.DISABLED) {
                // With the master switch off, any auto-disabled network is re-enabled regardless
                // of causeFlag.
                notifyEnabled(
                        context.getString(R.string.bidNotifEnabledCause2), true);
            }

            // NB: We could reenable based on causeFlag value
        }
    }

    @Override
    public final synchronized void loadSettings() {
        // Copy settings of interest for faster access
        totalBytes = settings.getQuotaRemaining();
        totalRoamingBytes = settings.getRoamingQuotaRemaining();

        usageLimitEnabled = settings.isAutoDisableMobileNetwork();
        disableOnDataLimit = settings.isAutoDisableOnQuotaUsed();
        dataLimitPercent = settings.getAutoDisableQuotaThresholdPct();
        // Integer division truncates: a remaining quota of 1000 bytes at 33 percent gives 330.
        dataLimitBytes = (totalBytes * dataLimitPercent) / 100;

        roamingLimitEnabled = settings.isAutoDisableOnRoamingQuotaUsed();
        roamingLimitPercent = settings.getAutoDisableRoamingQuotaThresholdPct();
        roamingLimitBytes = (totalRoamingBytes * roamingLimitPercent) / 100;

        dayQuotaEnabled = settings.isAutoDisableOnDayQuotaUsed();
        dayQuotaPercent = settings.getAutoDisableDayQuotaThresholdPct();
        // Stays -1 until the first usage report supplies a base; onMobileUsageChanged2 overwrites
        // it before comparing.
        dayQuotaBytes = -1;

        dayRoamingQuotaEnabled = settings.isAutoDisableOnDayRoamingQuotaUsed();
        dayRoamingQuotaPercent = settings
                .getAutoDisableDayRoamingQuotaThresholdPct();
        dayRoamingQuotaBytes = -1;

        // Holds the auto re-enable setting that onMobileUsageChanged2 requires before it
        // re-enables the network.
        causeFlag = settings.isAutoReenableMobileNetwork();

        mmsEnabled = settings.isKeepMmsEnabled();
    }

    private void showNotification(final int aIconResId, final CharSequence aTitle,
            final CharSequence aText, final CharSequence aTickerText) {
        // Every notice from this class is posted under id 2001.
        Util2.postNotification(context, 2001, aIconResId,
                aTitle, aText, aTickerText);
    }

    private synchronized void persistAutoDisabled(final boolean aNewVal) {
        // Assigns the field and stores the same value in one expression, so the in-memory flag and
        // the persisted one stay equal.
        TechParamsHelper.putBoolean(context, autoDisabledKey, autoDisabled = aNewVal);
    }
}
