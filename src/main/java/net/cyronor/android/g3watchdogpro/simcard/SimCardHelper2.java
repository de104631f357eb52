/*
 * Works out which SIM card IMSI the app uses and records SIM switches. readImsi reads the
 * single-SIM subscriber ID or derives a pseudo value. getImsiToUse puts a forced IMSI from
 * settings, the freshly read value and the persisted one behind a one-second cache guarded by
 * ourLock. When a newly read IMSI differs from the persisted one, hasImsiChanged hands it to
 * onImsiChanged, which persists it, updates settings and the cache, broadcasts ACTION_SIM_SWITCHED
 * and may post a notification. getSimCards lists SIM slots through multi-SIM calls looked up by
 * reflection, and getAllSimCards merges them with the stored SIM cards.
 */
package net.cyronor.android.g3watchdogpro.simcard;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.RawUsageDaoImpl;
import net.cyronor.android.g3watchdogpro.usage.RawUsageProvider;
import net.cyronor.android.g3watchdogpro.util.TechParamsHelper;
import net.cyronor.android.g3watchdogpro.util.Util2;

public final class SimCardHelper2 {

    /**
     * Serializable value holder for one SIM card; every public constructor goes through the
     * private one, so a null IMSI always becomes 0 (NO_IMSI) and an unspecified name or
     * subscription number stays null.
     */
    public static final class SimCardInfo implements Serializable {
        private SimCardInfo(final Long p_imsi, final String p_displayName, final Long p_subscriptionNumber) {
            super();
            imsi = p_imsi != null ? p_imsi : 0;
            displayName = p_displayName;
            subscriptionNumber = p_subscriptionNumber;
        }
        // IMSI of SIM card
        public long imsi;
        // SIM card display name
        public String displayName;
        // Subscription number or null
        public Long subscriptionNumber;
        public SimCardInfo(final Long p_imsi, final String p_displayName) {
            this(p_imsi, p_displayName, null);
        }
        public SimCardInfo(final Long p_imsi, final Long p_subscriptionNumber) {
            this(p_imsi, null, p_subscriptionNumber);
        }
        public SimCardInfo(final Long p_imsi) {
            this(p_imsi, null, null);
        }
    }

    private static final String TAG = "3gwp.SimCardHelper";

    /** No IMSI */
    /* package */ static final long  NO_IMSI          = 0;
    /** IMSI of not known SIM card (not stored previously) */
    /* package */ static final long  NONSTORED_IMSI = -1;

    private static final long EMULATOR_IMSI = 111111111111111L;
    /**
     * The device model is compared once at class load; when it matches, readImsi and getImsiToUse
     * return EMULATOR_IMSI without touching the telephony service.
     */
    private static boolean ourIsEmulator = Build.MODEL.equals("sdk");
    /** SIM card IMSI cache (-50: nothing cached) */
    private static long ourCachedImsi = -50;
    /** SIM card IMSI cache expiry date */
    private static long ourCacheExpiry;
    /** Lock for coordinating IMSI changes */
    private static Object ourLock = new Object();

    // multi-SIM API initialization
    private static boolean ourMultiSimApiAvailable = false;
    private static Class<?> ourSubscriptionMngrCls = null;
    private static Class<?> ourSubscriptionInfoCls = null;
    private static Method ourSubscriptionMngrFromMethod = null;
    private static Method ourGetPhoneCountMethod = null;
    private static Method ourGetActiveSubscriptionInfoCountMethod = null;
    private static Method ourGetSimSlotSubscriptionMethod = null;
    private static Method ourGetSubscriptionIdMethod = null;
    private static Method ourGetCarrierNameMethod = null;
    private static Method ourGetSubscriberIdForSlotMethod = null;
    static {
        // Multi-SIM calls are looked up by reflection only on API level 22 and above; any missing
        // class or method lands in the catch and leaves ourMultiSimApiAvailable false, so
        // getSimCards uses its single-SIM handling. Some Method fields may already be set by then,
        // but only the flag decides which path is taken.
        if (Build.VERSION.SDK_INT >= 22) {
            try {
                ourGetSubscriberIdForSlotMethod = TelephonyManager.class.getMethod(
                        "getSubscriberId", int.class);
                ourGetPhoneCountMethod = TelephonyManager.class.getMethod("getPhoneCount");
                ourSubscriptionMngrCls = Class.forName("android.telephony.SubscriptionManager");
                ourSubscriptionMngrFromMethod = ourSubscriptionMngrCls.getMethod("from", Context.class);
                ourGetActiveSubscriptionInfoCountMethod = ourSubscriptionMngrCls.getMethod(
                        "getActiveSubscriptionInfoCount");
                ourGetSimSlotSubscriptionMethod = ourSubscriptionMngrCls.getMethod(
                        "getActiveSubscriptionInfoForSimSlotIndex", int.class);

                ourSubscriptionInfoCls = Class.forName("android.telephony.SubscriptionInfo");
                ourGetSubscriptionIdMethod = ourSubscriptionInfoCls.getMethod("getSubscriptionId");
                ourGetCarrierNameMethod = ourSubscriptionInfoCls.getMethod("getCarrierName");

                // Set last, so it is true only when every lookup above succeeded.
                ourMultiSimApiAvailable = true;
            } catch (final Exception ex) {
                // multi-SIM API not available on this system
            }
        }
    }


    //=== Public API ==============================================================

    /**
     * Reads the IMSI of the current SIM card. Without IMSI, returns a CDMA pseudo IMSI on CDMA networks,
     * else {@link #NO_IMSI}.
     *
     * @see #NO_IMSI
     */
    public static long readImsi(final Context ctx) {
        long ret;
        if (ourIsEmulator) {
            ret = EMULATOR_IMSI;
        } else {
            final TelephonyManager mngr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = null;
            imsi = mngr.getSubscriberId();
            // A blank subscriber ID counts as absent, so it goes to the network-type check instead
            // of reaching parseImsi, which throws on a string with no digits.
            if (imsi != null && imsi.trim().length() == 0) {
                imsi = null;
            }
            if (imsi != null) {
                ret = parseImsi(imsi);
            } else {
                // No IMSI: check network type
                final int netType = mngr.getNetworkType();
                switch (netType) {
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    // CDMA networks: pseudo IMSI -3
                    ret = NONSTORED_IMSI - 2;
                    break;
                // Any other network type without a subscriber ID yields NO_IMSI, which
                // getImsiToUse treats as "nothing read" and replaces by the stored IMSI.
                default:
                    ret = NO_IMSI;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the IMSI to use: the forced IMSI if any, else the IMSI read from the SIM card, else the stored one.
     *
     * @param p_skipChangeRecording true to not record a newly read IMSI as the last SIM card's IMSI
     */
    public static long getImsiToUse(final Context ctx, final boolean p_forceReadingImsi,
                                    final boolean p_skipChangeRecording) {
        final long ret;
        if (ourIsEmulator) {
            ret = EMULATOR_IMSI;
        } else {
            // The whole lookup runs under ourLock, which onImsiChanged also takes; Java monitors
            // are reentrant, so the nested call through hasImsiChanged does not block.
            synchronized (ourLock) {
                // The cache is used only when reading is not forced, something was cached (-50
                // marks empty) and the 1000 ms window has not passed; e.g. filled at t=5000, it
                // answers calls up to t=5999.
                final long nowMillis = System.currentTimeMillis();
                // Get cached value if possible
                if ((! p_forceReadingImsi) && (ourCachedImsi != -50)
                        && (nowMillis < ourCacheExpiry)) {
                    ret = ourCachedImsi;
                } else {
                    //_1 # see if there's a forced IMSI specified
                    long imsiToUse = SettingsManager.getForcedImsiFor(ctx);
                    // A non-zero forced IMSI is returned as is; the cache update below sits inside
                    // this branch, so a forced value is neither cached nor recorded as a SIM
                    // change.
                    if (imsiToUse == NO_IMSI) {
                        //_2 # no forced IMSI => read it
                        imsiToUse = readImsi(ctx);
                        if (imsiToUse == NO_IMSI) {
                            //_3 # no IMSI => use stored IMSI
                            imsiToUse = TechParamsHelper.getLong(ctx, "imsi");
                            if (imsiToUse == NO_IMSI) {
                                //_4 # stored imsi should NOT be NO_IMSI
                                Log.w(TAG, String.format(
                                        "getImsiToUse: stored imsi should NOT be NO_IMSI (%d) => deleted stored imsi",
                                        NO_IMSI));
                                TechParamsHelper.remove(ctx, "imsi");
                                // NONSTORED_IMSI (-1) marks that no IMSI is known; isValidImsi
                                // rejects it and onImsiChanged ignores it.
                                imsiToUse = NONSTORED_IMSI;
                            }
                        } else if (! p_skipChangeRecording) {
                            // Only a freshly read IMSI is compared with the stored one; the
                            // stored-IMSI fallback above never records a change.
                            hasImsiChanged(ctx, imsiToUse);
                        }
                        // update cache
                        ourCachedImsi = imsiToUse;
                        // Read and fallback results alike are kept for one second; onImsiChanged
                        // may already have set ourCachedImsi to the same value.
                        ourCacheExpiry = nowMillis + 1000;
                    }
                    ret = imsiToUse;
                }
            }
        }
        return ret;
    }

    public static long getImsi(final Context ctx) {
        return getImsiToUse(ctx, false, false);
    }

    /**
     * Returns true if IMSI is considered as valid, e.g. for setting notification icon.
     */
    public static boolean isValidImsi(final long p_imsi) {
        // Zero and the negative pseudo values (-1 not stored, -3 CDMA) are invalid; EMULATOR_IMSI
        // is positive and therefore valid.
        return p_imsi > 0;
    }

    /**
     * Strings of 9 or more characters keep their first and last three: 123456789012345 becomes
     * "123...345"; shorter ones such as "-3" or "12345678" are returned whole.
     */
    public static String abbreviateImsi(final long p_imsi) {
        final String imsi = Long.toString(p_imsi);
        final int length = imsi.length();
        return (length < 9) ? imsi : String.format("%s...%s", imsi.substring(0, 3), imsi.substring(length - 3));
    }

    /**
     * Returns the stored SIM cards plus the current ones not stored yet, sorted by IMSI.
     */
    public static SimCardInfo[] getAllSimCards(final Context ctx, final SettingsManager p_settingsMngr) {
        // Get *all* SimCardInfo-s from stored values
        final RawUsageProvider rawUsageDao = RawUsageDaoImpl.getInstance(ctx, p_settingsMngr);
        final SimCardInfo[] cachedSimCards = rawUsageDao.getSimCards(true);

        // Add non-cached values
        final List<SimCardInfo> result = new ArrayList<>(Arrays.asList(cachedSimCards));
        // A current slot is appended only if it has an IMSI and no stored card has the same one,
        // so stored entries win for their display name and subscription number.
        for (final SimCardInfo simCard: getSimCards(ctx)) {
            final long imsi = simCard.imsi;
            // Empty slots come back from getSimCards with IMSI 0 and are skipped.
            if (imsi != NO_IMSI) {
                boolean cached = false;
                for (final SimCardInfo testedSimCard: cachedSimCards) {
                    if (testedSimCard.imsi == imsi) {
                        cached = true;
                        break;
                    }
                }
                if (! cached) {
                    result.add(simCard);
                }
            }
        }

        // Sort by IMSI
        Collections.sort(result, new Comparator<SimCardInfo>() {
            @Override
            public int compare(final SimCardInfo lhs, final SimCardInfo rhs) {
                // Ascending numeric order, so any negative pseudo IMSI sorts before real ones.
                return Long.valueOf(lhs.imsi).compareTo(rhs.imsi);
            }
        });

        // Convert and return
        return result.toArray(new SimCardInfo[result.size()]);
    }


    //=== SIM slots ===============================================================

    public static SimCardInfo[] getSimCards(final Context ctx) {
        final TelephonyManager mngr =
                (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Subscription manager and number of SIM slots
        Object subscriptionMngr = null;
        // Stays 1 unless getPhoneCount succeeds; the array below has one entry per slot, and every
        // entry is filled before returning.
        int slotCount = 1;
        boolean multiSimInfoAvailable = false;
        if (ourMultiSimApiAvailable) {
            try {
                // The null target is there because "from" is static; if it or getPhoneCount
                // throws, multiSimInfoAvailable stays false and the single-SIM path is tried.
                subscriptionMngr = ourSubscriptionMngrFromMethod.invoke(null, ctx);
                slotCount = (Integer) ourGetPhoneCountMethod.invoke(mngr);
                multiSimInfoAvailable = true;
            } catch (final Exception ex) {
                Log.w(TAG, String.format("Unable to get the number of SIM card slots: %s", ex));
            }
        }

        final SimCardInfo[] ret = new SimCardInfo[slotCount];
        // Single-SIM path: a non-blank subscriber ID fills the only entry and returns at once.
        // Otherwise control falls into the slot loop, where, if no subscription manager was
        // obtained, the reflective call throws and the slot ends with IMSI 0 and no name.
        if (! multiSimInfoAvailable) {
            // No multi-SIM info: use the IMSI of the single SIM card, if any
            String imsi = mngr.getSubscriberId();
            if (imsi != null && imsi.trim().length() == 0) {
                imsi = null;
            }
            if (imsi != null) {
                ret[0] = new SimCardInfo(parseImsi(imsi));
                return ret;
            }
        }

        Long imsi;
        String displayName;
        for (int slot = 0; slot < slotCount; slot++) {
            // Reset per slot so a previous slot's IMSI never carries over into this one.
            imsi = null;
            try {
                final Object subsrInfo = ourGetSimSlotSubscriptionMethod
                        .invoke(subscriptionMngr, slot);
                // No active subscription in this slot: the entry gets IMSI 0 through the
                // SimCardInfo constructor.
                if (subsrInfo == null) {
                    displayName = null;
                    imsi = null;
                } else {
                    final int subscrId = (Integer) ourGetSubscriptionIdMethod.invoke(subsrInfo);
                    // The subscriber ID is asked for by subscription ID, not by slot index,
                    // through the int overload of getSubscriberId found at class load.
                    final String imsiStr = (String) ourGetSubscriberIdForSlotMethod
                            .invoke(mngr, subscrId);
                    imsi = parseImsi(imsiStr);
                    if (imsi != null) {
                        displayName = (String) ourGetCarrierNameMethod.invoke(subsrInfo);
                    } else {
                        displayName = null;
                    }
                }
            } catch (final Exception e) {
                // If a call after parseImsi fails, the IMSI already parsed is kept and only the
                // name is dropped; an earlier failure leaves the IMSI null, i.e. 0.
                displayName = null;
            }
            ret[slot] = new SimCardInfo(imsi, displayName);
        }
        return ret;
    }


    //=== Internals ===============================================================

    private static Long parseImsi(final String imsi) {
        if (imsi == null) { return null; }

        // Literal "null" becomes 0, then every non-digit is removed: "310 26-0null1" gives
        // "31026001". Long.valueOf drops leading zeros, so "0012" becomes 12.
        final String digits = imsi.replace("null", "0").replaceAll("[^\\d]", "");
        try {
            return Long.valueOf(digits);
        } catch (final NumberFormatException e) {
            // Reached when no digit is left (empty string) or the digits do not fit in a long.
            throw new LoggedException(e, TAG, "Can't convert IMSI number ('%s') to Long", digits);
        }
    }

    /**
     * @return true if reference changed
     */
    public static boolean hasImsiChanged(final Context ctx, final long p_imsi) {
        // NO_IMSI never counts as a change and skips reading the store.
        if (p_imsi == NO_IMSI) {
            return false;
        }

        // Is it really a new reference?
        final long lastStoredImsi = TechParamsHelper.getLong(ctx, "imsi");
        // True for any difference, NONSTORED_IMSI included, although onImsiChanged then records
        // nothing for that value.
        boolean ret = p_imsi != lastStoredImsi;

        // It is: notify
        if (ret) {
            onImsiChanged(ctx, lastStoredImsi, p_imsi);
        }

        return ret;
    }

    /**
     * SIM card just changed: records the new IMSI, broadcasts ACTION_SIM_SWITCHED and notifies the user
     * (except on 1st SIM change or when SIM switch notifications are disabled).
     */
    public static void onImsiChanged(final Context ctx, final long oldImsi, final long newImsi) {
        // 0 and -1 are ignored, so neither can overwrite the stored IMSI or cause a broadcast.
        if (newImsi == NO_IMSI || newImsi == NONSTORED_IMSI) {
            return;
        }

        // Held so the persisted IMSI, the settings value and ourCachedImsi change together with
        // respect to getImsiToUse.
        synchronized (ourLock) {
            if (newImsi == NONSTORED_IMSI || newImsi == NO_IMSI) {
                throw new LoggedException(TAG, "recordLastSimCardImsi: Can't record last SIM card IMSI: invalid value (%d)",
                        newImsi);
            }
            // Save newImsi in persistent store, in settings and in in-memory cache
            TechParamsHelper.putLong(ctx, "imsi", newImsi);
            // Only the cached value is replaced, not its expiry, so a cache that has not yet
            // expired now serves the new IMSI.
            ourCachedImsi = newImsi;
            final SettingsManager settingsMngr = SettingsManager.getInstance(ctx);
            settingsMngr.setImsi(newImsi);

            // Notify app
            final Intent intent = new Intent("net.cyronor.android.g3watchdogpro.ACTION_SIM_SWITCHED");
            intent.putExtra("oldImsi", oldImsi).putExtra("newImsi", newImsi);
            ctx.sendBroadcast(intent);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format("Broadcast ACTION_SIM_SWITCHED (IMSI %d -> %d)", oldImsi, newImsi));
            }

            // Notify user, unless disabled or 1st SIM change
            if (!settingsMngr.isSimDisableSwitchNotifs() && oldImsi != NONSTORED_IMSI) {
                // Skipped when the previous value is NONSTORED_IMSI, meaning no earlier SIM was
                // recorded, or when switch notifications are disabled in settings.
                Util2.postNotification(ctx,
                        ctx.getText(R.string.simCardNotifTickerNewSim),
                        ctx.getText(R.string.simCardNotifTitleNewSim),
                        ctx.getText(R.string.simCardNotifTextNewSim));
            }
        }
    }

    /**
     * Maps special values to labels and prints any other value as its number; 0, -1 and -3 match
     * NO_IMSI, NONSTORED_IMSI and readImsi's CDMA value.
     */
    public static String imsiDescription(final long p_imsi) {
        final String ret;
        if (p_imsi == 0) {
            ret = "No IMSI";
        } else if (p_imsi == -1) {
            ret = "Not stored IMSI";
        } else if (p_imsi == -3) {
            ret = "CDMA pseudo IMSI";
        } else if (p_imsi == -4) {
            ret = "Non CDMA pseudo IMSI";
        } else if (p_imsi == EMULATOR_IMSI) {
            ret = "Emulator IMSI";
        } else {
            ret = Long.toString(p_imsi);
        }
        return ret;
    }

}
