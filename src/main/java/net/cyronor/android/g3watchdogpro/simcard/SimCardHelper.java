package net.cyronor.android.g3watchdogpro.simcard;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.UsageHistory;
import net.cyronor.android.g3watchdogpro.usage.UsageTotals;
import net.cyronor.android.g3watchdogpro.util.AppUtils;
import net.cyronor.android.g3watchdogpro.util.TechParamsHelper;

/**
 * IMSI helpers. Real IMSIs are positive longs. The constants below are non-positive markers,
 * except the emulator value, which is positive and so passes isValidImsi.
 */
public final class SimCardHelper {
	private static final String TAG = "3gwp.SimCardHelper";

	/** No IMSI available. */
	public static final long NO_IMSI = 0L;
	/** No IMSI has been stored. */
	public static final long NOT_STORED_IMSI = -1L;
	/** Pseudo IMSI used on a CDMA network when no subscriber ID is available. */
	public static final long IMSI_ON_CDMA = -3L;
	public static final long IMSI_ON_NON_CDMA = -4L;
	public static final long IMSI_ON_EMULATOR = 111111111111111L;

	// Static fields
	private static final boolean isEmulator = Build.MODEL.equals("sdk");
	/**
	 * IMSI cache value.
	 */
	private static long cachedImsi = -50;
	/**
	 * When the cached IMSI expires.
	 */
	private static long imsiCacheExpiry;
	/**
	 * Guards the IMSI cache and the recording of IMSI changes.
	 */
	private static Object lock = new Object();

	//--------------------------------------------------------------------------
	// Static Methods
	//--------------------------------------------------------------------------

	/**
	 * Returns the SIM card's IMSI as read from the OS, {@link #IMSI_ON_CDMA}
	 * on a CDMA network without subscriber ID, or {@link #NO_IMSI} otherwise.
	 * On the emulator a fixed pseudo IMSI is returned.
	 *
	 * @param context The Application context.
	 *
	 */
	public static long readSubscriberImsi(Context context) {
		long imsi;
		if (isEmulator) {
			// On the emulator the OS is never queried, so this value is always returned there.
			imsi = 111111111111111L;
		} else {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsiStr = tm.getSubscriberId();
			if (imsiStr != null && imsiStr.trim().length() == 0) {
				// Treat an empty subscriber ID as missing
				imsiStr = null;
			}
			if (imsiStr != null) {
				// Strip non-digit characters before parsing
				String imsiClean = imsiStr.replace("null", "0").replaceAll("[^\\d]", "");
				try {
					imsi = Long.valueOf(imsiClean);
				} catch (NumberFormatException e) {
					throw new AppException(e, TAG, "Can't convert IMSI number ('%s') to long", imsiClean);
				}
			} else {
				// No subscriber ID available
				int nettype = tm.getNetworkType();
				// Without a subscriber ID, only these CDMA-family network types get the CDMA
				// pseudo IMSI. Every other type yields NO_IMSI.
				if (nettype == TelephonyManager.NETWORK_TYPE_CDMA
						|| nettype == TelephonyManager.NETWORK_TYPE_EVDO_0
						|| nettype == TelephonyManager.NETWORK_TYPE_EVDO_A
						|| nettype == TelephonyManager.NETWORK_TYPE_EVDO_B
						|| nettype == TelephonyManager.NETWORK_TYPE_1xRTT) {
					// On a CDMA network
					imsi = IMSI_ON_CDMA;
				} else {
					imsi = 0;
				}
			}
		}
		return imsi;
	}//end readSubscriberImsi

	/**
	 * Returns the IMSI to use: a forced IMSI if set, else the SIM card's IMSI,
	 * else the last stored IMSI, or {@link #NOT_STORED_IMSI} if none is known.
	 *
	 * @param context The Application context.
	 *
	 * @param forceRefresh Force an IMSI read from the OS. Cached IMSI otherwise.
	 *
	 * @param skipImsiCheck Don't check whether IMSI has changed.
	 *
	 * @see #readSubscriberImsi(Context)
	 *
	 */
	public static long getImsi(Context context, boolean forceRefresh, boolean skipImsiCheck) {
		long imsi = 0;
		// The emulator path skips the lock, the cache, forced and stored IMSIs.
		if (isEmulator) {
			imsi = 111111111111111L;
		} else {
			synchronized (lock) {
				long now = System.currentTimeMillis();
				// A cached value is reused for 1000 ms after it was stored. For example, a value
				// read at t=5000 is served until t=5999, and forceRefresh bypasses this.
				if (!forceRefresh && cachedImsi != -50 && now < imsiCacheExpiry) {
					imsi = cachedImsi;
				} else {
					// First alternative: Do we have a forced pseudo-IMSI?
					imsi = SettingsManager.getForcedImsiFrom(context);
					// Order of precedence: forced IMSI, then the IMSI read from the OS, then the
					// stored IMSI, then NOT_STORED_IMSI.
					if (imsi == 0) {
						// If forced IMSI not set
						long readImsi = readSubscriberImsi(context);
						// If no IMSI can be read now
						if (readImsi == 0) {
							// Second alternative is the IMSI stored with other technical params
							imsi = TechParamsHelper.getLong(context, "imsi");
							if (imsi == 0) {
								// No IMSI stored: return the IMSI not set, which is -1
								Log.w(TAG, String.format("getImsiToUse: stored imsi should NOT be NO_IMSI (%d) => deleted stored imsi", NO_IMSI));
								// A stored 0 is removed so that later calls don't pick it up
								// again.
								TechParamsHelper.remove(context, "imsi");
								imsi = NOT_STORED_IMSI;
							}
						} else {
							// IMSI read successfully
							imsi = readImsi;
							// Only an IMSI actually read from the OS is compared with the stored
							// one, so a change can be recorded and broadcast.
							if (!skipImsiCheck) {
								// Check if it's different from the IMSI stored with other tech params
								checkImsiChanged(context, imsi);
							}
						}

						cachedImsi = imsi;
						// Only values found through the read/stored path are cached. A forced IMSI
						// is looked up again on every call.
						imsiCacheExpiry = now + 1000;
					}
				}
			}
		}
		return imsi;
	}//end getImsi

	/**
	 * Returns either the last read IMSI if cached less than 1 sec ago, or the
	 * OS's current IMSI, or a forced IMSI if set from preferences.
	 *
	 * @see #getImsi(Context, boolean, boolean)
	 *
	 */
	public static long getCurrentImsi(Context context) {
		return getImsi(context, false, false);
	}

	/**
	 * @return True if the IMSI passed is greater than zero.
	 */
	public static boolean isValidImsi(long imsi) {
		// All pseudo IMSIs except IMSI_ON_EMULATOR are zero or negative, so they are rejected
		// here.
		return imsi > 0;
	}

	/**
	 * Formats an IMSI by displaying the first 3 digits, then 3 dots, then the
	 * last 3 digits, for UI display purposes.
	 *
	 * @see #getCurrentImsi(Context)
	 *
	 */
	public static String formatImsi(long imsi) {
		String strImsi = java.lang.Long.toString(imsi);
		// Strings of 9 or more characters keep 3 characters at each end. For example,
		// 123456789012345 gives "123...345". Shorter values, such as the negative markers, are
		// returned whole.
		if (strImsi.length() >= 9) {
			strImsi = strImsi.substring(0, 3) + "..." + strImsi.substring(strImsi.length() - 3);
		}
		return strImsi;
	}

	public static UsageTotals[] getLocalSims(Context context, SettingsManager settings) {
		//Let's get all (!) snapshots here
		UsageTotals[] sims = UsageHistory.getInstance(context, settings).getSnapshots(true);
		return sims;
	}

	/**
	 * Checks if the passed IMSI is the same as the last recorded for a SIM card,
	 * and records it if it changed.
	 *
	 * @param currentImsi Ignored if 0.
	 * @return true if the IMSI changed, false if it didn't change.
	 */
	public static boolean checkImsiChanged(Context context, long currentImsi) {
		// Nothing is compared or recorded for NO_IMSI.
		if (currentImsi != 0) {
			// If current IMSI can be known
			long prevImsi = TechParamsHelper.getLong(context, "imsi");
			boolean changed = currentImsi != prevImsi;
			if (changed) {
				// Record last SIM card IMSI if different
				recordImsiChange(context, prevImsi, currentImsi);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}//end if
	}//end checkImsiChanged

	/**
	 * Saves the IMSI and broadcasts ACTION_SIM_SWITCHED with additional 'oldImsi'
	 * and 'newImsi' parameters (longs). Also shows a notification if required.
	 */
	public static void recordImsiChange(Context context, long oldImsi, long newImsi) {
		// NO_IMSI and NOT_STORED_IMSI are never recorded. Such calls return silently.
		if (newImsi != 0 && newImsi != NOT_STORED_IMSI) {
			synchronized (lock) {
				// Defensive re-check
				if (newImsi == NOT_STORED_IMSI || newImsi == 0) {
					throw new AppException(TAG, "recordLastSimCardImsi: Can't record last SIM card IMSI: invalid value (%d)", newImsi);
				}

				// Save last IMSI in the technical params store
				TechParamsHelper.putLong(context, "imsi", newImsi);
				// Update value stored in memory cache too
				cachedImsi = newImsi;
				// Also update SettingsManager, since it's holding on to the IMSI
				SettingsManager settings = SettingsManager.getOrCreateInstance(context);
				settings.setImsi(newImsi);

				// Notify which SIM card we are now using
				Intent intent = new Intent("net.cyronor.android.g3watchdogpro.ACTION_SIM_SWITCHED");
				// Receivers get both IMSIs as long extras. The store, the cache and
				// SettingsManager are already updated when the broadcast goes out.
				intent.putExtra("oldImsi", oldImsi);
				intent.putExtra("newImsi", newImsi);
				context.sendBroadcast(intent);
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, String.format("Broadcast ACTION_SIM_SWITCHED (IMSI %d -> %d)", oldImsi, newImsi));
				}

				// Also show a notification if enabled
				if (   !settings.isSimDisableSwitchNotifs()
					// No notification when no IMSI was stored before
					&& oldImsi != NOT_STORED_IMSI
				) {
					// The first IMSI ever recorded (oldImsi is NOT_STORED_IMSI) never triggers a
					// notification, even if notifications are enabled.
					AppUtils.postDefaultNotification(context, context.getText(R.string.simCardNotifTickerNewSim),
							context.getText(R.string.simCardNotifTitleNewSim),
							context.getText(R.string.simCardNotifTextNewSim));
				}
			}//end synchronized
		}//end if
	}//end recordImsiChange

	public static String describeImsi(long imsi) {
		return imsi == 0                ? "No IMSI"
			 : imsi == NOT_STORED_IMSI  ? "Not stored IMSI"
			 : imsi == IMSI_ON_CDMA     ? "CDMA pseudo IMSI"
			 : imsi == IMSI_ON_NON_CDMA ? "Non CDMA pseudo IMSI"
			 : imsi == IMSI_ON_EMULATOR ? "Emulator IMSI"
			 : java.lang.Long.toString(imsi);
	}
}//end SimCardHelper
