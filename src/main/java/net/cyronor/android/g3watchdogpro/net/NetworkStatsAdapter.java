/*
 * Wraps NetworkStatsManager for per-network byte counts and handles the prompt that asks the user
 * for usage access. The constructor refuses to run before Marshmallow. Each query method first
 * checks that usage access is granted and throws LoggedException otherwise, then turns the
 * returned buckets into rx/tx arrays, or null when the query fails. hasUsageData checks the
 * current month's traffic and remembers a positive answer under a preference key built from IMSI,
 * network type, device model and SDK level. The static dialog method reads and writes a "don't
 * show" flag under one cached key.
 */
package net.cyronor.android.g3watchdogpro.net;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Map;

import net.cyronor.android.g3watchdogpro.AppConfig;
import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.util.TechParamsHelper;
import net.cyronor.android.g3watchdogpro.util.UsageAccess;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Adapter class for the {@link NetworkStatsManager} class introduced in
 * Android Marshmallow.
 */
@TargetApi(Build.VERSION_CODES.M)
public final class NetworkStatsAdapter {

	private static final String TAG_NET_STATS_ADAPTER = "3gw.NetworkStatsAdapter";

	// ----------------------------------------------------------------------------
	// Enum-like constants
	// ----------------------------------------------------------------------------

	public static final class PromptMode {
		/**
		 * ONCE shows the dialog even after it was dismissed; REPEATABLE adds a "don't show again"
		 * button; RESET stores the dismissed flag when Cancel or OK is pressed.
		 */
		public static final int ONCE = 1;
		public static final int REPEATABLE = 2;
		public static final int RESET = 3;

		private static final int[] allValues = {ONCE, REPEATABLE, RESET};

		protected PromptMode() {}
	}

	public static final class DialogResult {
		/**
		 * Delivered to ChoiceListener.onChoice: POSITIVE for OK, NEGATIVE for Cancel, NEUTRAL for
		 * "don't show again".
		 */
		public static final int POSITIVE = 1;
		public static final int NEGATIVE = 2;
		public static final int NEUTRAL = 3;

		private static final int[] allValues = {POSITIVE, NEGATIVE, NEUTRAL};

		protected DialogResult() {}
	}

	/** Android versions the permission dialog text is adapted to */
	public static final class AndroidVersion {
		/**
		 * Selects the invite text in showUsageAccessDialog; any value outside these falls back to
		 * the Nougat text.
		 */
		public static final int LOLLIPOP = 1;
		public static final int MARSHMALLOW = 2;
		public static final int NOUGAT = 3;

		private static final int[] allValues = {LOLLIPOP, MARSHMALLOW, NOUGAT};

		/**
		 * Returns a copy, so callers cannot change the shared array.
		 */
		public static int[] getValues() { return allValues.clone(); }

		protected AndroidVersion() {}
	}

	// ----------------------------------------------------------------------------
	// Callback interface
	// ----------------------------------------------------------------------------

	public interface ChoiceListener {
		/**
		 * Receives one of the DialogResult constants.
		 */
		public void onChoice(int result);
	}

	// ----------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------

	private Context context;
	private NetworkStatsManager statsManager;
	private TelephonyManager telephonyManager;
	/**
	 * Shared by all callers and built on first use by buildDontShowKey.
	 */
	private static String cachedDontShowKey = null;

	// ----------------------------------------------------------------------------
	// Cons / methods
	// ----------------------------------------------------------------------------

	public NetworkStatsAdapter(Context context) {
		// Fails fast here, so every instance method can assume the Marshmallow APIs exist.
		if (! AppConfig.IS_MARSHMALLOW_OR_NEWER) {
			throw new LoggedException(TAG_NET_STATS_ADAPTER,
					"class AndroidUsageStatsAdapter requires Android 6 Marshmallows or newer");
		}
		this.context = context;
		this.statsManager = (NetworkStatsManager) context
				.getSystemService(Context.NETWORK_STATS_SERVICE);
		this.telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** Whether class instantiation is allowed */
	public static boolean isMarshmallowOrNewer() {
		return AppConfig.IS_MARSHMALLOW_OR_NEWER;
	}

	/** Whether method calls can currently be done (PACKAGE_USAGE_STATS permission
	 * granted) */
	public static boolean canReadUsageStats(Context context) {
		// Both conditions must hold: the platform version first, then the runtime usage-access
		// grant.
		return isMarshmallowOrNewer()
				&& UsageAccess.isUsageAccessGranted(context);
	}

	/**
	 * The method name only labels the exception message.
	 */
	private void requireUsageAccess(String method) {
		if (! canReadUsageStats(context)) {
			throw new LoggedException(TAG_NET_STATS_ADAPTER,
					"Method %s cannot currently be called (PACKAGE_USAGE_STATS permission not granted).",
					method);
		}
	}

	/**
	 * Whether the given network type has reported any usage since the start of
	 * the current period. A positive answer is remembered in the preferences.
	 */
	public final boolean hasUsageData(Context context, int type) {
		// The context parameter supplies the key and the preference store, while getImsi below
		// reads the instance's own context.
		String key = buildAvailabilityKey(context, type);
		boolean available = TechParamsHelper.getBoolean(context, key, false);
		// Only a false cached flag triggers a query; once true is stored, later calls return it
		// without querying again.
		if (! available) {
			long now = System.currentTimeMillis();
			// The window runs from the start of the current month in the default zone up to now,
			// capped at the start of next month; in mid-month, end is simply now.
			java.util.Calendar month = Util2.getStartOfMonth(java.util.TimeZone.getDefault());
			long startOfMonth = month.getTimeInMillis();
			month.add(java.util.Calendar.MONTH, 1);
			long endOfMonth = month.getTimeInMillis();
			long end = Math.min(now, endOfMonth);
			// Throws LoggedException when usage access is not granted, so this method does too.
			long[] sums = querySummaryBytes(
					type, getImsi(), startOfMonth, end);
			// A failed query (null) or zero traffic both ways stores nothing, so the next call
			// queries again.
			if (sums != null && (sums[0] != 0 || sums[1] != 0)) {
				TechParamsHelper.putBoolean(context, key, true);
				available = true;
			}
		}
		return available;
	}

	/**
	 * Produces keys such as "nsIsAvailable:Wifi:A_B:23" for Wi-Fi on model "A B" at SDK level 23,
	 * or "nsIsAvailable:<imsi>:Mobile:A_B:23" for mobile; unknown types get an empty label.
	 */
	public static String buildAvailabilityKey(Context context, int type) {
		String imsiOrNothing;
		switch (type) {
		case ConnectivityManager.TYPE_MOBILE: imsiOrNothing = "Mobile"; break;
		case ConnectivityManager.TYPE_WIFI: imsiOrNothing = "Wifi"; break;
		case ConnectivityManager.TYPE_WIMAX: imsiOrNothing = "Wimax"; break;
		default: imsiOrNothing = ""; break;
		}
		// Leaving the IMSI out of the Wi-Fi key lets every SIM share one Wi-Fi flag.
		return type == ConnectivityManager.TYPE_WIFI ?
			// Wifi key is not bound to the IMSI
			String.format("nsIsAvailable:%s:%s:%d",
					imsiOrNothing,
					Build.MODEL.replace(" ", "_"),
					AppConfig.SDK_LEVEL)
			:
	    // Bind key to IMSI
		    String.format("nsIsAvailable:%s:%s:%s:%d",
		    		SimCardHelper2.getImsi(context),
		    	    imsiOrNothing,
		    	    Build.MODEL.replace(" ", "_"),
		    	    AppConfig.SDK_LEVEL);
	}

	/**
	 * Unlike canReadUsageStats, this does not check the platform version.
	 */
	public static boolean hasUsageStatsPermission(Context context) {
		return UsageAccess.isUsageAccessGranted(context);
	}


	/**
	 * Returns [rxBytes, txBytes] for the given network type and subscriber
	 * between start and end timestamps, or null if the query failed.
	 */
	public final long[] querySummaryBytes(
			int networkType, String subscriberId, long start, long end) {
		// Throws before any query when access is missing.
		requireUsageAccess("getSummaryUsage");
		NetworkStats.Bucket bucket = null;
		try {
			// Returns one aggregate bucket for the whole window; exceptions are logged and end up
			// as a null result.
			bucket = statsManager.querySummaryForUser(networkType, subscriberId, start, end);
		} catch (Exception e) {
			Log.e(TAG_NET_STATS_ADAPTER, String.format("Can't call NetworkStatsManager.querySummaryForUser(): %s", e));
		}
		if (bucket == null) {
			return null;
		}
		// The array order is receive bytes, then transmit bytes.
		return new long[] { bucket.getRxBytes(), bucket.getTxBytes() };
	}

	/**
	 * Returns a map UID -> [rxBytes, txBytes] between start and end
	 * timestamps, or null if the query failed.
	 */
	public final Map<Integer, long[]> getUsageByApp(
			int networkType, String subscriberId,  long start, long end) {
		requireUsageAccess("getUsageByApp");

		NetworkStats stats = null;
		try {
			// Unlike querySummaryForUser, this yields several buckets, each tagged with a UID.
			stats = statsManager.querySummary(networkType, subscriberId, start , end);
		} catch (Exception e) {
			Log.e(TAG_NET_STATS_ADAPTER,
					String.format("Can't call querySummary(): %s", e));
		}
		Map<Integer, long[]> result;
		if (stats == null) {
			result = null;
		} else {
			result = new Hashtable<Integer, long[]>();
			// A single Bucket is refilled on each step, so its values are copied into new arrays
			// before the next getNextBucket.
			NetworkStats.Bucket bucket = new NetworkStats.Bucket();
			while (stats.hasNextBucket()) {
				stats.getNextBucket(bucket);
				int uid = bucket.getUid();
				long rxBytes = bucket.getRxBytes();
				long txBytes = bucket.getTxBytes();
				// Sums buckets per UID: two buckets for UID 1000 with rx/tx 10/2 and 5/1 give [15,
				// 3].
				long[] resultsForUid = result.get(uid);
				if (resultsForUid == null) {
					result.put(uid, new long[] {rxBytes, txBytes});
				} else {
					result.put(
							uid,
							new long[] {rxBytes+resultsForUid[0], txBytes+resultsForUid[1]});
				}
			}
			// Releases the query's resources once every bucket has been read.
			stats.close();
		}
		return result;
	}

	public final String getImsi() {
		// Supplies the subscriber id that hasUsageData passes to the summary query.
		return String.valueOf(SimCardHelper2.getImsi(context));
	}

	/**
	 * Instantiates and shows, if appropriate, a dialog box to prompt the user to
	 * grant the app permission to access Android's Usage Access facility.
	 * @param activity current Activity to attach the dialog to
	 * @param androidVersion Android version the invite text is adapted to
	 * (see {@link AndroidVersion})
	 * @param mode prompt mode (see {@link PromptMode} for possible values)
	 * @param resultListener callback called when one of the buttons is pressed,
	 * with the result code bound to that button; may be null
	 * @return true if dialog has been displayed, false if skipped
	 */
	public static boolean showUsageAccessDialog(
			final Activity activity, int androidVersion, int mode,
			final ChoiceListener resultListener) {
		boolean result;
		// Shows the dialog only when UsageAccess says a request is needed and either the mode is
		// ONCE or no dismissed flag is stored, so REPEATABLE and RESET stay silent after a
		// dismissal.
		if (UsageAccess.shouldRequestUsageAccess((Context) activity)
        && (mode == PromptMode.ONCE
            || ! isPermissionDialogDismissed(activity))) {
			// Final copy so the click listeners can read the mode.
			final int promptMode = mode;
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = vi.inflate(R.layout.grant_app_stats_perm_marshmallows_dialog,
			                         (ViewGroup) activity.findViewById(R.id.root));
			TextView txtGrantInvite = (TextView) layout
					.findViewById(R.id.pusPermGrantInvite);
			int androidSpecificGrantInviteId;
			switch (androidVersion) {
			case AndroidVersion.LOLLIPOP:
					androidSpecificGrantInviteId = R.string.pusPermGrantInviteLollipop;
					break;
			case AndroidVersion.MARSHMALLOW:
					androidSpecificGrantInviteId = R.string.pusPermGrantInviteMarshmallows;
					break;
			case AndroidVersion.NOUGAT:
			default:
					androidSpecificGrantInviteId = R.string.pusPermGrantInviteNougat;
					break;
			}
			// Joins the version-specific invite and the common text with two line breaks, rendered
			// as HTML.
			txtGrantInvite.setText(Html.fromHtml(String.format("%s<br /><br />%s",
					activity.getString(androidSpecificGrantInviteId),
					activity.getString(R.string.pusPermGrantInviteCommon))));
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setIcon(R.drawable.app_icon)
				.setView(layout)
				.setTitle(R.string.permissionRequest)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								// In RESET mode, Cancel also stores the flag, which suppresses
								// later REPEATABLE and RESET prompts.
								if (promptMode == PromptMode.RESET) {
									TechParamsHelper.putBoolean(activity,
											buildDontShowKey(), true);
								}
								Util2.showCancelledToast(activity, 500);
								if (resultListener != null) {
									resultListener.onChoice(DialogResult.NEGATIVE);
								}
							}
						});
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								// If the usage-access settings screen cannot be started,
								// UsageAccess handles the missing screen; the flag and the
								// callback below still run.
								try {
									activity.startActivity(new Intent(
											Settings.ACTION_USAGE_ACCESS_SETTINGS));
								} catch (Exception e) {
									UsageAccess.onUsageAccessSettingsMissing(
											activity);
								}
								if (promptMode == PromptMode.RESET) {
									TechParamsHelper.putBoolean(activity,
											buildDontShowKey(), true);
								}
								if (resultListener != null) {
									resultListener.onChoice(DialogResult.POSITIVE);
								}
							}
						});
						// Only REPEATABLE gets the third button.
						if (mode == PromptMode.REPEATABLE) {
							builder.setNeutralButton(R.string.dontShowAgain,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											// This button stores the flag in every mode that shows
											// it.
											TechParamsHelper.putBoolean(activity,
													buildDontShowKey(), true);
											if (resultListener != null) {
												resultListener.onChoice(DialogResult.NEUTRAL);
											}
										}
									});
						}
						AlertDialog alert = builder.create();
						alert.show();
						// True means the dialog was shown, not that access was granted.
						result = true;
		} else {
			result = false;
		}
		return result;
	}

	public static boolean isPermissionDialogDismissed(Context context) {
		return TechParamsHelper.getBoolean(context, buildDontShowKey(), false);
	}

	/**
	 * Builds a key such as "networkStatsDontShowPermRequest:A_B:23" once per process; a different
	 * model or SDK level gives a different key, so the flag does not carry over.
	 */
	private static String buildDontShowKey() {
		if (cachedDontShowKey == null) {
			cachedDontShowKey = String.format("%s:%s:%d",
					"networkStatsDontShowPermRequest",
					Build.MODEL.replace(" ", "_"),
					AppConfig.SDK_LEVEL);
		}
		return cachedDontShowKey;
	}
}
