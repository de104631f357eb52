/*
 * Reads and writes the app's preferences through a SettingsDao. Each value lives under the active
 * SIM's IMSI or under the global key -2L, and most reads supply their default at the call.
 * getInstance must run before requireInstance will work: the constructor fetches the IMSI, opens
 * the store and primes Util2's first-day-of-week cache. Per-SIM accessors read the imsi field when
 * they are called, so setImsi or onSimCardChanged redirects every later read and write to the new
 * SIM's keys. Choice settings are stored as indexes into small 1-based int tables or as enum
 * ordinals. Computed getters such as getQuotaRemaining combine several stored values with the
 * current time.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.AppConstants;
import net.cyronor.android.g3watchdogpro.compat.Base64;
import net.cyronor.android.g3watchdogpro.devices.Device2;
import net.cyronor.android.g3watchdogpro.devices.DeviceContext2;
import net.cyronor.android.g3watchdogpro.devices.DeviceManager;
import net.cyronor.android.g3watchdogpro.devices.SamsungGalaxyS4MiniDevice;
import net.cyronor.android.g3watchdogpro.devices.SamsungGalaxyS5G900FDevice;
import net.cyronor.android.g3watchdogpro.devices.SamsungGalaxyS6EdgeLTEADevice;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.history.HistoryProvider;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.util.CryptoUtil;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Singleton giving access to the application settings. Most settings are stored per SIM card
 * (keyed by its IMSI), the others globally (key -2).
 */
public final class SettingsManager {

    /**
     * Tag for the log calls and for every LoggedException thrown in this class.
     */
    private static final String LOG_TAG = "3gwp.SettingsMgr";

    // Plan defaults
    public static final int defaultQuotaPeriodType = QuotaPeriodType.THREE;
    /**
     * Computed once during class initialization in the device default time zone and never
     * refreshed, so this and startTimeMillis keep the day on which the class was loaded for the
     * life of the process.
     */
    public static final Calendar defaultCalendar = Util2.truncateToDay(TimeZone.getDefault());
    public static final long startTimeMillis = SettingsManager.defaultCalendar.getTimeInMillis();

    // Service/UI defaults
    public static final ConnectionState initialMonitorState =
            ConnectionState.UNDETERMINED;
    /**
     * The 1-based style and mode defaults are stored as indexes by subtracting one at each read.
     * TWO is looked up as index 1, and the VALUES table at that index gives TWO back.
     */
    public static final int defaultNotifIconVisibility = NotifIconVisibility.TWO;
    public static final AutoDisableTechnology
            defaultAutoDisableTechnology = AutoDisableTechnology.UNKNOWN;
    final public static NetworkState defaultNetworkState = NetworkState.MOBILE_USED;
    final public static int defaultNotifUsageDisplayMode = NotifUsageDisplayMode.ONE;
    /**
     * Captured from the Usage.Period constant names at class initialization, so a rename of those
     * constants changes these strings.
     */
    public static final String planPeriodName = Usage.Period.PLAN.name();
    final public static int localGraphStyle = ReportGraphStyle.ONE;
    /**
     * Shares the local default, so changing localGraphStyle changes the roaming default too.
     */
    public static final int roamingGraphStyle = localGraphStyle;
    public static final DisplayMode defaultUsageByAppDisplayMode = DisplayMode.TOTAL;
    public static final SortOrder defaultUsageByAppSortOrder = SortOrder.BY_USAGE_DESC;
    public static final String dayPeriodName = Usage.Period.DAY.name();

    // History defaults
    public static final int defaultHistoryCountingMode = Usage.IntKind.TWO - 1;
    /**
     * History defaults are indexes or ordinals rather than values. getHistoryUsageType indexes
     * Usage.NetworkType.values() with the stored number, so reordering that enum changes which
     * type every stored number means.
     */
    public static final int defaultHistoryUsageType = Usage.NetworkType.LOCAL.ordinal();
    public static final int defaultHistoryRange = HistoryProvider.DEFAULT_COLUMN.ordinal();
    public static final int defaultHistoryRangeIndex = HistoryProvider.DEFAULT_DESCENDING - 1;

    // Misc. defaults
    public static final PredictionMethod defaultPredictionMethod = PredictionMethod.AMNESIC;
    public final static int defaultWidgetIconStyle = WidgetIconStyle.ONE;
    /**
     * Computed once at class initialization. getFirstDayOfWeek writes it to the store the first
     * time it finds the setting unset.
     */
    public static final int defaultFirstDayOfWeek = Util2.computeFirstDayOfWeek();
    /**
     * Both flags are computed during class initialization from the device reported by
     * DeviceManager, so DeviceManager must be usable before SettingsManager is first touched. The
     * values then stay fixed for the process, even if the device answers differently later.
     */
    public static final boolean useUbaAsGlobalUsageDefault = isDeviceSupported();
    public static final boolean useOldCountingInterfaceDefault = isAvailable();
    /**
     * Default for getUbaAltStatsSourceId, so that getter returns null when no source id is stored.
     */
    static public final String noAltStatsSourceId = null;

    /* Holds the singleton instance */
    private static volatile SettingsManager instance = null;

    /**
     * Static initializers run in source order, so this explicit null assignment runs after the
     * default flags above have already called getCachedPlatformSupport. The device cached at that
     * point is dropped and fetched again on the next call.
     */
    private static Device2 cachedPlatformSupport = null;

    /**
     * Created with a null argument and reused by both isAvailable and isDeviceSupported.
     */
    private static DeviceContext2 cachedPlatformSupportHolder = null;

    /**
     * Static, so the default theme chosen on the first getDefaultTheme call is shared by every
     * instance for the rest of the process.
     */
    private static String cachedThemeName = null;

    /**
     * Static, and filled on first use only. Nothing here clears it, so a SIM change does not
     * refresh the default SMS destination numbers.
     */
    private static String cachedLine1Number = null;

    /** The IMSI of the active SIM card */
    public long imsi;

    private final String restartAction = "forceRestart";

    /**
     * Always the application context, taken in the constructor. Used for the telephony service,
     * the package manager and broadcasts.
     */
    private Context context;

    /**
     * Assigned in the constructor after the IMSI is set. Every accessor goes through it, so none
     * may be called before construction finishes.
     */
    public SettingsDao settingsStore;

    /**
     * Prediction methods usable for estimating the remaining quota. The ordinal is stored as the
     * preference value.
     */
    public static enum PredictionMethod {
        /**
         * getPredictionMethod indexes values() with the stored ordinal. UNKNOWN holds ordinal 0,
         * and inserting a constant before the end would change the meaning of values already
         * stored.
         */
        UNKNOWN,
        AMNESIC,
        MOVING_AVERAGE,
        MIXED,
    }

    /** Usage display mode for the usage by application view */
    public static enum UsageByAppDisplayMode {
        TOTAL,
        CHANGE_CTR_AND_TOTAL,
        RECEIVED_AND_SENT,
        DELTA_AND_TOTAL
    }

    /** Active network types, and for each one the "metering state". */
    public static enum NetworkState {
        /**
         * Three states per network kind. isMobile, isRoaming and isWifi below classify by naming
         * these constants one by one, so a new constant must also be added to the matching helper.
         */
        MOBILE_USED, //
        MOBILE_LEFT, //
        MOBILE_PREDICTED, //
        ROAMING_USED, //
        ROAMING_LEFT, //
        ROAMING_PREDICTED, //
        WIFI_USED, //
        WIFI_LEFT, //
        WIFI_PREDICTED, //
    }

    /** App widget icon styles */
    public static final class WidgetIconStyle {
        /**
         * 1-based constants. Getters store and read index n, which maps back to the constant n+1.
         */
        public static final int ONE = 1,
                TWO = 2;

        /**
         * Index i holds the constant i+1. The getters rely on that when they turn a stored index
         * back into a style.
         */
        private static final int[] VALUES = new int[] { //
        ONE, TWO
        };

        /**
         * Returns a copy, so callers can't alter the shared table the getters index into.
         */
        public static int[] getValues() {
            return VALUES.clone();
        }

        protected WidgetIconStyle() { /* Prevent instantiation */}
    }

    /** Report graph styles */
    public static final class ReportGraphStyle {
        public static final int ONE = 1, TWO = 2;

        /**
         * Same layout as WidgetIconStyle: index 0 is ONE and index 1 is TWO.
         */
        private static final int[] VALUES = new int[] { //
        ONE, TWO
        };

        public static int[] getValues() {
            return VALUES.clone();
        }

        protected ReportGraphStyle() { /* Private constructor to prevent instantiation */}
    }

    /** Quota period types */
    public static final class QuotaPeriodType {
        /**
         * Worked lookup: with nothing stored, getQuotaPeriodTypeAt reads defaultQuotaPeriodType -
         * 1 = 2 and returns VALUES[2] = THREE.
         */
        public static final int ONE = 1,
                TWO = 2,
                THREE = 3;

        private static final int[] VALUES = new int[] { //
        ONE, //
                TWO, //
                THREE, //
        };

        /**
         * A stored index outside 0 to 2 makes getQuotaPeriodTypeAt and getRoamingPlanPeriodTypeAt
         * throw ArrayIndexOutOfBoundsException, because the index is used unchecked.
         */
        public static int[] getValues() {
            return VALUES.clone();
        }

        protected QuotaPeriodType() { /* Prevent instantiation */}
    }

    /** Technologies usable to disable the mobile network. */
    public static enum AutoDisableTechnology {
        /**
         * getAutoDisableTechnology stores the ordinal, so UNKNOWN, the default, is stored as 0.
         */
        UNKNOWN, APNDROID, JUICEDEFENDER, BUILTIN;
    }

    /** Visibility options of the app's status bar icon */
    public static final class NotifIconVisibility {
        /**
         * Five values, kept in the store as indexes 0 to 4. The default TWO is stored as index 1.
         */
        public static final int ONE = 1,
                TWO = 2,
                THREE = 3, FOUR = 4, FIVE = 5;

        private static final int[] VALUES = new int[] { //
        ONE, TWO, THREE, FOUR, FIVE
        };

        public static int[] getValues() {
            return VALUES.clone();
        }

        protected NotifIconVisibility() { /* Prevent instantiation */}
    }

    /** Notification usage modes */
    public static final class NotifUsageDisplayMode {
        /**
         * Six values, stored as indexes 0 to 5. The default ONE is stored as 0.
         */
        public static final int ONE = 1,
                TWO = 2,
                THREE = 3,
                FOUR = 4,
                FIVE = 5,
                SIX = 6;

        private static final int[] VALUES = new int[] { //
        ONE, TWO, THREE, FOUR, FIVE, SIX
        };

        public static int[] getValues() {
            return VALUES.clone();
        }

        protected NotifUsageDisplayMode() { /* Prevent instantiation */}
    }

    /**
     * Returns false for null and for every roaming or Wi-Fi state, since only the three MOBILE
     * constants match.
     */
    public static boolean isMobile(NetworkState state) {
        return state == NetworkState.MOBILE_USED || state == NetworkState.MOBILE_LEFT
                || state == NetworkState.MOBILE_PREDICTED;
    }

    public static boolean isRoaming(NetworkState state) {
        return state == NetworkState.ROAMING_USED || state == NetworkState.ROAMING_LEFT
                || state == NetworkState.ROAMING_PREDICTED;
    }

    public static boolean isWifi(NetworkState state) {
        return state == NetworkState.WIFI_USED || state == NetworkState.WIFI_LEFT
                || state == NetworkState.WIFI_PREDICTED;
    }

    /**
     * True for all six mobile and roaming states and also for null, because isWifi(null) is false.
     */
    public static boolean isNonWifi(NetworkState state) {
        return !isWifi(state);
    }

    /**
     * Synchronized on the class, so only one instance is built. Only the first caller's context is
     * used and later arguments are ignored. If the constructor throws, instance stays null and the
     * next call tries again.
     */
    public synchronized static SettingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsManager(context);
        }
        return instance;
    }

    /**
     * Lets code without a Context reach the singleton. LoggedException is thrown without a throws
     * clause, so it is unchecked and callers that run too early fail at run time.
     */
    public synchronized static SettingsManager requireInstance() {
        if (instance == null) {
            throw new LoggedException(LOG_TAG, "Can't get SettingsMgr singleton: not created yet.");
        }
        return instance;
    }

    /**
     * Loads internal configuration, using the active SIM card IMSI.
     */
    private SettingsManager(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton
        // holds no reference to a shorter-lived component.
        this.context = context.getApplicationContext(); // Prevent memory leaks

        // A result of 0 means no IMSI was obtained. Throwing here means no singleton is ever
        // published without a SIM key.
        long imsi = SimCardHelper2.getImsi(this.context);
        if (imsi != 0) { // Load settings for the current SIM
            setImsi(imsi);
        } else {
            throw new LoggedException(LOG_TAG, "Can't get IMSI number");
        }

        // Must come before getFirstDayOfWeek, which reads and may write through settingsStore.
        settingsStore = SettingsDao.getInstance(this.context);
        // Primes Util2's cache from the stored value. On a first run, getFirstDayOfWeek also
        // stores the default and sets the cache itself.
        Util2.setFirstDayOfWeekCache(this.getFirstDayOfWeek());
    }

    /**
     * Lazily fetched and not synchronized. Two threads may both fetch, but each stores
     * DeviceManager's current device.
     */
    private static Device2 getCachedPlatformSupport() {
        if (cachedPlatformSupport == null) {
            cachedPlatformSupport = DeviceManager.getInstance().device;
        }
        return cachedPlatformSupport;
    }

    private static DeviceContext2 getCachedPlatformSupportHolder() {
        if (cachedPlatformSupportHolder == null) {
            cachedPlatformSupportHolder = new DeviceContext2(null);
        }
        return cachedPlatformSupportHolder;
    }

    public static boolean isAvailable() {
        // Asks the cached device whether a data connection is allowed, passing the shared holder.
        // The result, taken at class initialization, becomes useOldCountingInterfaceDefault.
        return getCachedPlatformSupport().isDataConnectionAllowed(getCachedPlatformSupportHolder());
    }

    static boolean isDeviceSupported() {
        Device2 platformSupport = getCachedPlatformSupport();
        // Called only so that the holder exists. isAppUsageSupported receives no argument.
        getCachedPlatformSupportHolder();
        return platformSupport.isAppUsageSupported();
    }

    /**
     * Uses the Android telephony service to get the line1 number, without spaces and dashes. This
     * number is <b>not</b> guaranteed to be valid, and may be empty.
     */
    private String getLine1Number2() {
        // Queried only on the first call. Later calls, from any instance and for any SIM, get the
        // cached string.
        if (cachedLine1Number == null) {
            String line1Number = ((TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE)).getLine1Number();
            // Removes spaces and dashes, so "12 34-56" becomes "123456". A null result is cached
            // as "", so the service is not asked again.
            if (line1Number != null)
                line1Number = line1Number.replace(" ", "").replace("-", "");
            cachedLine1Number = line1Number != null ? line1Number : "";
        }
        return cachedLine1Number;
    }

    /**
     * Sets the new IMSI.
     *
     * @param imsi A valid SIM card IMSI
     */
    public synchronized final void setImsi(long imsi) {
        // Every per-SIM getter and setter reads this field at call time, so after this call they
        // all address the new SIM's keys.
        this.imsi = imsi;
    }

    /**
     * Called when the SIM card has changed: reloads the IMSI and broadcasts a settings change.
     */
    public synchronized final void onSimCardChanged() {
        // Reloads the IMSI before logging and broadcasting, so the log line and any receiver that
        // reads settings see the new SIM.
        setImsi(SimCardHelper2.getImsi(context));
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, String.format("SIM card change detected, new IMSI=%d", imsi));
        }

        // Both extras are always true here, and the broadcast is sent only after the new IMSI is
        // stored.
        Intent intent = new Intent("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED");
        intent.putExtra("mustSetStartCountingDate", true);
        intent.putExtra("mustSetRoamingStartCountingDate", true);

        context.sendBroadcast(intent);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, String.format("onSimCardChange: broadcast %s (%s=true, %s=true)",
                    "net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED",
                    "mustSetStartCountingDate", "mustSetRoamingStartCountingDate"));
        }
    }

    /**
     * @return <code>true</code> if the application is freshly installed, <code>false</code>
     *         otherwise
     */
    public final boolean isJustInstalled() {
        // Global key. Reads true until clearJustInstalled stores false.
        return settingsStore.get(-2L, "justInstalled", true);
    }

    /** Returns the time in ms at which the app was first installed, 0 if unknown. */
    public final long getInstallDate() {
        try {
            // Reads firstInstallTime for this package from PackageManager. If the package isn't
            // found, the catch below returns 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public final void clearJustInstalled() {
        settingsStore.put(-2L, "justInstalled", false);
    }

    public final String getWhatsNewLastRelease() {
        // Reads the key lastInstalledVersion, the one setLastInstalledVersion writes, and returns
        // null if it was never written.
        return settingsStore.get(-2L, "lastInstalledVersion", null);
    }

    public final void setLastInstalledVersion(String lastInstalledVersion) {
        settingsStore.put(-2L, "lastInstalledVersion", lastInstalledVersion);
    }

    public final void setShowChangeLog(boolean showChangeLog) {
        settingsStore.put(-2L, "showChangeLog", showChangeLog);
    }

    /**
     * Returns the quota for the current period plus the carry over, plus the prepaid quota if one
     * is defined and currently valid.
     */
    public final long getQuotaRemaining() {
        // Worked example: quota 1000, carryover 200, and prepaid 500 starting on day D for 30
        // days. Before the start, or once the period has ended, the result is 1200. From the start
        // until the end instant, it is 1700.
        long remaining = getQuota() + getQuotaCarryover();
        long imsi = this.imsi;
        long prepaidQuota = getPrepaidQuotaAt(imsi);
        if (prepaidQuota > 0) {
            long millis = System.currentTimeMillis();
            // A prepaid quota whose start date lies in the future is not counted yet.
            if (millis >= getPrepaidStartDateAt(imsi)) {
                // Obtain the prepaid end date
                long prepaidStartDate = getPrepaidStartDateAt(imsi);
                long prepaidEndDate;
                // A start date of 0 or less gives an end of 0. Since the current time is never
                // below 0, the prepaid quota is then never added.
                if (prepaidStartDate <= 0) {
                    prepaidEndDate = 0;
                } else {
                    // The end is the start date truncated to its day, in the plan start calendar's
                    // zone, plus the configured number of days. A start at noon on day D with 30
                    // days ends at the start of day D+30.
                    Calendar calendar = Util2.truncateToDay(Util2.getCalendarAt(prepaidStartDate,
                            getQuotaStartCalendarAt(imsi).getTimeZone()));
                    calendar.add(Calendar.DAY_OF_MONTH, getPrepaidNbDaysAt(imsi));
                    prepaidEndDate = calendar.getTimeInMillis();
                }
                // Strict comparison: at exactly the end instant, the prepaid quota is no longer
                // counted.
                if (millis < prepaidEndDate) { // Prepaid not expired
                    remaining += prepaidQuota;
                }
            }
        }
        return remaining;
    }

    public final long getQuota() {
        return getQuotaAt(imsi);
    }

    public final long getQuotaAt(long imsi) {
        // Default 1073741824, which is 2^30.
        return settingsStore.get(imsi, "quota", 1073741824L);
    }

    /** Returns the quota carried over from the previous period. */
    public final long getQuotaCarryover() {
        long imsi = this.imsi;
        return settingsStore.get(imsi, "quotaCarryover", 0L);
    }

    public final long getPrepaidQuota() {
        return getPrepaidQuotaAt(imsi);
    }

    private long getPrepaidQuotaAt(long imsi) {
        return settingsStore.get(imsi, "prepaidQuota", 0L);
    }

    public final void setPrepaidQuota(long prepaidQuota) {
        settingsStore.put(imsi, "prepaidQuota", prepaidQuota);
    }

    /** Returns the date at which the prepaid plan starts. */
    public final long getPrepaidStartDate() {
        return getPrepaidStartDateAt(imsi);
    }

    private long getPrepaidStartDateAt(long imsi) {
        return settingsStore.get(imsi, "prepaidStartDate", 0L);
    }

    /** Returns the prepaid plan duration in number of days. */
    public final int getPrepaidNbDays() {
        return getPrepaidNbDaysAt(imsi);
    }

    private int getPrepaidNbDaysAt(long imsi) {
        return settingsStore.get(imsi, "prepaidNbDays", 30);
    }

    /** Returns the current plan period type, from {@link QuotaPeriodType}. */
    public final int getQuotaPeriodType() {
        return getQuotaPeriodTypeAt(imsi);
    }

    public final int getQuotaPeriodTypeAt(long imsi) {
        // The stored value is an index, not the type: a stored 0 returns ONE. With nothing stored,
        // the lookup uses index 2 and returns THREE.
        return QuotaPeriodType.getValues()[settingsStore.get(imsi, "quotaPeriodType",
                defaultQuotaPeriodType - 1)];
    }

    /**
     * Returns the current plan period value, which interpretation depends on the plan's period
     * type.
     */
    public final int getQuotaPeriodValue() {
        return getQuotaPeriodValueAt(imsi);
    }

    public final int getQuotaPeriodValueAt(long imsi) {
        // Default 1. Its meaning depends on the period type returned above.
        return settingsStore.get(imsi, "quotaPeriodValue", 1);
    }

    /**
     * Returns the current plan start date, or today if none is stored.
     */
    public final Calendar getQuotaStartCalendar() {
        return getQuotaStartCalendarAt(imsi);
    }

    public final Calendar getQuotaStartCalendarAt(long imsi) {
        // -1 is the "never stored" marker, written nowhere else but used as the default here.
        long millis = settingsStore.get(imsi, "quotaCurrentStartTime", -1L);
        TimeZone planTz = getPlanTimeZoneAt(imsi);
        // With no stored start, returns Util2.truncateToDay(planTz), which the method's doc calls
        // today. Callers therefore never get null here, unlike getQuotaEndCalendar.
        return millis != -1 ? Util2.getCalendarAt(millis, planTz) : Util2.truncateToDay(planTz);
    }

    /**
     * Returns the current plan end date, or <code>null</code> if none is stored.
     */
    public final Calendar getQuotaEndCalendar() {
        long imsi = this.imsi;
        long millis = settingsStore.get(imsi, "quotaCurrentEndTime", -1L);
        // Returns null when no end was stored, so callers must handle null.
        return millis != -1 ? Util2.getCalendarAt(millis, getPlanTimeZoneAt(imsi)) : null;
    }

    /** Returns the plan time zone for local and WIFI usage, the roaming one otherwise. */
    public final TimeZone getTimeZoneForUsage(long imsi, Usage.NetworkType forUsage) {
        // LOCAL and WIFI use the plan zone. Every other network type falls to the roaming zone.
        switch (forUsage) {
            case LOCAL:
            case WIFI:
                return getPlanTimeZoneAt(imsi);
            default:
                return getRoamingTimeZoneAt(imsi);
        }
    }

    public final TimeZone getTimeZoneForUsageNow(Usage.NetworkType forUsage) {
        return getTimeZoneForUsage(imsi, forUsage);
    }

    /** Returns the local plan time zone. */
    public final TimeZone getPlanTimeZone() {
        return getPlanTimeZoneAt(imsi);
    }

    public final TimeZone getPlanTimeZoneAt(long imsi) {
        // TimeZone.getTimeZone returns GMT for an unknown ID, so a bad stored ID yields GMT rather
        // than an error.
        return TimeZone.getTimeZone(getLocalPlanTzIdAt(imsi));
    }

    public final String getLocalPlanTzId() {
        return getLocalPlanTzIdAt(imsi);
    }

    private String getLocalPlanTzIdAt(long imsi) {
        // The default is the device zone ID at call time, so while nothing is stored the plan zone
        // follows changes to the device zone.
        return settingsStore.get(imsi, "localPlanTZ", TimeZone.getDefault().getID());
    }

    /**
     * Returns the remaining quota for roaming usage, or zero if no roaming quota is defined.
     */
    public final long getRoamingQuotaRemaining() {
        // Worked example: roaming quota 500, carryover 50, and prepaid 100 active now gives 650. A
        // roaming quota of 0 gives 0, even when a carryover or prepaid amount is stored.
        long remaining = 0; // Default value returned if there is no roaming quota
        long roamingQuota = getRoamingQuota();
        if (roamingQuota != 0) {
            long roamingQuotaWithCarryover = roamingQuota + getRoamingQuotaCarryover();
            long imsi = this.imsi;
            long roamingPrepaidQuota = getRoamingPrepaidQuotaAt(imsi);
            if (roamingPrepaidQuota > 0) {
                long millis = System.currentTimeMillis();
                if (millis >= getRoamingPrepaidStartDateAt(imsi)) {
                    // Obtain the prepaid end date
                    long startDate = getRoamingPrepaidStartDateAt(imsi);
                    long endDate;
                    if (startDate <= 0) {
                        endDate = 0;
                    } else {
                        // The zone comes from getRoamingStartCalendarAt. When no roaming start is
                        // stored, that returns the local start calendar, so the plan zone is used
                        // instead of the roaming zone.
                        Calendar calendar = Util2.truncateToDay(Util2.getCalendarAt(startDate,
                                getRoamingStartCalendarAt(imsi).getTimeZone()));
                        calendar.add(Calendar.DAY_OF_MONTH, getRoamingPrepaidNbDaysAt(imsi));
                        endDate = calendar.getTimeInMillis();
                    }
                    // Strict comparison, as in getQuotaRemaining: the prepaid amount drops out at
                    // the end instant. A start of 0 or less never adds it.
                    if (millis < endDate) { // prepaid not expired
                        roamingQuotaWithCarryover += roamingPrepaidQuota;
                    }
                }

            }
            remaining = roamingQuotaWithCarryover;
        }
        return remaining;
    }

    /** Returns the roaming quota, or zero if none is configured (the default). */
    public final long getRoamingQuota() {
        return getRoamingQuotaAt(imsi);
    }

    public final long getRoamingQuotaAt(long imsi) {
        return settingsStore.get(imsi, "roamingQuota", 0L);
    }

    public final boolean hasRoamingQuota() {
        // Uses the same non-zero test that gates getRoamingQuotaRemaining.
        return getRoamingQuota() != 0;
    }

    /** Returns the roaming quota carried over from the previous period. */
    public final long getRoamingQuotaCarryover() {
        long imsi = this.imsi;
        return settingsStore.get(imsi, "roamingQuotaCarryover", 0L);
    }

    public final void setQuotaCarryover(long carryover) {
        settingsStore.put(imsi, "quotaCarryover", carryover);
    }

    public final void setRoamingQuotaCarryover(long carryover) {
        settingsStore.put(imsi, "roamingQuotaCarryover", carryover);
    }

    /** Stores the current local plan period of a SIM, as computed by the service. */
    public final void setPlanPeriodAt(long imsi, Calendar start, Calendar end) {
        // Only the millisecond values are stored. The Calendars' own zones are lost, and getters
        // rebuild them in the plan zone.
        settingsStore.put(imsi, "quotaCurrentStartTime", start.getTimeInMillis());
        settingsStore.put(imsi, "quotaCurrentEndTime", end.getTimeInMillis());
    }

    /** Stores the current roaming plan period of a SIM, as computed by the service. */
    public final void setRoamingPlanPeriodAt(long imsi, Calendar start, Calendar end) {
        // Stored the same way. getRoamingStartCalendarAt and getRoamingEndCalendar rebuild them in
        // the roaming zone.
        settingsStore.put(imsi, "roamingPlanCurrentStartTime", start.getTimeInMillis());
        settingsStore.put(imsi, "roamingPlanCurrentEndTime", end.getTimeInMillis());
    }

    /** End dates of the service's day, week and month periods, or null if none is stored. */
    public final Calendar getLocalDayEndDate() { return getPeriodEnd("localDayEndTime", getPlanTimeZone()); }
    public final Calendar getRoamingDayEndDate() { return getPeriodEnd("roamingDayEndTime", getRoamingTimeZone()); }
    public final Calendar getLocalWeekEndDate() { return getPeriodEnd("localWeekEndTime", getPlanTimeZone()); }
    public final Calendar getRoamingWeekEndDate() { return getPeriodEnd("roamingWeekEndTime", getRoamingTimeZone()); }
    public final Calendar getLocalMonthEndDate() { return getPeriodEnd("localMonthEndTime", getPlanTimeZone()); }
    public final Calendar getRoamingMonthEndDate() { return getPeriodEnd("roamingMonthEndTime", getRoamingTimeZone()); }
    /**
     * These setters write under the current IMSI. The getters above read them back through
     * getPeriodEnd, in the zone each one passes.
     */
    public final void setLocalDayEndDate(Calendar end) { settingsStore.put(imsi, "localDayEndTime", end.getTimeInMillis()); }
    public final void setRoamingDayEndDate(Calendar end) { settingsStore.put(imsi, "roamingDayEndTime", end.getTimeInMillis()); }
    public final void setLocalWeekEndDate(Calendar end) { settingsStore.put(imsi, "localWeekEndTime", end.getTimeInMillis()); }
    public final void setRoamingWeekEndDate(Calendar end) { settingsStore.put(imsi, "roamingWeekEndTime", end.getTimeInMillis()); }
    public final void setLocalMonthEndDate(Calendar end) { settingsStore.put(imsi, "localMonthEndTime", end.getTimeInMillis()); }
    public final void setRoamingMonthEndDate(Calendar end) { settingsStore.put(imsi, "roamingMonthEndTime", end.getTimeInMillis()); }

    /**
     * Uses this.imsi at call time and -1 as the unset marker, returning null when nothing is
     * stored.
     */
    private Calendar getPeriodEnd(String key, TimeZone tz) {
        long millis = settingsStore.get(imsi, key, -1L);
        return millis != -1 ? Util2.getCalendarAt(millis, tz) : null;
    }

    public final long getRoamingPrepaidQuota() {
        return getRoamingPrepaidQuotaAt(imsi);
    }

    private long getRoamingPrepaidQuotaAt(long imsi) {
        return settingsStore.get(imsi, "roamingPrepaidQuota", 0L);
    }

    /** Returns the date at which the prepaid roaming plan starts. */
    public final long getRoamingPrepaidStartDate() {
        return getRoamingPrepaidStartDateAt(imsi);
    }

    private long getRoamingPrepaidStartDateAt(long imsi) {
        return settingsStore.get(imsi, "roamingPrepaidStartDate", 0L);
    }

    /** Returns the prepaid roaming plan duration in number of days. */
    public final int getRoamingPrepaidNbDays() {
        return getRoamingPrepaidNbDaysAt(imsi);
    }

    private int getRoamingPrepaidNbDaysAt(long imsi) {
        return settingsStore.get(imsi, "roamingPrepaidNbDays", 30);
    }

    /** Returns the current roaming plan period type, from {@link QuotaPeriodType}. */
    public final int getRoamingPlanPeriodType() {
        return getRoamingPlanPeriodTypeAt(imsi);
    }

    public final int getRoamingPlanPeriodTypeAt(long imsi) {
        // With no roaming type stored, falls back to the local type's index. A local type TWO
        // gives default index 1, and VALUES[1] returns TWO again.
        return QuotaPeriodType.getValues()[settingsStore.get(imsi, "roamingPlanPeriodType",
                getQuotaPeriodTypeAt(imsi) - 1)];
    }

    public final int getRoamingPlanPeriodValue() {
        return getRoamingPlanPeriodValueAt(imsi);
    }

    /**
     * Returns the roaming plan period value, which interpretation depends on the plan's period
     * type.
     */
    public final int getRoamingPlanPeriodValueAt(long imsi) {
        // Defaults to the local plan's period value, so an unset roaming plan mirrors the local
        // one.
        return settingsStore.get(imsi, "roamingPlanPeriodValue", getQuotaPeriodValueAt(imsi));
    }

    /**
     * Returns the current roaming plan start date, or the local plan start date if none is stored.
     */
    public final Calendar getRoamingStartCalendar() {
        return getRoamingStartCalendarAt(imsi);
    }

    public final Calendar getRoamingStartCalendarAt(long imsi) {
        long millis = settingsStore.get(imsi, "roamingPlanCurrentStartTime", -1L);
        TimeZone roamingTz = getRoamingTimeZoneAt(imsi);
        // The fallback is the local start calendar, in the plan zone rather than the roaming zone.
        return millis != -1 ? Util2.getCalendarAt(millis, roamingTz) : getQuotaStartCalendarAt(imsi);
    }

    /**
     * Returns the roaming plan end date, or <code>null</code> if none is stored.
     */
    public final Calendar getRoamingEndCalendar() {
        long imsi = this.imsi;
        long millis = settingsStore.get(imsi, "roamingPlanCurrentEndTime", -1L);
        // Returns null when no roaming end is stored. Unlike the start, there is no local
        // fallback.
        return millis != -1 ? Util2.getCalendarAt(millis, getRoamingTimeZoneAt(imsi)) : null;
    }

    public final TimeZone getRoamingTimeZone() {
        return getRoamingTimeZoneAt(imsi);
    }

    public final TimeZone getRoamingTimeZoneAt(long imsi) {
        return TimeZone.getTimeZone(getRoamingTzIdAt(imsi));
    }

    public final String getRoamingTzIdAt(long imsi) {
        // Defaults to the device zone ID, evaluated at each call.
        return settingsStore.get(imsi, "roamingPlanTZ", TimeZone.getDefault().getID());
    }

    public final boolean isLocalIgnoreUploads() {
        return settingsStore.get(imsi, "ruleLocalIgnoreUploads", false);
    }

    public final boolean isLocalIgnore2G() {
        return settingsStore.get(imsi, "ruleLocalIgnore2G", false);
    }

    public final boolean isLocalIgnore4G() {
        return settingsStore.get(imsi, "ruleLocalIgnore4G", false);
    }

    public final boolean isLocalCountInPackages() {
        return settingsStore.get(imsi, "ruleLocalCountInPackages", false);
    }

    public final int getLocalPackageSize() {
        // Local and roaming rules use parallel keys but different defaults: package size 100 with
        // round-up on locally, 0 with round-up off for roaming.
        return settingsStore.get(imsi, "ruleLocalPackageSize", 100);
    }

    public final boolean isLocalRoundupTotal() {
        return settingsStore.get(imsi, "ruleLocalRoundupTotal", true);
    }

    public final boolean isLocalEnforceMinimumUsage() {
        return settingsStore.get(imsi, "ruleLocalEnforceMinimumUsage", false);
    }

    public final boolean isLocalIgnoreShortCx() {
        return settingsStore.get(imsi, "ruleLocalIgnoreShortCx", false);
    }

    public final int getLocalShortCxMaxDuration() {
        // The key is spelled with a lowercase "m" after "Cx". Any other code that writes this
        // setting must use the same spelling or the default 1 is read.
        return settingsStore.get(imsi, "ruleLocalShortCxmaxDuration", 1);
    }

    public final boolean isLocalIgnore3gToWifiDx() {
        return settingsStore.get(imsi, "ruleLocalIgnore3gToWifiDx", false);
    }

    public final boolean isLocalExcludeWeekEnd() {
        return settingsStore.get(imsi, "ruleLocalExcludeWeekEnd", false);
    }

    /** Empty when this option is not set. */
    public final String getLocalExcludeNightTimeInterval() {
        // Returns "" when the interval is not set, so callers test for empty rather than null.
        return settingsStore.get(imsi, "ruleLocalExcludeNightTimeInterval", "");
    }

    /** Empty when this option is not set. */
    public final String getLocalExcludeDayTimeInterval() {
        return settingsStore.get(imsi, "ruleLocalExcludeDayTimeInterval", "");
    }

    public final boolean isRoamingIgnoreUploads() {
        return settingsStore.get(imsi, "ruleRoamingIgnoreUploads", false);
    }

    public final boolean isRoamingCountInPackages() {
        return settingsStore.get(imsi, "ruleRoamingCountInPackages", false);
    }

    public final int getRoamingPackageSize() {
        return settingsStore.get(imsi, "ruleRoamingPackageSize", 0);
    }

    public final boolean isRoamingRoundupTotal() {
        return settingsStore.get(imsi, "ruleRoamingRoundupTotal", false);
    }

    public final boolean isRoamingEnforceMinimumUsage() {
        return settingsStore.get(imsi, "ruleRoamingEnforceMinimumUsage", false);
    }

    public final boolean isRoamingIgnoreShortCx() {
        return settingsStore.get(imsi, "ruleRoamingIgnoreShortCx", false);
    }

    public final int getRoamingShortCxMaxDuration() {
        return settingsStore.get(imsi, "ruleRoamingShortCxmaxDuration", 1);
    }

    public final boolean isRoamingIgnore3gToWifiDx() {
        return settingsStore.get(imsi, "ruleRoamingIgnore3gToWifiDx", false);
    }

    public final int getWarnLevel() {
        // Default 75, the same as getRoamingWarnLevel.
        return settingsStore.get(imsi, "warnLevel", 75);
    }

    public final void setWarnLevel(int warnLevel) {
        settingsStore.put(imsi, "warnLevel", warnLevel);
    }

    public final int getPollIntervalId() {
        return settingsStore.get(imsi, "pollIntervalId", 1);
    }

    public final int getAutoRefreshIntervalSecs() {
        // Refresh settings use the global key, so they stay the same across SIM changes.
        return settingsStore.get(-2L, "autoRefreshIntervalSecs", 2);
    }

    public final int getAutoRefreshPowerOffMinutes() {
        return settingsStore.get(-2L, "autoRefreshPowerOffMinutes", 3);
    }

    public final int getNotifIconVisibility() {
        // The stored value is an index. With nothing stored, index 1 gives TWO.
        return NotifIconVisibility.getValues()[settingsStore.get(imsi, "notifIconVisibility",
                defaultNotifIconVisibility - 1)];
    }

    public final boolean isNotifHideOnSecureLockScreen() {
        return settingsStore.get(imsi, "notifHideOnSecureLockScreen", false);
    }

    public final boolean isSmsAlertsOn() {
        return settingsStore.get(imsi, "smsAlertsOn", false);
    }

    public final String getSmsAlertsDestPhoneNumber() {
        // Defaults to the cleaned line1 number, which may be "" when the telephony service reports
        // none.
        return settingsStore.get(imsi, "smsAlertsDestPhoneNumber", getLine1Number2());
    }

    /**
     * Returns <code>true</code> if SMS reports must be sent out, <code>false</code> otherwise
     * (the default).
     */
    public final boolean isSmsReportsOn() {
        return isSmsReportsOnAt(imsi);
    }

    /** Same as isSmsReportsOn(), but for a specific IMSI. */
    public final boolean isSmsReportsOnAt(long imsi) {
        return settingsStore.get(imsi, "smsReportsOn", false);
    }

    public final String getSmsReportsDestPhoneNumber() {
        return getSmsReportsDestPhoneNumberAt(imsi);
    }

    public final String getSmsReportsDestPhoneNumberAt(long imsi) {
        // Same default as the SMS alert number: the cached line1 number, possibly empty.
        return settingsStore.get(imsi, "smsReportsDestPhoneNumber", getLine1Number2());
    }

    public final int getSmsReportsTime() {
        return getSmsReportsTimeAt(imsi);
    }

    public final int getSmsReportsTimeAt(long imsi) {
        return settingsStore.get(imsi, "smsReportsTime", 900);
    }

    public final boolean shouldVibrate() {
        return settingsStore.get(imsi, "notifShouldVibrate", true);
    }

    public final int getNotifUsageDisplayMode() {
        // The stored index maps back to a mode. With nothing stored, index 0 gives ONE.
        return NotifUsageDisplayMode.getValues()[settingsStore.get(imsi, "notifUsageDisplayMode",
                defaultNotifUsageDisplayMode - 1)];
    }

    public final boolean isAutoDisableMobileNetwork() {
        return settingsStore.get(imsi, "autoDisableMobileNetwork", false);
    }

    public final void clearAutoDisableMobileNetwork() {
        // Writes false instead of removing the key, so later reads see the stored false, not the
        // default.
        settingsStore.put(imsi, "autoDisableMobileNetwork", false);
    }

    public final AutoDisableTechnology getAutoDisableTechnology() {
        // The stored ordinal indexes values(). With nothing stored, ordinal 0 gives UNKNOWN.
        return AutoDisableTechnology.values()[settingsStore.get(imsi, "autoDisableTechnology",
                defaultAutoDisableTechnology.ordinal())];
    }

    public final boolean isAutoDisableOnQuotaUsed() {
        return settingsStore.get(imsi, "autoDisableOnQuotaUsed", false);
    }

    public final int getAutoDisableQuotaThresholdPct() {
        // All four auto-disable thresholds default to 99.
        return settingsStore.get(imsi, "autoDisableQuotaThresholdPct", 99);
    }

    public final boolean isAutoDisableOnRoamingQuotaUsed() {
        return settingsStore.get(imsi, "autoDisableOnRoamingQuotaUsed", false);
    }

    public final int getAutoDisableRoamingQuotaThresholdPct() {
        return settingsStore.get(imsi, "autoDisableRoamingQuotaThresholdPct", 99);
    }

    public final boolean isAutoDisableOnDayQuotaUsed() {
        return settingsStore.get(imsi, "autoDisableOnDayQuotaUsed", false);
    }

    public final int getAutoDisableDayQuotaThresholdPct() {
        return settingsStore.get(imsi, "autoDisableDayQuotaThresholdPct", 99);
    }

    public final boolean isAutoDisableOnDayRoamingQuotaUsed() {
        return settingsStore.get(imsi, "autoDisableOnDayRoamingQuotaUsed", false);
    }

    public final int getAutoDisableDayRoamingQuotaThresholdPct() {
        return settingsStore.get(imsi, "autoDisableDayRoamingQuotaThresholdPct", 99);
    }

    public final boolean isAutoDisableOnEndPeriod() {
        return settingsStore.get(imsi, "autoDisableOnEndPeriod", false);
    }

    public final boolean isAutoDisableOnEndRoamingPeriod() {
        return settingsStore.get(imsi, "autoDisableOnEndRoamingPeriod", false);
    }

    public final boolean isAutoDisableOnEndDay() {
        return settingsStore.get(imsi, "autoDisableOnEndDay", false);
    }

    public final boolean isAutoReenableMobileNetwork() {
        // Unlike the other auto-disable flags, this one defaults to true.
        return settingsStore.get(imsi, "autoReenableMobileNetwork", true);
    }

    public final boolean isKeepMmsEnabled() {
        return settingsStore.get(imsi, "apndroidKeepMmsEnabled", false);
    }

    public final int getRoamingWarnLevel() {
        return settingsStore.get(imsi, "roamingWarnLevel", 75);
    }

    public final boolean isCountRoamingUsageAsLocal() {
        return settingsStore.get(imsi, "countRoamingUsageAsLocal", false);
    }

    public final boolean isHideRoamingSection() {
        return settingsStore.get(imsi, "hideRoamingSection", false);
    }

    public final boolean isWifiFilterOnSsid() {
        return settingsStore.get(imsi, "wifiFilterOnSsid", false);
    }

    public final String getWifiFilteredSsid() {
        return settingsStore.get(imsi, "wifiFilteredSsid", "");
    }

    public final boolean isWifiCountedAsMobile() {
        return settingsStore.get(imsi, "wifiCountedAsMobile", false);
    }

    /** True when the Wi-Fi day counter is not raised to the NetworkStats day total. */
    public final boolean isWifiDayAdjustDisabled() {
        // Global key: one value for all SIMs.
        return settingsStore.get(-2L, "wifiDayAdjustDisabled", false);
    }

    public final boolean isSimDisableSwitchNotifs() {
        return settingsStore.get(-2L, "simDisableSwitchNotifs", false);
    }

    public final boolean isDisableUnkillableAppNotifs() {
        return settingsStore.get(-2L, "disableUnkillableAppNotifs", false);
    }

    public final void setDisableUnkillableAppNotifs(boolean disableUnkillableAppNotifs) {
        settingsStore.put(-2L, "disableUnkillableAppNotifs", disableUnkillableAppNotifs);
    }

    public final boolean isDisableReminderOnStart() {
        return settingsStore.get(-2L, "disableReminderOnStart", false);
    }

    public final boolean isShowBillableOnly() {
        return settingsStore.get(imsi, "showBillableOnly", false);
    }

    public final PredictionMethod getPredictionMethod() {
        // The stored ordinal indexes values(). With nothing stored, AMNESIC's ordinal is used.
        return PredictionMethod.values()[settingsStore.get(imsi, "predictionMethod",
                defaultPredictionMethod.ordinal())];
    }

    public final int getMovingAvgNbDays() {
        return settingsStore.get(imsi, "movingAvgNbDays", 30);
    }

    public final int getDisablerWgtIconStyle() {
        // Same index pattern: with nothing stored, index 0 gives ONE.
        return WidgetIconStyle.getValues()[settingsStore
                .get(imsi, "disablerWgtIconStyle", defaultWidgetIconStyle - 1)];
    }

    public final boolean isAutoBackup() {
        return settingsStore.get(imsi, "autoBackup", false);
    }

    public final boolean isUseWhiteText() {
        return settingsStore.get(-2L, "useWhiteText", false);
    }

    public final boolean isUseWhiteNotifIcon() {
        return settingsStore.get(-2L, "useWhiteNotifIcon", false);
    }

    public final String getTheme() {
        return settingsStore.get(-2L, "theme", getDefaultTheme());
    }

    public final String getDefaultTheme() {
        if (cachedThemeName == null) {
            // Decided on the first call only. If the app is still marked as just installed then,
            // the default is "light" for the rest of the process, otherwise "dark".
            cachedThemeName = isJustInstalled() ? "light" : "dark";
        }
        return cachedThemeName;
    }

    public final String getLanguage() {
        // With nothing stored, returns the current locale tag, evaluated at each call.
        return settingsStore.get(-2L, "language", Util2.getCurrentLocaleTag(context));
    }

    /** Returns the first day of week, initializing the setting with the default if unset. */
    public final int getFirstDayOfWeek() {
        // -1 is the unset marker, since the default value is never -1 itself.
        int firstDayOfWeek = settingsStore.get(-2L, "firstDayOfWeek", -1);
        if (firstDayOfWeek == -1) { // the setting is unset
            firstDayOfWeek = defaultFirstDayOfWeek;
            // Storing the default fixes the value for later reads, and Util2's cache is updated to
            // match.
            settingsStore.put(-2L, "firstDayOfWeek", firstDayOfWeek);
            Util2.setFirstDayOfWeekCache(firstDayOfWeek);
        }
        return firstDayOfWeek;
    }

    /** Returns the salt, generating and storing it (and resetting the password) if there is none. */
    public final byte[] getSalt() {
        byte[] salt;
        // Stored as a Base64 string under the global key. null means no salt has been made yet.
        String saltString = settingsStore.get(-2L, "salt", null);
        if (saltString == null) {
            try {
                salt = CryptoUtil.generateSalt();
            } catch (NoSuchAlgorithmException e) {
                throw new LoggedException(e, LOG_TAG, "Can't generate salt: %s", e);
            }
            String encodedSalt = Base64.encodeBase64(salt);
            // The salt is stored before setPassword runs. An encryption that triggered this call
            // then finds the salt already present and does not generate another.
            settingsStore.put(-2L, "salt", encodedSalt);
            // Resets the password to "", which setPassword stores without encrypting, so this does
            // not call back into getSalt.
            setPassword("");

        } else {
            // Decodes the stored Base64 back to the same bytes on every later call.
            salt = Base64.decodeBase64(saltString);
        }
        return salt;
    }

    public final String getPassword() {
        return settingsStore.get(-2L, "password", "");
    }

    public final void setPassword(String password) {
        // "" is stored unencrypted, which is what hasNoPassword compares against.
        if (!password.equals("")) { // "" isn't encrypted
            password = encryptPassword(password);
        }
        settingsStore.put(-2L, "password", password);
    }

    public final boolean hasNoPassword() {
        // True only when the stored value is exactly "". An encrypted password is never empty,
        // being Base64 of the cipher output.
        return getPassword().equals("");
    }

    public final String encryptPassword(String password) {
        if (!password.equals("")) { // "" isn't encrypted
            try {
                // Trace for the first password with no salt yet: getSalt generates and stores a
                // salt and stores "" as the password. This method then encrypts with that salt,
                // and setPassword overwrites the "" with the result. Any failure is rethrown as
                // LoggedException.
                password = Base64.encodeBase64(CryptoUtil.encrypt(password, getSalt()));
            } catch (Exception e) {
                throw new LoggedException(e, LOG_TAG, "Can't encrypt password: %s", e);
            }
        }
        return password;
    }

    public final String getSmsPasswordDestPhoneNumber() {
        return settingsStore.get(imsi, "smsPasswordDestPhoneNumber", getLine1Number2());
    }

    /**
     * Returns <code>true</code> if the old counting interface must be used. A value stored for the
     * current SIM card is moved to the global settings.
     */
    public final boolean isUseOldCountingInterface() {
        boolean useUbaApi;
        // The two-argument get returns null when the key is absent. A value found under the SIM is
        // copied to the global key and removed, so the move happens once.
        if (settingsStore.get(imsi, "useOldCountingInterface") != null) {
            useUbaApi = settingsStore.get(imsi, "useOldCountingInterface", false);
            settingsStore.remove(imsi, "useOldCountingInterface");
            settingsStore.put(-2L, "useOldCountingInterface", useUbaApi);
        } else {
            // With nothing stored, falls back to the class-initialization default, taken from
            // isAvailable.
            useUbaApi = settingsStore.get(-2L, "useOldCountingInterface",
                    useOldCountingInterfaceDefault);
        }
        return useUbaApi;
    }

    public final void setUseOldCountingInterface(boolean useOldCountingInterface) {
        settingsStore.put(-2L, "useOldCountingInterface", useOldCountingInterface);
    }

    public final String getUbaAltStatsSourceId() {
        return settingsStore.get(-2L, "ubaAltStatsSourceId",
                SettingsManager.noAltStatsSourceId);
    }

    public final void clearUbaAltStatsSourceId() {
        settingsStore.remove(-2L, "ubaAltStatsSourceId");
    }

    public final boolean isForegroundService() {
        return settingsStore.get(-2L, "foregroundService", false);
    }

    public final boolean isCountWimaxAsMobile() {
        return settingsStore.get(imsi, "countWimaxAsMobile", false);
    }

    public final boolean isUseUbaAsGlobalUsage() {
        return settingsStore.get(-2L, "useUbaAsGlobalUsage", useUbaAsGlobalUsageDefault);
    }

    /** Returns the forced IMSI, or 0 if none is set. */
    public final long getForcedImsi() {
        return settingsStore.get(-2L, "forcedImsi", 0L);
    }

    public static long getForcedImsiFor(Context context) {
        // Works before the singleton exists by reading the DAO directly with the same key and
        // default as getForcedImsi.
        return instance != null ? instance.getForcedImsi()
                : SettingsDao.getInstance(context).get(-2L,
                        "forcedImsi", 0L);
    }

    /**
     * Enables the old counting interface, then disables it again on the listed devices.
     *
     * @return <code>true</code> if the setting has changed
     */
    public final boolean toggleOldCountingInterface() {
        // Traces: on a device not in the list at API 21 or higher, false becomes true and the
        // method returns true. On a listed device, the value is set to true and then back to
        // false, so starting from false it returns false. Below API 21, both calls do nothing.
        boolean old = isUseOldCountingInterface();
        applyCountingInterface(null, true);
        applyCountingInterface(new Class[] {
                SamsungGalaxyS4MiniDevice.class, SamsungGalaxyS5G900FDevice.class, SamsungGalaxyS6EdgeLTEADevice.class
        }, false);
        return isUseOldCountingInterface() != old;
    }

    /**
     * On API level 21 and above, sets the old counting interface setting to
     * <code>useOldInterface</code>; when <code>affectedDevices</code> is given, only if the current
     * device is one of them.
     *
     * @return <code>true</code> if the setting has changed, <code>false</code> otherwise.
     */
    private boolean applyCountingInterface(Class<?>[] affectedDevices, boolean useOldInterface) {
        boolean changed = false;
        // Below API 21 nothing changes and the result is false.
        if (AppConstants.sdkVersion >= 21) {
            boolean wasEnabled = isUseOldCountingInterface();
            if (affectedDevices != null) {
                Class currentDeviceClass = getCachedPlatformSupport().getClass();
                boolean affected = false;
                for (Class<?> affectedDevice : affectedDevices) {
                    // isAssignableFrom also matches subclasses of the listed device classes.
                    if (affectedDevice.isAssignableFrom(currentDeviceClass)) {
                        affected = true;
                        break;
                    }
                }
                if (!affected) {
                    // On an unlisted device, the requested value is replaced by the current one,
                    // so changed is false.
                    useOldInterface = wasEnabled;
                }
            }
            changed = useOldInterface != wasEnabled;
            if (changed) {
                setUseOldCountingInterface(useOldInterface);
            }
        }
        return changed;
    }

    /**
     * @return The subsections visibility bitmask for the local section and <code>period</code>.
     */
    public final int getReportLocalSubsectionsVisibility(Usage.Period period) {
        // The key is the prefix joined to the period, giving one bitmask per period. The default 7
        // sets the three lowest bits.
        return settingsStore.get(imsi, "reportLocalSubsectionsVisibility" + period, 7);
    }

    public final void setReportLocalSubsectionsVisibility(Usage.Period period, int visibility) {
        settingsStore.put(imsi, "reportLocalSubsectionsVisibility" + period, visibility);
    }

    /**
     * @return The subsections visibility bitmask for the roaming section and <code>period</code>.
     */
    public final int getReportRoamingSubsectionsVisibility(Usage.Period period) {
        // Same key scheme as the local section, with the default 7.
        return settingsStore.get(imsi, "reportRoamingSubsectionsVisibility" + period, 7);
    }

    public final void setReportRoamingSubsectionsVisibility(Usage.Period period, int visibility) {
        settingsStore.put(imsi, "reportRoamingSubsectionsVisibility" + period, visibility);
    }

    /**
     * @return The subsections visibility bitmask for the WIFI section and <code>period</code>.
     */
    public final int getReportWifiSubsectionsVisibility(Usage.Period period) {
        // The Wi-Fi default 4 sets only the third-lowest bit.
        return settingsStore.get(imsi, "reportWifiSubsectionsVisibility" + period, 4);
    }

    public final void setReportWifiSubsectionsVisibility(Usage.Period period, int visibility) {
        settingsStore.put(imsi, "reportWifiSubsectionsVisibility" + period, visibility);
    }

    /**
     * @return The {@link ReportGraphStyle} to use to display the usage graph for the specified
     *         usage type.
     * @throws LoggedException if <code>usageType</code> is not local or roaming.
     */
    public final int getReportGraphStyle(Usage.Period period, Usage.NetworkType usageType) {
        final String key;
        final int defaultValue;
        // Only LOCAL and ROAMING have graph keys. Any other type throws before the store is read.
        switch (usageType) {
            case LOCAL: key = "reportGraphStyle"; defaultValue = localGraphStyle; break;
            case ROAMING: key = "reportRoamingGraphStyle"; defaultValue = roamingGraphStyle; break;
            default: throw new LoggedException(LOG_TAG, "getReportGraphStyle: unsupported usageType (%s)", usageType);
        }
        // The key gets the period appended. The stored index maps back to a style, and index 0
        // gives ONE.
        return ReportGraphStyle.getValues()[settingsStore.get(imsi, key + period, defaultValue
                - 1)];
    }

    /**
     * @return The number of times the report graphs have been clicked.
     */
    public final int getReportGraphClickCnt() {
        return settingsStore.get(imsi, "reportGraphClickCnt", 0);
    }

    /**
     * @return The number of times a report period has been long-clicked.
     */
    public final int getLongClickCount() {
        return settingsStore.get(-2L, "reportLongClickCnt", 0);
    }

    public final void incrementLongClickCount() {
        // Reads the count and then writes count + 1. The first call stores 1.
        settingsStore.put(-2L, "reportLongClickCnt", getLongClickCount() + 1);
    }

    public final int getHistoryCountingMode() {
        // The stored number is used directly as an index into Usage.IntKind.getValues().
        return Usage.IntKind.getValues()[settingsStore.get(imsi, "historyCountingMode",
                defaultHistoryCountingMode)];
    }

    public final void setHistoryCountingMode(int historyCountingMode) {
        // Stores one less than the given mode, the same shift the default uses. Passing 1 stores
        // index 0.
        settingsStore.put(imsi, "historyCountingMode", historyCountingMode - 1);
    }

    public final Usage.NetworkType getHistoryUsageType() {
        // The stored ordinal indexes Usage.NetworkType.values().
        return Usage.NetworkType.values()[settingsStore.get(imsi, "historyUsageType",
                defaultHistoryUsageType)];
    }

    public final void setHistoryShowClickToEnlargeHint(boolean hintMustBeShown) {
        settingsStore.put(imsi, "historyShowClickToEnlargeHint", hintMustBeShown);
    }

    public final void setHistoryUsageType(Usage.NetworkType historyUsageType) {
        settingsStore.put(imsi, "historyUsageType", historyUsageType.ordinal());
    }

    public final DisplayMode getUsageByAppDisplayMode() {
        // The stored ordinal indexes DisplayMode.values(). The setter below writes the ordinal.
        return DisplayMode.values()[settingsStore.get(imsi, "usageByAppDisplayMode",
                defaultUsageByAppDisplayMode.ordinal())];
    }

    public final void setUsageByAppDisplayMode(DisplayMode usageByAppDisplayMode) {
        settingsStore.put(imsi, "usageByAppDisplayMode", usageByAppDisplayMode.ordinal());
    }

    public final SortOrder getUsageByAppSortOrder() {
        // Same ordinal scheme, applied to SortOrder.
        return SortOrder.values()[settingsStore.get(imsi, "usageByAppSortOrder",
                defaultUsageByAppSortOrder.ordinal())];
    }

    public final void setUsageByAppSortOrder(SortOrder usageByAppSortOrder) {
        settingsStore.put(imsi, "usageByAppSortOrder", usageByAppSortOrder.ordinal());
    }

    public final boolean isUsageByAppHideZeroUsage() {
        return settingsStore.get(imsi, "usageByAppHideZeroUsage", false);
    }

    public final void setUsageByAppHideZeroUsage(boolean hideZeroUsage) {
        settingsStore.put(imsi, "usageByAppHideZeroUsage", hideZeroUsage);
    }

    /** True until clearUsageByAppFirstUse() is called. */
    public final boolean isUsageByAppFirstUse() {
        // Global key. Reads true until clearUsageByAppFirstUse stores false.
        return settingsStore.get(-2L, "usageByAppFirstUse", true);
    }

    public final void clearUsageByAppFirstUse() {
        settingsStore.put(-2L, "usageByAppFirstUse", false);
    }

    /** Comma-separated package names of the apps restricted to Wi-Fi; empty if none. */
    public final String getAppsRestrictedToWifi() {
        // Global key. Returns "" when no app is restricted.
        return settingsStore.get(-2L, "appsRestrictedToWifi", "");
    }

    public final void setAppsRestrictedToWifi(String packageList) {
        settingsStore.put(-2L, "appsRestrictedToWifi", packageList);
    }

    /**
     * Same 1-based constant table as the other style classes: index i holds i+1, and getValues
     * returns a copy.
     */
    public static final class UsageByAppSortOrder {
        public static final int ONE = 1, TWO = 2, THREE = 3, FOUR = 4;

        private static final int[] VALUES = new int[] { //
        ONE, TWO, THREE, FOUR
        };

        public static int[] getValues() {
            return VALUES.clone();
        }

        protected UsageByAppSortOrder() { /* Prevent instantiation */}
    }
}
