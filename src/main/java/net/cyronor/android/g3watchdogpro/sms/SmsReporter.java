/*
 * Schedules one daily alarm per known IMSI and, when an alarm fires, builds a usage report and
 * sends it through SmsHelper. The single instance registers a runtime receiver in its constructor,
 * whose filter holds one action per IMSI from a list loaded once and cached. rescheduleAll cancels
 * every alarm, then schedules those IMSIs with reports turned on. Each alarm is one-shot, so the
 * receiver schedules the next day's alarm after sending.
 */
package net.cyronor.android.g3watchdogpro.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.prediction.UsagePredictor;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;
import net.cyronor.android.g3watchdogpro.util.Util2;

/** Manages scheduling of SMS reminder alarms */
public class SmsReporter {

	private static final String TAG = "3gwp.SmsReporter";
	/**
	 * Each IMSI's action is this base plus "_" and the IMSI, such as "..._42".
	 */
	private static final String ACTION_BASE_TIME_TO_SEND_REPORT_SMS =
			"net.cyronor.android.g3watchdogpro.ACTION_TIME_TO_SEND_REPORT_SMS";
	private static final String EXTRA_IMSI = "imsi";

	private Context context;
	private SettingsManager settings;
	private NetworkMonitor2 netStats;
	private AlarmManager alarmManager;
	private UsagePredictor predictor;
	/**
	 * Stays null until loadImsis first runs, then holds that list for the life of the instance.
	 */
	private List<Long> imsis = null;

	// ----------------------------------------------------------------------------
	/** Singleton pattern **/
	private static SmsReporter instance = null;

	/** Return the singleton unique instance, initializing it if needed. */
	public static synchronized SmsReporter getInstance(Context context,
			UsagePredictor predictor) {
		// Only the first caller's context and predictor are kept; later arguments are ignored.
		if (instance == null) {
			instance = new SmsReporter(context, predictor);
		}
		return instance;
	}

	/** Protected cons */
	private SmsReporter(Context context, UsagePredictor predictor) {
		this.context = context;
		settings = SettingsManager.getInstance(context);
		netStats = NetworkMonitor2.getInstance(context);
		this.predictor = predictor;
		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// The receiver is registered once, so only IMSIs known at this point have actions in its
		// filter.
		registerReceiver();
	}

	// ----------------------------------------------------------------------------
	// Public methods
	// ----------------------------------------------------------------------------

	public final void rescheduleAll() {
		// Cancelling first removes alarms of IMSIs whose reports have since been turned off.
		cancelAll();
		for (long imsi : loadImsis()) {
			if (settings.isSmsReportsOnAt(imsi)) {
				scheduleReport(imsi);
			}
		}
	}

	private void scheduleReport(long imsi) {
		PendingIntent operation = buildPendingIntent(imsi);
		if (settings.isSmsReportsOnAt(imsi)) {
			// Minutes since midnight: 1290 gives 21:30.
			int hoursAndMinutes = settings.getSmsReportsTimeAt(imsi);
			int hours = hoursAndMinutes / 60;
			int minutes = hoursAndMinutes % 60;
			Calendar nowCal = Calendar.getInstance(TimeZone.getDefault());
			// Zeroing seconds and milliseconds makes the comparison below work at minute
			// precision.
			nowCal.set(Calendar.SECOND, 0);
			nowCal.set(Calendar.MILLISECOND, 0);
			Calendar calendar = (Calendar) nowCal.clone();
			calendar.set(Calendar.HOUR_OF_DAY, hours);
			calendar.set(Calendar.MINUTE, minutes);
			// An exactly equal time counts as passed: at 21:30:00 a 21:30 report moves to
			// tomorrow.
			if (calendar.compareTo(nowCal) <= 0) {
				// If the time has already passed today, schedule for tomorrow
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			// set() fires once; the receiver calls scheduleReport again to keep the daily cycle.
			alarmManager.set(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), operation);
			if (Log.isLoggable(TAG, Log.INFO))
				Log.i(TAG, String.format(
						"Set SMS report alarm to %s for IMSI %d",
						Util2.formatMediumDateTime(calendar), imsi));
		} else
			cancelReport(imsi);
	}

	public final void cancelAll() {
		for (long imsi : loadImsis()) {
			cancelReport(imsi);
		}
		if (Log.isLoggable(TAG, Log.INFO))
			Log.i(TAG, "Done stopping SMS report alarms for all IMSIs.");
	}

	private void cancelReport(long imsi) {
		// The PendingIntent is rebuilt with the same IMSI action and request code, so it matches
		// the scheduled one.
		alarmManager.cancel(buildPendingIntent(imsi));
		if (Log.isLoggable(TAG, Log.INFO))
			Log.i(TAG,
					String.format("Stopped SMS report alarm for IMSI %d", imsi));
	}

	// ----------------------------------------------------------------------------
	// Private methods
	// ----------------------------------------------------------------------------

	// Broadcast receiver for alarms. One alarm intent for each IMSI
	private void registerReceiver() {
		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				String action = intent.getAction();
				// When the SMS app is missing, nothing is sent and no next alarm is scheduled.
				if (action.startsWith(ACTION_BASE_TIME_TO_SEND_REPORT_SMS)
						&& SmsHelper.isSmsAppInstalled(receiverContext)) {
					long imsi = intent.getLongExtra(EXTRA_IMSI, 0);
					assert imsi != 0;

					// Build message text
					StringBuilder message = new StringBuilder();
					// The IMSI appears in the title only when more than one SIM is known.
					message.append(
							imsis.size() > 1 ? context.getString(
									R.string.smsReportTitle, imsi) : context
									.getString(R.string.smsReportTitleShort))
							.append(":\n\n");
					String used = context.getString(R.string.used)
							.toLowerCase();
					String predicted = context.getString(R.string.predicted)
							.toLowerCase();

					// Mobile usage
					Usage usage = netStats.mobileUsageStore.getRawUsageAt(imsi,
							Calendar.getInstance(settings.getPlanTimeZoneAt(imsi)));
					if (usage == null) {
						usage = new RawUsage(imsi);
					}
					long total = usage.rxPlan + usage.txPlan;
					long quota = settings.getQuotaAt(imsi);
					// The percentage is plan total over quota: 512 MB of 1024 MB shows 50.0%.
					message.append(String.format("* %s: %s / %s %s (%.1f%%)",
							context.getString(R.string.mobileUsage),
							Util2.formatFileSizeCompact(total),
							Util2.formatFileSizeCompact(quota), used, total * 100.0
									/ quota));
					// Quota period start/end dates
					Calendar[] dates = NetMonitorService.computePlanPeriods(imsi,
							settings);
					Calendar quotaStart = dates[0];
					Calendar quotaEnd = dates[1];
					// Usage prediction
					long offsetTime = 0;
					// Counting start defaults to 0 when no raw usage record exists.
					RawUsage rawUsage = netStats.mobileUsageStore
							.getRawUsageAt(imsi,
									Calendar.getInstance(settings
											.getPlanTimeZoneAt(imsi)));
					if (rawUsage != null) {
						offsetTime = rawUsage.startCountingDateMs;
					}
					// The day counters are passed to the predictor as usage since counting
					// started.
					long totalSinceCountingStart = usage.rxDay
							+ usage.txDay;
					long totalForPeriod = predictor.projectUsage(
							Usage.NetworkType.LOCAL,
							total,
							totalSinceCountingStart,
							quotaStart,
							quotaEnd,
							offsetTime,
							settings.getPlanTimeZoneAt(imsi));
					// A negative projection means none is available, so it is left out.
					if (totalForPeriod >= 0) {
						message.append(String.format(", %s %s",
								Util2.formatFileSizeCompact(totalForPeriod),
								predicted));
					}
					message.append(" --> ")
							.append(Util2.formatMediumDate(quotaEnd)).append('\n');

					// Roaming usage
					long roamingTotal = usage.rxRoamingPlan
							+ usage.txRoamingPlan;
					long roamingQuota = settings.getRoamingQuotaAt(imsi);
					message.append("* ")
							.append(context.getString(R.string.roamingUsage))
							.append(": ");
					// With a roaming quota of 0, only the amount used is printed, without
					// percentage or projection.
					if (roamingQuota != 0) {
						message.append(String.format(
								"%s / %s %s (%.1f%%)",
								Util2.formatFileSizeCompact(roamingTotal),
								Util2.formatFileSizeCompact(roamingQuota), used,
								roamingTotal * 100.0 / roamingQuota));
						long roamingTotalSinceCountingStart = usage.rxRoamingDay
								+ usage.txRoamingDay;
						long roamingTotalForPeriod = predictor.projectUsage(
								Usage.NetworkType.ROAMING,
								roamingTotal,
								roamingTotalSinceCountingStart,
								quotaStart,
								quotaEnd,
								offsetTime,
								settings.getRoamingTimeZoneAt(imsi));
						if (roamingTotalForPeriod >= 0) {
							message.append(String.format(", %s %s",
									Util2.formatFileSizeCompact(roamingTotalForPeriod),
									predicted));
						}
						message.append(" --> ").append(
								Util2.formatMediumDate(quotaEnd));
					} else {
						message.append(String.format("%s %s",
								Util2.formatFileSizeCompact(roamingTotal), used));
					}
					message.append('\n');

					// Wifi usage
					WifiUsage wifiUsage = netStats.wifiStore
							.getWifiUsageAt(imsi);
					if (wifiUsage == null) {
						wifiUsage = new WifiUsage(imsi);
					}
					long wifiTotal = wifiUsage.rxPlan + wifiUsage.txPlan;
					message.append(String.format("* %s: %s %s\n",
							context.getString(R.string.wifiUsage),
							Util2.formatFileSizeCompact(wifiTotal), used));

					// Sent only if the SMS app is still installed when sendSms checks.
					SmsHelper.sendSms(context, settings.getSmsReportsDestPhoneNumberAt(imsi),
							message.toString());
					if (Log.isLoggable(TAG, Log.INFO))
						Log.i(TAG, String.format(
								"Sent SMS usage report for IMSI %d", imsi));

					// Reschedule for the next day
					scheduleReport(imsi);
				}
			}
		};

		// Register for each known IMSIs
		IntentFilter filter = new IntentFilter();
		// One filter action per cached IMSI, matching actionForImsi in buildPendingIntent.
		for (long imsi : loadImsis()) {
			filter.addAction(String.format(actionForImsi(imsi)));
		}
		context.registerReceiver(receiver, filter);

	}

	/** Retrieve known IMSIs (cached following the Load-On-Demand pattern) */
	private List<Long> loadImsis() {
		if (imsis == null) {
			imsis = new ArrayList<Long>();
			// Converted into boxed longs once, on the first call only.
			for (SimCardHelper2.SimCardInfo sim : netStats.mobileUsageStore.getSimCards(false)) {
				imsis.add(Long.valueOf(sim.imsi));
			}
		}
		return imsis;
	}

	private PendingIntent buildPendingIntent(long imsi) {
		Intent intent = new Intent(actionForImsi(imsi));
		intent.putExtra(EXTRA_IMSI, imsi);
		// Every IMSI uses request code 0; the per-IMSI action keeps their PendingIntents distinct.
		return PendingIntent.getBroadcast(this.context, 0, intent, 0);
	}

	private static String actionForImsi(long imsi) {
		return String.format("%s_%d", ACTION_BASE_TIME_TO_SEND_REPORT_SMS, imsi);
	}
}
