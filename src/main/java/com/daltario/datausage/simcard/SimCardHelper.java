package com.daltario.datausage.simcard;

import app.pkgcheck.ReflectiveDispatcher;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.daltario.datausage.error.G3WatchdogException;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Helper class to manage Android differences when it comes to identify SIM
 * cards in the device.
 */
public class SimCardHelper {

	private static final String TAG = "3gwp.SimCardHelper";

	public static final long NO_IMSI = 0L;
	public static final long CDMA_PSEUDO_IMSI = -3L;
	public static final long NON_CDMA_PSEUDO_IMSI = -4L;
	public static final long EMULATOR_IMSI = 111111111111111L;

	/**
	 * Evaluated once, when the class loads.
	 */
	private static boolean onEmulator = android.os.Build.MODEL.equals("sdk");
	private static boolean areMultipleSimsSupported = false;

	private static Class<?> subscriptionInfoClass = null;
	private static Class<?> subscriptionManagerClass = null;

	private static Method getCarrierNameSIMethod = null;
	private static Method getSubscriptionIdSIMethod = null;
	private static Method getActiveSubscriptionInfoForSimSlotIndexSMMethod = null;
	private static Method getActiveSubscriptionInfoCountSMMethod = null;
	private static Method fromSMMethod = null;
	private static Method getPhoneCountTMMethod = null;
	private static Method getSubscriberIdTMMethod = null;

	/**
	 * Pack the info of a SIM card.
	 */
	public static class SimInfo implements Serializable {
		private static final long serialVersionUID = 2571947176896979238L;
		public long imsi;
		public String carrier;
		public Long planUsage;

		public SimInfo(Long imsi, String carrier, Long planUsage) {
			// A null IMSI is stored as NO_IMSI (0), because the field is a primitive long.
			this.imsi = imsi != null ? imsi : NO_IMSI;
			this.carrier = carrier;
			this.planUsage = planUsage;
		}

		public SimInfo(Long imsi, Long planUsage) {
			this(imsi, null, planUsage);
		}

		public SimInfo(Long imsi, String carrier) {
			this(imsi, carrier, null);
		}

		public SimInfo(Long imsi) {
			this(imsi, null, null);
		}

	}

	static {
		// The multiple SIM API is bound by reflection, and only on SDK 22 or
		// later; any missing method leaves multiple SIMs unsupported.
		if (Build.VERSION.SDK_INT >= 22) {
			try {
				getSubscriberIdTMMethod = TelephonyManager.class
						.getMethod("getSubscriberId", new Class[] { int.class });
				getPhoneCountTMMethod = TelephonyManager.class
						.getMethod("getPhoneCount", new Class[] {});

				// Pre-harvest all the needed methods from the SubscriptionManager class.
				subscriptionManagerClass = Class
						.forName("android.telephony.SubscriptionManager");
				fromSMMethod = subscriptionManagerClass.getMethod("from",
						new Class[] { Context.class });
				getActiveSubscriptionInfoCountSMMethod = subscriptionManagerClass
						.getMethod("getActiveSubscriptionInfoCount",
								new Class[] {});

				getActiveSubscriptionInfoForSimSlotIndexSMMethod = subscriptionManagerClass
						.getMethod("getActiveSubscriptionInfoForSimSlotIndex",
								new Class[] { int.class });

				// Pre-harvest all the needed methods from the
				// SubscriptionInfo class.
				subscriptionInfoClass = Class
						.forName("android.telephony.SubscriptionInfo");
				getSubscriptionIdSIMethod = subscriptionInfoClass.getMethod(
						"getSubscriptionId", new Class[] {});

				getCarrierNameSIMethod = subscriptionInfoClass.getMethod(
						"getCarrierName", new Class[] {});

				// Set only after every lookup above has succeeded. If any lookup throws, this
				// stays false even though some of the Method fields may already be filled.
				areMultipleSimsSupported = true;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Checks if the Android version we are running on supports multiple SIM
	 * cards.
	 * 
	 * @return true if the SDK supports it, false otherwise.
	 */
	public static boolean areMutipleSimsSupportedByAndroid() {
		return areMultipleSimsSupported;
	}

	/**
	 * Gets the IMSI of the currently active SIM card, given the current Android
	 * (real) device or emulator.
	 * 
	 * @param context
	 * @return the IMSI associated with the active SIM card, or special codes
	 *         for odd situations such as CDMA network (and no IMSI).
	 */
	public static long getActualImsi(Context context) {
		long imsi = NO_IMSI;
		if (onEmulator) {
			imsi = EMULATOR_IMSI;
		} else {
			final TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imsiStr = telephonyManager.getSubscriberId();
			// A blank subscriber ID is treated the same as a missing one.
			if (imsiStr != null && imsiStr.trim().length() == 0) {
				imsiStr = null;
			}
			if (imsiStr != null) {
				imsi = imsiStrAsLong(imsiStr);
			} else {
				int networkType = telephonyManager.getNetworkType();
				boolean isCdma = networkType == TelephonyManager.NETWORK_TYPE_CDMA
						|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
						|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
						|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_B
						|| networkType == TelephonyManager.NETWORK_TYPE_1xRTT;

				// With no subscriber ID, only the CDMA-family network types give CDMA_PSEUDO_IMSI;
				// all other types give NO_IMSI.
				imsi = isCdma ? CDMA_PSEUDO_IMSI : NO_IMSI;
			}
		}
		return imsi;
	}

	/**
	 * Check if a given IMSI is a real one.
	 * 
	 * @param imsi
	 * @return granted that SIM card IMSI are greater than zero, the validation
	 *         is straightforward.
	 */
	public static boolean isValidForcedImsi(long imsi) {
		// Every pseudo code (NO_IMSI, CDMA_PSEUDO_IMSI, NON_CDMA_PSEUDO_IMSI) is zero or negative,
		// so all of them are rejected here.
		return imsi > 0;
	}

	/**
	 * Abridge the IMSI of a SIM card.
	 * 
	 * @param imsi
	 * @return abridged version of the IMSI, so that it can be presented to the
	 *         user.
	 */
	public static String getAbridgedImsi(long imsi) {
		String imsiStr = Long.toString(imsi);
		final int length = imsiStr.length();
		// Strings shorter than 9 characters, such as the pseudo codes ("-3"), are returned
		// unchanged. A 15-digit IMSI keeps only its first and last three digits.
		if (length >= 9) {
			// Mask the IMSI this way 310...622.
			imsiStr = String.format("%s...%s", imsiStr.substring(0, 3),
					imsiStr.substring(length - 3));
		}
		return imsiStr;
	}

	/**
	 * Returns one SimInfo per slot. A slot with no SIM, or one whose lookups throw, gets NO_IMSI
	 * and a null carrier, because exceptions inside the loop are swallowed.
	 */
	public static SimInfo[] getSimsInSlots(Context context) {
		final TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Without the multiple SIM API there is just one slot.
		int simSlotCount = 1;
		Object sm = null;
		boolean areMultipleSimsSupportedOnSystem = areMutipleSimsSupportedByAndroid();
		if (areMultipleSimsSupportedOnSystem) {
			try {
				sm = ReflectiveDispatcher.invokeReflective(fromSMMethod,
						null, new Object[] { context });
				// This is assigned last in the try block, so if any call here throws, the slot
				// count stays 1.
				simSlotCount = (Integer) ReflectiveDispatcher
						.invokeReflective(getPhoneCountTMMethod,
								telephonyManager, new Object[] {});
			} catch (Exception e) {
				if (Log.isLoggable(TAG, Log.WARN)) {
					Log.w(TAG, String.format(
							"Unable to get the number of SIM card slots: %s", e));
				}
				areMultipleSimsSupportedOnSystem = false;
			}
		}

		// When the fallback below runs, simSlotCount is always 1, so the array has a single entry.
		final SimInfo[] simInfos = new SimInfo[simSlotCount];
		// If we are here is because either the system doesn't support multiple
		// SIMs, or that something went wrong using the API. Either way we fall
		// back in the low level API.
		if (!areMultipleSimsSupportedOnSystem) {
			// The only way to identify the SIM card is by the IMSI,
			// unfortunately.
			String imsiStr = telephonyManager.getSubscriberId();
			if (imsiStr != null && imsiStr.trim().length() == 0) {
				imsiStr = null;
			}
			// If no subscriber ID is available, this falls through to the per-slot loop rather
			// than returning.
			if (imsiStr != null) {
				simInfos[0] = new SimInfo(imsiStrAsLong(imsiStr));
				return simInfos;
			}
		}

		for (int i = 0; i < simSlotCount; i++) {
			String carrierName = null;
			Long imsi = null;
			try {
				final Object si = ReflectiveDispatcher.invokeReflective(
						getActiveSubscriptionInfoForSimSlotIndexSMMethod, sm,
						new Object[] { i });
				if (si != null) {

					// The subscription info is null on empty slots, so here
					// there is a SIM card in the slot.
					int subscriptionId = (Integer) ReflectiveDispatcher
							.invokeReflective(getSubscriptionIdSIMethod, si,
									new Object[0]);

					imsi = imsiStrAsLong((String) ReflectiveDispatcher
							.invokeReflective(getSubscriberIdTMMethod,
									telephonyManager,
									new Object[] { subscriptionId }));

					// Only assign the carrier name if we have the IMSI.
					if (imsi != null) {
						carrierName = (String) ReflectiveDispatcher
								.invokeReflective(getCarrierNameSIMethod, si,
										new Object[0]);
					}
				} /* end if */

			} catch (Exception e) {
			}
			simInfos[i] = new SimInfo(imsi, carrierName);
		} /* for each slot */

		return simInfos;
	} /* getSimsInSlots */

	/**
	 * Converts a raw subscriber ID to a number, or returns null for null. Any "null" text is read
	 * as zeros and other non-digits are dropped, so "31026null1" becomes 3102601. A string with no
	 * digits, or one that is too long for a long, makes Long.valueOf fail, and this then throws
	 * G3WatchdogException.
	 */
	private static Long imsiStrAsLong(String imsiStr) {
		Long imsi = null;
		if (imsiStr != null) {
			// Fix the cases where the TM tells us that the IMSI is not 'null'
			// (i.e. there is a SIM card there), but do give a null in the IMSI.
			imsiStr = imsiStr.replace("null", "0");
			// To strip non-number characters.
			imsiStr = imsiStr.replaceAll("[^\\d]", "");
			try {
				imsi = Long.valueOf(imsiStr);
			} catch (NumberFormatException e) {
				throw new G3WatchdogException(e, TAG, "Can't convert IMSI number ('%s') to Long", imsiStr);
			}
		}

		return imsi;
	}
}
